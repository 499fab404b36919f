/*
 * Accepts a listener that is handed a String and a Boolean for each topology update.
 */
package com.adobe.fmdita.service;

import java.util.function.BiConsumer;

public interface TopologyUpdateProvider {
    void onTopologyUpdate(BiConsumer<String, Boolean> listener);
}
