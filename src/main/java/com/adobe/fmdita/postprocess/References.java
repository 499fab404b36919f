package com.adobe.fmdita.postprocess;

/**
 * The links of one document: those it makes (outrefs) and those made to it (inrefs).
 */
public class References {
    public final String path;
    public Reference[] outrefs;
    public Reference[] inrefs;

    public References(String path) {
        this.path = path;
        this.outrefs = new Reference[0];
        this.inrefs = new Reference[0];
    }
}
