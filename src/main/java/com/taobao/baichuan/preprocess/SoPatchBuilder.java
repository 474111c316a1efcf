/*
 * Finds .so files under the new APK's lib folder that are absent from the base APK or differ from
 * its copy, and copies them into the patch's lib folder under the same path below lib. For each
 * changed library it records the name of its first folder below lib (for example an ABI folder).
 * The matching base file is found by replacing "new.apk" with "base.apk" in the path, so this
 * relies on that folder naming. soChanged and soChangeMap are static; buildSOLib fills them and
 * soChangeMapToJson reads the map, which gains entries across calls.
 */
package com.taobao.baichuan.preprocess;

import org.apache.commons.io.FileUtils;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SO段differ
 */
public final class SoPatchBuilder {

    /**
     * Used to cut a canonical path just after its last "lib" folder separator.
     */
    private static final String LIB_DIR_PREFIX = "lib" + File.separator;

    /**
     * so name -> directories of changed so files
     */
    private static Map<String, Set<String>> soChangeMap = new HashMap<String, Set<String>>();
    /**
     * Set only when at least one changed .so file is found, and never reset here.
     */
    public static boolean soChanged = false;


    /**
     * compare base and new so name,diff so content
     */
    public static void buildSOLib(File baseLibDir, File unzipNewApk) throws IOException {
        System.out.println("SOPatch start buildSOLib newApkLib:" + unzipNewApk.getPath());

        // find changed so files
        List<File> changedSoFiles = findChangedSoFiles(unzipNewApk);
        if (changedSoFiles.size() == 0) {
            System.out.println("SOPatch no found libXXX.so files changed");
            return;
        }
        soChanged = true;
        // copy changed so files
        File toDir = new File(PatchFiles.getPatchDir(), "lib");
        // Any earlier patch lib folder is deleted first, so files from a previous run do not
        // remain.
        if (toDir.exists()) {
            FileUtils.deleteDirectory(toDir);
        }
        toDir.mkdir();
        for (File changedSoFile : changedSoFiles) {
            String changedSoFilePath = changedSoFile.getCanonicalPath();
            // For example, ".../new.apk/lib/armeabi-v7a/libfoo.so" gives "armeabi-v7a/libfoo.so";
            // lastIndexOf ignores any earlier "lib" folder in the path.
            int libIndex = changedSoFilePath.lastIndexOf(LIB_DIR_PREFIX) + LIB_DIR_PREFIX.length();
            String relativePath = changedSoFilePath.substring(libIndex);
            recordSoChange(relativePath);
            File destFile = new File(toDir, relativePath);
            FileUtils.forceMkdirParent(destFile);
            // copy file
            FileUtils.copyFile(changedSoFile, destFile);
        }

        System.out.println("SOPatch final soChangeMap:" + JSON.toJSONString(soChangeMap));
    }


    private static List<File> findChangedSoFiles(File unzipNewApk) {
        List<File> result = new ArrayList<File>();

        Collection<File> soFiles = new LinkedList<File>();
        File libDir = new File(unzipNewApk, "lib");
        if (libDir.exists()) {
            soFiles = FileUtils.listFiles(libDir, new String[]{"so"}, true);
        }
        for (File soFile : soFiles) {
            String soPath = soFile.getPath();
            // "new.apk" replace with "base.apk" and judge is or not same so name
            String baseSoPath = soPath.replace("new.apk", "base.apk");
            File file = new File(baseSoPath);
            if (file.exists()) {
                try {
                    if (!FileUtils.contentEquals(file, soFile)) {
                        result.add(soFile);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                result.add(soFile);
            }
        }

        return result;
    }

    private static void recordSoChange(String relativePath) {
        if (relativePath == null || "".equals(relativePath)) {
            return;
        }

        // escape a backslash separator for the regex split
        final String pattern = File.separator.equals("\\") ? "\\\\" : File.separator;

        // "armeabi-v7a/libfoo.so" splits into the key "armeabi-v7a" and the library name "foo";
        // any deeper path parts are ignored.
        String[] items = relativePath.split(pattern);
        if (items == null || items.length < 2) {
            return;
        }
        String soName = extractSoName(items[1]);
        String key = items[0];
        if (soChangeMap.get(soName) != null) {
            Set<String> set = soChangeMap.get(soName);
            set.add(key);
        } else {
            Set<String> set = new HashSet<String>();
            set.add(key);
            soChangeMap.put(soName, set);
        }

    }

    /**
     * Takes the text between the first "lib" and the first ".": "libfoo.so" gives "foo", and
     * "libfoo.1.so" also gives "foo".
     */
    private static String extractSoName(String soFile) {
        int startIndex = soFile.indexOf("lib") + 3;
        int endIndex = soFile.indexOf(".");
        return soFile.substring(startIndex, endIndex);
    }

    /**
     * Produces JSON such as {"foo":["armeabi-v7a","x86"]}, with folder order set by HashSet, or an
     * empty string when nothing is recorded.
     */
    public static String soChangeMapToJson() {
        if (soChangeMap != null && soChangeMap.size() > 0) {
            return JSON.toJSONString(soChangeMap);
        }
        return "";
    }
}
