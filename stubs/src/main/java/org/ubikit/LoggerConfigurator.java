// Stand-in for the Ubikit platform logger's configurator: only the members this project calls.
package org.ubikit;

public interface LoggerConfigurator {

    boolean debug();

    String bundleName();
}
