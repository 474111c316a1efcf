/*
 * Tests DexPatchBuilder.prepareDexClassDefs on tiny apk folders that smali assembles from source
 * strings. A base apk gives back its class defs and is recorded in baseDexFiles. A new apk with a
 * mapping table has its origin IDs rewritten to overlay IDs in smali under WORK/new-fix.apk, and
 * it gives back class defs from the reassembled dex. Without a table, or with an empty one, the
 * code stays unchanged. resIdMapFile is static shared state, so each test sets it before
 * preparing.
 */
package com.taobao.baichuan.preprocess;

import org.apache.commons.io.FileUtils;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.ClassDef;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DexPatchBuilderTest {

    /**
     * The first instruction reads title, whose value 0x7f0b0001 is an origin in the tables. other,
     * 0x7f0b0002, is in no table. The literal const and the const/high16 give the rewrite two more
     * forms to match.
     */
    private static final String MAIN = ".class public Lcom/x/Main;\n.super Ljava/lang/Object;\n"
            + ".method public static go()I\n.registers 1\n"
            + "sget v0, Lcom/x/R$id;->title:I\n"
            + "sget v0, Lcom/x/R$id;->other:I\n"
            + "const v0, 0x7f0b0001\n"
            + "const/high16 v0, 0x7f030000\n"
            + "return v0\n.end method\n";

    /**
     * The static field values let a field read be traced to the resource ID it stands for.
     */
    private static final String R_ID = ".class public final Lcom/x/R$id;\n.super Ljava/lang/Object;\n"
            + ".field public static title:I = 0x7f0b0001\n"
            + ".field public static other:I = 0x7f0b0002\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Lays WORK/name/classes.dex, assembled from the given smali classes. */
    private File apk(String name, String... classes) throws Exception {
        File src = tmp.newFolder("src-" + name);
        for (int i = 0; i < classes.length; i++) {
            FileUtils.writeStringToFile(new File(src, i + ".smali"), classes[i], StandardCharsets.UTF_8);
        }
        // The apk folder sits under WORK, so the rewritten output is expected beside it in
        // WORK/new-fix.apk.
        File apk = new File(tmp.getRoot(), "WORK/" + name);
        apk.mkdirs();
        // Assembles every .smali file in src into one classes.dex inside the apk folder.
        org.jf.smali.main.main(new String[] {"-o", new File(apk, "classes.dex").getPath(), src.getPath()});
        return apk;
    }

    private File mapping(String json) throws Exception {
        File file = tmp.newFile();
        FileUtils.writeStringToFile(file, json, StandardCharsets.UTF_8);
        return file;
    }

    private static Set<String> types(Set<ClassDef> classDefs) {
        Set<String> types = new TreeSet<String>();
        for (ClassDef classDef : classDefs) {
            types.add(classDef.getType());
        }
        return types;
    }

    /**
     * Reads a rewritten class from folder 0 of the new-fix output, where the tests expect it.
     */
    private String smali(String name) throws Exception {
        return FileUtils.readFileToString(new File(tmp.getRoot(), "WORK/new-fix.apk/0/com/x/" + name),
                StandardCharsets.UTF_8);
    }

    @Test
    public void baseApkGivesItsClassDefsAndRecordsItsDexFiles() throws Exception {
        // A table is set even here to show that a base apk is never rewritten with it.
        DexPatchBuilder.resIdMapFile = mapping("{\"map\":[{\"origin\":\"0x7f0b0001\",\"overlay\":\"0x7f0c0011\"}]}");
        File base = apk("base.apk", MAIN, R_ID);

        Set<ClassDef> classDefs = DexPatchBuilder.prepareDexClassDefs(base, true);

        assertEquals(new TreeSet<String>(Set.of("Lcom/x/Main;", "Lcom/x/R$id;")), types(classDefs));
        assertTrue(DexPatchBuilder.baseDexFiles.contains(new File(base, "classes.dex")));
        assertFalse(new File(tmp.getRoot(), "WORK/new-fix.apk").exists());
    }

    @Test
    public void newApkWithoutMappingGivesItsClassDefsUnchanged() throws Exception {
        DexPatchBuilder.resIdMapFile = null;
        File newApk = apk("new.apk", MAIN, R_ID);

        Set<ClassDef> classDefs = DexPatchBuilder.prepareDexClassDefs(newApk, false);

        assertEquals(new TreeSet<String>(Set.of("Lcom/x/Main;", "Lcom/x/R$id;")), types(classDefs));
        // An unchanged sget as the first instruction shows no rewrite happened.
        assertEquals(Opcode.SGET, firstOpcode(classDefs));
        assertFalse(new File(tmp.getRoot(), "WORK/new-fix.apk").exists());
    }

    @Test
    public void newApkWithMappingRewritesOriginIdsOnly() throws Exception {
        DexPatchBuilder.resIdMapFile = mapping("{\"map\":[{\"origin\":\"0x7f0b0001\",\"overlay\":\"0x7f0c0011\"},"
                + "{\"origin\":\"0x7f030000\",\"overlay\":\"0x7f030005\"}]}");
        File newApk = apk("new.apk", MAIN, R_ID);

        Set<ClassDef> classDefs = DexPatchBuilder.prepareDexClassDefs(newApk, false);

        String main = smali("Main.smali");
        // the sget of an origin and the const origin both become the overlay
        assertEquals(2, main.split("const v0, 0x7f0c0011", -1).length - 1);
        assertFalse(main.contains("0x7f0b0001"));
        // an origin held by const/high16 becomes a plain const of its overlay
        assertTrue(main.contains("const v0, 0x7f030005"));
        // a field whose value is not in the table, and the R$ file itself, stay as they are
        assertTrue(main.contains("sget v0, Lcom/x/R$id;->other:I"));
        // The title field keeps its origin value in its own class.
        assertTrue(smali("R$id.smali").contains("title:I = 0x7f0b0001"));
        // the class defs come from the reassembled dex
        assertEquals(new TreeSet<String>(Set.of("Lcom/x/Main;", "Lcom/x/R$id;")), types(classDefs));
        // The first instruction was the sget of title, so CONST shows the class defs came from the
        // rewritten dex.
        assertEquals(Opcode.CONST, firstOpcode(classDefs));
    }

    @Test
    public void emptyMappingTableLeavesSmaliAsItIs() throws Exception {
        // A table with no entries must act like no table at all.
        DexPatchBuilder.resIdMapFile = mapping("{\"map\":[]}");
        File newApk = apk("new.apk", MAIN, R_ID);

        Set<ClassDef> classDefs = DexPatchBuilder.prepareDexClassDefs(newApk, false);

        String main = smali("Main.smali");
        assertTrue(main.contains("sget v0, Lcom/x/R$id;->title:I"));
        assertTrue(main.contains("const v0, 0x7f0b0001"));
        assertEquals(Opcode.SGET, firstOpcode(classDefs));
    }

    /**
     * Main has the single method go, so its first instruction is the sget of title. Returns null
     * if Main is absent.
     */
    private static Opcode firstOpcode(Set<ClassDef> classDefs) {
        for (ClassDef classDef : classDefs) {
            if (classDef.getType().equals("Lcom/x/Main;")) {
                return classDef.getMethods().iterator().next().getImplementation()
                        .getInstructions().iterator().next().getOpcode();
            }
        }
        return null;
    }
}
