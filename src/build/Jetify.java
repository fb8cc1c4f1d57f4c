import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.Set;

/**
 * Rewrites a jar compiled against android.support.* to androidx.* with Jetifier's own processor
 * (jetifier-processor has no main class of its own). Usage: java -cp JETIFIER Jetify.java IN.jar OUT.jar
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        File in = new File(args[0]);
        File out = new File(args[1]);
        if (out.isFile() && out.lastModified() >= in.lastModified()) {
            return;
        }
        out.getAbsoluteFile().getParentFile().mkdirs();
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        // config, reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing,
        // allowAmbiguousPackages, stripSignatures, dataBindingVersion
        Processor processor = Processor.Companion.createProcessor3(config, false, false, true, false, true, null);
        processor.transform2(Set.of(new FileMapping(in, out)), true, false);
    }
}
