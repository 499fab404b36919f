/*
 * Returns a new version or working-copy strategy factory, depending on the flag, on each call.
 */
package com.adobe.fmdita.link.custom;

public class StrategyFactoryProducer {

    public static StrategyFactory getFactory(boolean isVersion) {
        if(isVersion) {
            return new VersionStrategy();
        } else {
            return new WorkingCopyStrategy();
        }
    }
}
