/*
 * Prepares the class definitions of an unzipped APK's dex files for patch building. For a base APK
 * it appends the dex files to baseDexFiles and loads their classes as they are. For a new APK with
 * a mapping file present, it runs baksmali on each dex into numbered folders, rewrites resource
 * ids in the smali text using the JSON mapping, runs smali on each folder to rebuild a dex, and
 * loads the classes from the rebuilt dex files. resourceTable and currentFileName are static state
 * set inside prepareDexClassDefs and read by the line-rewriting helpers, so those helpers rely on
 * it having run first.
 */
package com.taobao.baichuan.preprocess;

import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.value.EncodedValue;
import org.jf.dexlib2.iface.value.IntEncodedValue;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.alibaba.fastjson.JSON;
import com.taobao.android.dex.PatchException;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * 准备 dex 的 classDef,新 apk 的资源ID按映射表替换
 */
public final class DexPatchBuilder {
    
    /**
     * resource id mapping file
     */
    public static File resIdMapFile;

    /**
     * Name of the smali file being rewritten; it is set once per file before its lines are
     * processed and is read only by log messages.
     */
    private static String currentFileName;
    /**
     * base apk dex files
     */
    public static List<File> baseDexFiles;

    /**
     * ResourceTable bean read from resIdMapFile
     */
    private static ResourceTable resourceTable;

    /**
     * skip R$ smali files
     */
    private static boolean useFileFilter = true;

    private static final String[] excludePackagePrefixes = {
            "Landroid/support/v7",
            "Landroid/support/design"
    };

    /**
     * Returns the classes unchanged for a base APK, and also for a new APK when resIdMapFile is
     * null or absent; otherwise it returns the classes of the rebuilt dex files.
     */
    public static Set<ClassDef> prepareDexClassDefs(File unzipApk, boolean isBase) throws PatchException, IOException {

        long start = System.currentTimeMillis();

        System.out.println("prepareDexClassDef begin" + unzipApk.getPath() + " baseApk: " + isBase);

        List<File> dexFiles = listDexFiles(unzipApk);

        Set<ClassDef> dexClasses;

        if (isBase) {
            if (baseDexFiles == null) {
                baseDexFiles = new ArrayList<File>();
            }
            // The list is appended to and never cleared here, so each base call adds its dex files
            // to those of earlier calls.
            baseDexFiles.addAll(dexFiles);
        }

        // This check comes after the base list is updated, so base dex files are recorded even
        // when no mapping file exists.
        if (resIdMapFile == null || !resIdMapFile.exists()) {
            System.out.println("prepareDexClassDef no resIdMapFile exit");
            return PatchFiles.loadClassDefs(null, dexFiles);
        }

        // base apk  直接返回dex内的classDef即可
        if (isBase) {
            dexClasses = PatchFiles.loadClassDefs(null, dexFiles);
        } else {
            // new apk 对 classDef 修复 重新生成

            Set<ClassDef> newClassDefs = PatchFiles.loadClassDefs(null, dexFiles);

            // dex 转 smali
            String smaliAssembleDir = "new-fix.apk";
            // The smali output goes to a folder named new-fix.apk beside the unzipped APK, and the
            // rebuilt dex files are later written into the same folder.
            File smaliApkDir = new File(unzipApk.getParentFile(), smaliAssembleDir);
            for (int i = 0; i < dexFiles.size(); i++) {
                // Dex number i is disassembled into folder "i", which assembleSmaliToDex turns
                // into "i.dex"; for example, the second dex goes to new-fix.apk/1 and becomes
                // new-fix.apk/1.dex.
                File smaliDir = new File(smaliApkDir, String.valueOf(i));
                packDexFile(dexFiles.get(i), smaliDir);
            }

            // 如果 resouce mapping table 补丁时存在,查找dex 中的R$  然后替换
            String jsonMappings = readResourceTableJson();
            // An empty mapping file skips parsing, so resourceTable keeps whatever an earlier call
            // stored in it.
            boolean useIdMap = !Strings.isNullOrEmpty(jsonMappings);
            if (useIdMap) {
                System.out.println("setResourceTable jsonMappings:" + jsonMappings);
                resourceTable = JSON.parseObject(jsonMappings, ResourceTable.class);
            }
            // The classes loaded from the unmodified new dex files are passed along so that sget
            // reads of R$ fields can be resolved to their int values.
            if (resourceTable != null && resourceTable.isNotNull()) {
                replaceResIdsInSmali(newClassDefs, smaliApkDir);
            } else {
                System.out.println("prepareDexClassDef resourceTable is null");
            }

            // smali to dex
            dexClasses = Sets.newHashSet();
            // The folder is listed before any dex is assembled, so the .dex files written into it
            // during this loop are not themselves visited.
            File[] smaliDirs = smaliApkDir.listFiles();
            for (File smaliDir : smaliDirs) {
                File dexFile = assembleSmaliToDex(smaliDir);

                Set<ClassDef> classDefs = scanDexClasses(null, dexFile);
                dexClasses.addAll(classDefs);
            }
        }


        long cost = System.currentTimeMillis() - start;
        System.out.println("prepareDexClassDef end cost(ms): " + cost);

        return dexClasses;
    }

    /**
     * Loads every class of one dex file and wraps any failure in PatchException; smaliDir appears
     * only in the log message.
     */
    private static Set<ClassDef> scanDexClasses(File smaliDir, File dexFile)
            throws PatchException {

        System.out.println("scanClass disassembleClass to smaliDir:" + smaliDir
                + " dexFile:" + dexFile);

        Set<ClassDef> allClasses = Sets.newHashSet();

        try {
            DexFile dex = PatchFiles.loadDexFile(dexFile, 19, true);
            allClasses.addAll(dex.getClasses());
        } catch (Exception e) {
            throw new PatchException(e);
        }

        return allClasses;
    }

    /**
     * Reads the whole mapping file with the platform default charset.
     */
    private static String readResourceTableJson() throws IOException {
        return FileUtils.readFileToString(resIdMapFile);
    }

    /**
     * 找到应用文件夹下所有的dex文件
     */
    private static List<File> listDexFiles(File baseOrNewApk) {

        // Returns an empty list when the path is not a directory, and collects only .dex files at
        // the top level, without recursing; their order sets the numbering of the smali folders.
        List<File> dexFiles = Lists.newArrayList();
        if (!baseOrNewApk.isDirectory()) {
            return dexFiles;
        }

        Collection<File> dexFileList = FileUtils.listFiles(
                baseOrNewApk, new String[] {"dex"}, false);

        for (File dexFile : dexFileList) {
            dexFiles.add(dexFile);
        }

        return dexFiles;
    }

    @SneakyThrows
    private static void replaceResIdsInSmali(Set<ClassDef> classDefs, File smaliDir) {

        System.out.println("replace new apk with resouce id mapping table");

        Collection<File> smaliFiles;

        if (useFileFilter) {
            smaliFiles = FileUtils.listFiles(
                    smaliDir, new SmaliFileFilter(), TrueFileFilter.INSTANCE);
        } else {
            smaliFiles = FileUtils.listFiles(
                    smaliDir, new String[] {"smali"}, true);
        }

        FileReader in = null;
        FileWriter out = null;
        BufferedReader reader = null;
        for (File smaliFile : smaliFiles) {
            try {
                in = new FileReader(smaliFile);
                reader = new BufferedReader(in);
                String line;
                CharArrayWriter charArrayWriter = new CharArrayWriter();
                currentFileName = smaliFile.getName();
                while ((line = reader.readLine()) != null) {
                    line = replaceResIdsInLine(classDefs, line);
                    charArrayWriter.write(line);
                    charArrayWriter.append(System.getProperty("line.separator"));
                }
                // The writer is opened only after reading is done, because FileWriter truncates
                // the file it opens.
                out = new FileWriter(smaliFile);
                charArrayWriter.writeTo(out);
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(reader);
            }
            in = null;
            reader = null;
            out = null;
        }
    }

    /**
     * Blank lines come back unchanged. An sget of an R$ field is first turned into a const that
     * carries the field's id. The first mapping entry whose origin occurs in the line is then
     * applied, and the method returns at once, so at most one entry changes a line. This stops a
     * replaced value from being matched again: with entries A→B and B→C, a line holding A ends
     * with B, not C.
     */
    private static String replaceResIdsInLine(Set<ClassDef> classDefItems, String originalLine) {

        if (originalLine == null || "".equals(originalLine.trim())) {
            return originalLine;
        }

        StringBuilder builder = new StringBuilder(originalLine);
        // hex or R$ id replace
        replaceSGetRField(classDefItems, builder);
        for (ResourceItem srcItem : resourceTable.getMap()) {

            if (replaceAndLog(builder, srcItem.getOrigin(), srcItem.getOverlay())) {
                // const/high16 keeps only an id's upper 16 bits; a plain const holds any overlay
                return builder.toString().replace("const/high16 ", "const ");
            }
        }

        return builder.toString();
    }

    /**
     * Plain substring replacement of every occurrence, so an origin "0x7f01" also matches inside
     * "0x7f010002". The search resumes after the inserted target, so a target that contains the
     * origin is not rewritten again. Returns true only when the text actually changed; an origin
     * equal to its target returns false.
     */
    private static boolean replaceAndLog(StringBuilder builder, String origin,
                                         String target) {

        String oldStr = builder.toString();
        int nextIndex = builder.indexOf(origin);

        while (nextIndex != -1) {
            builder.replace(nextIndex, nextIndex + origin.length(), target);
            nextIndex = builder.indexOf(origin, nextIndex + target.length());
        }

        if (!oldStr.equals(builder.toString())) {
            System.out.println("replace str:" + oldStr + " from:" + origin + " to:"
                    + target + " in file:" + currentFileName);
            return true;
        }

        return false;
    }

    /**
     * Expects a line such as "sget v0, Lcom/a/R$id;->btn:I", with exactly one comma. The class is
     * the text up to and including ';' ("Lcom/a/R$id;"), and the field name starts 3 characters
     * later, after ";->", and runs to ':' ("btn"). When the field's id is a mapped origin, the
     * line becomes "const v0, <id>", keeping its indentation, and replaceResIdsInLine then swaps
     * that id for its overlay.
     */
    private static void replaceSGetRField(Set<ClassDef> classDefItems, StringBuilder builder) {
        if (builder.toString().contains("R$")
                && builder.toString().trim().startsWith("sget ")) {

            String[] items = builder.toString().split(",");
            if (items.length != 2) {
                return;
            }
            String def = items[0].replaceAll("sget", "const");
            String s = items[1].trim();
            int i = s.indexOf(";");
            int i2 = s.indexOf(":");
            String classNameInSmali = s.substring(0, i + 1);
            String filedName = s.substring(i + 3, i2);

            String hexId = findResourceHexId(classDefItems, classNameInSmali, filedName);
            if (hexId == null || "".equals(hexId.trim())) {
                return;
            }
            System.out.println("replaceSGetR$ before: " + builder.toString() + " in file: " + currentFileName);
            builder.delete(0, builder.length());
            builder.append(def).append(", ").append(hexId);
            System.out.println("replaceSGetR$ after: " + builder.toString());

        }
    }

    /**
     * Searches linearly for the class whose type descriptor matches, then for a static field with
     * that name and an int initial value. The id is formatted as "0x" plus lowercase hex without
     * leading zeros, so it matches only an origin written the same way: 0x7f0a0001 gives
     * "0x7f0a0001", which does not match "0x7F0A0001". Returns null when nothing matches.
     */
    private static String findResourceHexId(Set<ClassDef> classDefItems, String classNameInSmali, String filedName) {
        for (ClassDef item : classDefItems) {
            String clazz = item.getType();
            if (clazz.equals(classNameInSmali)) {
                Iterable<? extends Field> fields = item.getStaticFields();
                for (Field field : fields) {
                    String name = field.getName();
                    if (name.equals(filedName)) {
                        EncodedValue encodedValue = field.getInitialValue();
                        if (encodedValue instanceof IntEncodedValue) {
                            int id = ((IntEncodedValue) encodedValue).getValue();
                            String hexIdStr = "0x" + Integer.toHexString(id);

                            // 查询到 resource ID 还需要修复
                            for (ResourceItem srcItem : resourceTable.getMap()) {
                                if (hexIdStr.equals(srcItem.getOrigin())) {
                                    return hexIdStr;
                                }
                            }
                        }
                    }
                }
            }

        }
        return null;
    }

    /**
     * Runs smali's command-line entry with -o, writing "<folder name>.dex" into the folder's
     * parent.
     */
    private static File assembleSmaliToDex(File smaliDir) throws IOException {

        String classesDexFileName = smaliDir.getName() + ".dex";

        System.out.println("start smali dir to dex: " + classesDexFileName);

        String dexPath = smaliDir.getParent() + "/" + classesDexFileName;

        String[] args;
        args = new String[] {
                "-o", dexPath,
                smaliDir.getCanonicalPath()
        };

        org.jf.smali.main.main(args);

        return new File(dexPath);
    }

    /**
     * Runs baksmali's command-line entry, writing the smali sources of one dex into smaliDir.
     */
    private static void packDexFile(File dexFile, File smaliDir) throws IOException {

        String[] args;
        args = new String[] {
                "-o", smaliDir.getCanonicalPath(),
                dexFile.getCanonicalPath()
        };

        org.jf.baksmali.main.main(args);
    }
}
