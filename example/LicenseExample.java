// Plays the application bundle: on the BundleContext of an embedded Felix framework it creates
// LicenseManagerImpl for a licence folder, checks the installed licence and, given a key, downloads one.
// Runs against either part; see the README for the command.
import java.nio.file.Files;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import fr.teldaro.license.impl.LicenseManagerImpl;

public class LicenseExample {

    /** args: an absolute licence folder ending in '/', then optionally a licence key to download. */
    public static void main(String[] args) throws Exception {
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
                .newFramework(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
        framework.start();
        try {
            LicenseManagerImpl manager = new LicenseManagerImpl(framework.getBundleContext(), args[0]);
            System.out.println("checkLicenceFile(): " + manager.checkLicenceFile() + " (" + manager.getErrorMessage() + ")");
            System.out.println("installed licence: " + manager.getInstalledLicence());
            System.out.println("maximal number of items: " + manager.getMaximalNumberOfItemsAllowed());
            System.out.println("webstore URL: " + manager.getWebstoreURL());
            if (args.length > 1) {
                System.out.println("licenceDownload(" + args[1] + "): " + manager.licenceDownload(args[1])
                        + " (" + manager.getErrorMessage() + ")");
                System.out.println("server's message: " + manager.getServerErrorMessage());
            }
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
