package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.NodeList;

/**
 * Metadata that the post-processing steps of maps and topics write alike.
 */
public class PostProcessCommonUtils {

    /**
     * fmditaIds: the ids of the document's elements, in document order, joined by commas.
     */
    public void updateIDs(Node jcrContent, CORPostProcessPOJO pojo) throws RepositoryException, XPathExpressionException {
        NodeList ids = (NodeList) UuidUtils.query(pojo.xPathQuery, "//@id", XPathConstants.NODESET, pojo.doc);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < ids.getLength(); i++) {
            values.add(ids.item(i).getNodeValue());
        }
        jcrContent.setProperty("fmditaIds", StringUtils.join(values, ","));
    }
}
