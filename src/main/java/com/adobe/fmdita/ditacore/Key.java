/*
 * Records where a key is defined: its defining ditamap, target href and content, plus a
 * comma-joined list of child key names.
 */
package com.adobe.fmdita.ditacore;

public class Key {
    protected String ditamap;
    protected String href;
    protected String content;
    protected String childKeys;

    public Key(String ditamap, String href, String content) {
        this.ditamap = ditamap;
        this.href = href;
        this.content = content;
    }

    /**
     * Adds a comma only once a value exists: null becomes 'k1', then 'k1,k2'. childKeys stays null
     * until the first call.
     */
    public void addChildKey(String key) {
        if(childKeys != null && !childKeys.isEmpty())
            childKeys += "," + key;
        else
            childKeys = key;
    }

    public String getDitamap() {
        return ditamap;
    }

    public String getHref() {
        return href;
    }

    public String getContent() {
        return content;
    }

    public String getChildKeys() {
        return childKeys;
    }
}
