/*
 * Declares operations on output-history nodes: building or adding a history node for an output
 * path, removing one under a parent, pruning map parents for a list of outputs, and reading
 * generated-output metadata as a map.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.State;

import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public interface OutputHistory {
    NodeHolder generateOutputHistoryNode(String outputPath, State state);
    NodeHolder addOutputHistory(State state, String parent, String outputPath) throws InterruptedException;
    boolean removeOutputHistory(State state, NodeHolder parent, NodeHolder outputRes) throws RepositoryException;
    boolean checkAndRemoveMapParents(State state, List<NodeHolder> outputResources) throws InterruptedException;
    Map<String,Object> readGeneratedOutputMetadata(String path, Session session, int workflowRootLevel);
}
