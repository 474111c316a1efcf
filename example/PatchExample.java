/*
 * Runs the patch preprocessing from the command line. It sets the shared output folder and the
 * optional resource ID mapping file, then prints the class types of the base apk's dex files and
 * of the new apk's dex files. Last, it compares the native libraries of the two apks and prints
 * the change flag and the change map.
 */
import com.taobao.baichuan.preprocess.DexPatchBuilder;
import com.taobao.baichuan.preprocess.PatchFiles;
import com.taobao.baichuan.preprocess.SoPatchBuilder;
import org.jf.dexlib2.iface.ClassDef;

import java.io.File;

/**
 * Usage: PatchExample WORK OUT [mapping.json]. WORK holds the unzipped base.apk/ and new.apk/;
 * the patch's lib/ goes into OUT.
 */
public class PatchExample {

    public static void main(String[] args) throws Exception {
        File work = new File(args[0]);
        PatchFiles.patchDir = new File(args[1]);
        // Both static fields are read by the calls below, so they must be set before them.
        DexPatchBuilder.resIdMapFile = args.length > 2 ? new File(args[2]) : null;

        for (ClassDef classDef : DexPatchBuilder.prepareDexClassDefs(new File(work, "base.apk"), true)) {
            System.out.println("base class: " + classDef.getType());
        }
        for (ClassDef classDef : DexPatchBuilder.prepareDexClassDefs(new File(work, "new.apk"), false)) {
            System.out.println("new class: " + classDef.getType());
        }
        // The base side is the lib folder, while the new side is the whole unzipped new apk.
        SoPatchBuilder.buildSOLib(new File(work, "base.apk/lib"), new File(work, "new.apk"));
        System.out.println("soChanged: " + SoPatchBuilder.soChanged);
        System.out.println("soChangeMap: " + SoPatchBuilder.soChangeMapToJson());
    }
}
