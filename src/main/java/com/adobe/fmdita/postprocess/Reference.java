package com.adobe.fmdita.postprocess;

/**
 * One link of a document as repository paths: the attributes of the linking element, with href,
 * conref and data resolved to paths. Fields stay null when the element has no such attribute.
 */
public class Reference {
    public String _class;
    public String href;
    public String data;
    public String conref;
    public String keyref;
    public String conkeyref;

    /**
     * The href of a link with scope "peer", kept as it was before any conversion.
     */
    private String peerRef;

    public void setPeerRef(String peerRef) {
        this.peerRef = peerRef;
    }

    public String getPeerRef() {
        return peerRef;
    }
}
