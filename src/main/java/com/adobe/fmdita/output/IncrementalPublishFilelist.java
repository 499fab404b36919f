/*
 * Collects three path lists, full maps, maps and topics, that callers fill in place for an
 * incremental publish.
 */
package com.adobe.fmdita.output;

import java.util.ArrayList;
import java.util.List;

public class IncrementalPublishFilelist {
    protected List<String> fullMaps;
    protected List<String> maps;
    protected List<String> topics;

    public IncrementalPublishFilelist() {
        fullMaps    = new ArrayList<>();
        maps        = new ArrayList<>();
        topics      = new ArrayList<>();
    }

    /**
     * Each getter returns the live list, not a copy, so adding to the result changes this object.
     */
    public List<String> getFullMaps() { return fullMaps; }
    public List<String> getMaps() { return maps; }
    public List<String> getTopics() { return topics; }
}
