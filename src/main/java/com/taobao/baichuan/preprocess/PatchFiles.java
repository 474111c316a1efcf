package com.taobao.baichuan.preprocess;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads dex files, and holds the folder that the patch is assembled in.
 */
public final class PatchFiles {

    /**
     * the folder that the patch is assembled in, set by the caller
     */
    public static File patchDir;

    /**
     * Returns the class defs of all the given dex files. The first argument is not used.
     */
    public static Set<ClassDef> loadClassDefs(File unused, List<File> dexFiles) throws IOException {
        Set<ClassDef> classDefs = new HashSet<ClassDef>();
        for (File dexFile : dexFiles) {
            classDefs.addAll(loadDexFile(dexFile, 19, true).getClasses());
        }
        return classDefs;
    }

    /**
     * Loads one dex file at the given api level.
     */
    public static DexFile loadDexFile(File dexFile, int api, boolean experimental) throws IOException {
        return DexFileFactory.loadDexFile(dexFile, api, experimental);
    }

    public static File getPatchDir() {
        return patchDir;
    }
}
