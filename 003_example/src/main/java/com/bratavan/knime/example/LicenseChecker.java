/*
 * Fetches the license registered for this product and refuses to return it when the code runs
 * inside a KNIME Server executor without the server feature. getLicense first asks LicenseManager
 * for the product's license and turns a LicenseException into an IllegalStateException carrying a
 * message for the user. Only then does it scan the threads for the executor and, if found, check
 * the boolean feature. Helper hands the licensing library the fixed digest array.
 */
package com.bratavan.knime.example;

import com.bratavan.licensing.LicenseException;
import com.bratavan.licensing.LicenseHelper;
import com.bratavan.licensing.LicenseInformation;
import com.bratavan.licensing.LicenseManager;

import java.util.Map;

public class LicenseChecker {

    /**
     * Public so that PreferencePage looks up the same product whose license getLicense later
     * reads.
     */
    public static final String PRODUCT_ID = "com.bratavan.knime.example";
    /**
     * Name of the boolean license feature that must be true when the executor is detected.
     */
    private static final String SERVER_LICENSE_FEATURE_KEY = "knimeServer";

    private static final byte[] DIGEST = new byte[] {-15,89,-3,-9,-42,-66,116,6,-14,-53,4,-6,43,-66,27,51,-52,-16,-108,-88,86,-26,
        -98,37,-83,15,68,93,75,-24,-42,32,19,-37,-79,77,-88,8,48,122,-28,69,-57,14,18,-16,-118,102,-62,2,16,-31,
        -79,-26,90,13,-42,62,-6,32,-25,-54,-35,-1};

    private LicenseChecker() {
        // utility class
    }

    /**
     * Callers such as ShuffleNodeModel call this only for its exceptions, so every failure is an
     * unchecked IllegalStateException.
     */
    public static LicenseInformation getLicense() {
        LicenseInformation license;
        try {
            license = LicenseManager.getProduct(PRODUCT_ID).getLicense();
        } catch (LicenseException e) {
            throw new IllegalStateException("No license specified. " +
                    "Please obtain a license and enter it on the Example Nodes " +
                    "preference page in order to use this node.");
        }

        // The thread scan runs on each call, after the license lookup has already succeeded.
        if (isRunningOnKNIMEServer()) {
            if (!license.getBooleanFeature(SERVER_LICENSE_FEATURE_KEY)) {
                throw new IllegalStateException("The specified license is not valid " +
                        "for a KNIME Server environment. " +
                        "Please obtain a server license and enter it on the Example " +
                        "Nodes preference page in order to use this node on a KNIME Server.");
            }
        }
        return license;
    }

    /**
     * Walks every frame of every live thread, so the first frame whose class name starts with the
     * executor class returns true, and false is returned only after all frames are checked.
     */
    private static boolean isRunningOnKNIMEServer() {
        final String enterpriseApplicationClass = "com.knime.enterprise.executor.KNIMEExecutorApplication";
        Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        for (StackTraceElement[] stackTraceElements : stackTraces.values()) {
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                // A prefix match also accepts nested or inner classes, for example a name ending
                // in "$1".
                if (stackTraceElement.getClassName().startsWith(enterpriseApplicationClass)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final class Helper implements LicenseHelper {

        @Override
        public byte[] getDigest() {
            // Returns the shared static array itself, not a copy.
            return DIGEST;
        }

    }

}
