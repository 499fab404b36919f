package com.adobe.fmdita.baselines;

/**
 * The version of one file that a baseline or a version selection takes: activeVersion is the name
 * of that version in the file's version history. A baseline of a map is kept as a version label of
 * the same name on each file's version.
 */
public class BaselineRef {
    public String activeVersion;

    public BaselineRef(String activeVersion) {
        this.activeVersion = activeVersion;
    }
}
