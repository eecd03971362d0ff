package aries.base.util;

import aries.base.ProductConstants;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Helpers shared by the base module.
 */
public class CommonUtils {

    private static final String CONTROL_MODULE_PREFIX = ProductConstants.LIB_PREFIX + ".impl-";

    private CommonUtils() {
    }

    /**
     * The module jars in the agent's directory, named [prefix].[module]-[version].jar (jennifer.impl-5.6.4.2.jar,
     * jennifer.rt-5.6.4.2.jar, ...), newest version first.
     *
     * @param onlyControlModule only the control module jars (jennifer.impl-*.jar)
     * @param fullPath          the full paths instead of the file names
     * @return the jars, or an empty array
     */
    public static String[] geModules(boolean onlyControlModule, boolean fullPath) {
        File directory = new File(BaseConfigureUtils.getAgentPath().isEmpty() ? "." : BaseConfigureUtils.getAgentPath());
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".jar") && name.indexOf('-') > 0
                && (onlyControlModule ? name.startsWith(CONTROL_MODULE_PREFIX) : name.startsWith(ProductConstants.LIB_PREFIX + ".")));
        if (files == null) {
            return new String[0];
        }
        String[] modules = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            modules[i] = fullPath ? files[i].getAbsolutePath() : files[i].getName();
        }
        Arrays.sort(modules, Collections.reverseOrder(new AgentJarComparator()));
        return modules;
    }
}
