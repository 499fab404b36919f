/*
 * Host stand-in: on the platform, the OSGi framework loads the bundle's classes, so FrameworkUtil can
 * tell which bundle a class comes from. The host loads them from the class path instead, and answers
 * that question here for the classes of the bundle (those built into the host's own class folder).
 */
package host;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

import java.security.CodeSource;
import java.util.Optional;

public final class HostBundles implements FrameworkUtilHelper {

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        Host host = Host.running();
        CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
        CodeSource bundle = Host.class.getProtectionDomain().getCodeSource();
        if (host == null || source == null || !source.getLocation().equals(bundle.getLocation())) {
            return Optional.empty();
        }
        return Optional.ofNullable(host.bundleContext().getBundle());
    }
}
