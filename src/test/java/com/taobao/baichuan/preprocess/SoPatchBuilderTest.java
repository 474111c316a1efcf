/*
 * Tests SoPatchBuilder.buildSOLib on two passes over the same folders. In the first, one library
 * is identical in both apks and one exists only in the base. This must report nothing and create
 * no lib folder in OUT. In the second, a changed library and a new one are added to the new apk.
 * Both must be copied under OUT/lib by ABI, the identical one left out, and the JSON map keyed by
 * the library name without "lib" and ".so".
 */
package com.taobao.baichuan.preprocess;

import com.google.gson.Gson;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SoPatchBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void write(File root, String path, String content) throws Exception {
        FileUtils.writeStringToFile(new File(root, path), content, StandardCharsets.UTF_8);
    }

    @Test
    public void changedAndNewSoFilesAreCopiedAndReported() throws Exception {
        // WORK lies under a folder named lib, as it does under /var/lib
        File work = new File(tmp.getRoot(), "lib/WORK");
        File out = new File(tmp.getRoot(), "OUT");
        // patchDir is static, so the output folder must be set before building.
        PatchFiles.patchDir = out;
        write(work, "base.apk/lib/armeabi/libfoo.so", "old");
        write(work, "base.apk/lib/armeabi/libsame.so", "same");
        write(work, "new.apk/lib/armeabi/libsame.so", "same");

        SoPatchBuilder.buildSOLib(new File(work, "base.apk/lib"), new File(work, "new.apk"));
        // An empty string, not an empty JSON object, means no change. libfoo.so only in the base
        // does not count as a change.
        assertEquals("", SoPatchBuilder.soChangeMapToJson());
        assertFalse(new File(out, "lib").exists());

        write(work, "new.apk/lib/armeabi/libfoo.so", "new");
        write(work, "new.apk/lib/x86/libbar.so", "bar");
        // The second pass runs on the same folders after two new apk files are written.
        SoPatchBuilder.buildSOLib(new File(work, "base.apk/lib"), new File(work, "new.apk"));

        assertTrue(SoPatchBuilder.soChanged);
        assertEquals("new", FileUtils.readFileToString(new File(out, "lib/armeabi/libfoo.so"), StandardCharsets.UTF_8));
        assertTrue(new File(out, "lib/x86/libbar.so").exists());
        assertFalse(new File(out, "lib/armeabi/libsame.so").exists());
        // libfoo.so under armeabi becomes key foo with list [armeabi], and libbar.so under x86
        // becomes bar with [x86].
        assertEquals(Map.of("foo", List.of("armeabi"), "bar", List.of("x86")),
                new Gson().fromJson(SoPatchBuilder.soChangeMapToJson(), Map.class));
    }
}
