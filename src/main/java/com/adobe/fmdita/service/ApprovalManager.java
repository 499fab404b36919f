/*
 * Declares approval operations on repository content. It opens and closes approvals from workflow
 * metadata, records approval status per topic and reads it per node, reads and writes approval
 * data under an author path, and maps topic paths between source and published versions.
 */
package com.adobe.fmdita.service;

import com.day.cq.workflow.metadata.MetaDataMap;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;

public interface ApprovalManager {

    boolean CreateApproval(MetaDataMap wkfMap, String authorPath, String fmdRoot);

    boolean CloseApproval(MetaDataMap wmdMap);

    boolean SetTopicApprovalStatus(ResourceResolver resourceResolver, String topicPath, boolean approved,String reviewTitle, String comment);

    long getApprovalStatusForNode(Node node);

    String GetApprovalData(ResourceResolver resourceResolver, String authorPath, String parameter);

    boolean SetApprovalData(ResourceResolver resourceResolver, String authorPath, String data);

    String GetPublishedTopicPath(int publishVersion, String topicPath, Session session);

    String GetSourceTopicPath(int publishVersion, String topicPath, Session session);
}
