/*
 * Holds the element name and text content for one id in a changed file, used to answer conrefs
 * while titles are rebuilt.
 */
package com.adobe.fmdita.postprocess.titleupdater;

public class TopicIdInfo {
    public String nodeName;
    public String textContent;

    public TopicIdInfo(String nodeName, String textContent) {
        this.nodeName = nodeName;
        this.textContent = textContent;
    }
}
