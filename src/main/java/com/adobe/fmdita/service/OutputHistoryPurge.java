/*
 * Declares scheduling and unscheduling of a history purge for a node, and purging history entries
 * by id under a resource path.
 */
package com.adobe.fmdita.service;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.LoginException;

public interface OutputHistoryPurge {
    String schedule(Node resource) throws RepositoryException;
    boolean unschedule(Node resource);
    List<String> purgeHistoryByIds(String resourcePath, List<String> ids) throws RepositoryException, LoginException;
}
