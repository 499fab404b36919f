/*
 * Declares the contract for a review service and holds no logic of its own. Its methods work on
 * JCR nodes and sessions and on Sling resources, resolvers and requests. They return strings, JSON
 * objects, JSON arrays or boolean flags. SetReviewData and SetReviewersData each take both a
 * caller resolver and a separate admin resolver. Only getReviewmapTopics, getOlderEvents and
 * updateTaskUrl declare a throws clause; every other method declares none.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.common.TopicReviewData;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.granite.taskmanagement.Task;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ReviewManager {

	List<Task> getProjectTasks(Resource projNode);

	boolean CloseReviewTask(ResourceResolver resourceResolver, String taskId);

	long getReviewStatusForNode(Node jcrNode);

	/*
	 * returns individual review data
	 */
	public String GetReviewData(ResourceResolver resourceResolver, String topicPath, String topicId, String reviewId,
			String startDate, boolean older, boolean events);

	/*
	 * Sets the reviews data matching to the user submitted comments
	 */
	boolean SetReviewData(ResourceResolver resourceResolver, ResourceResolver adminResolver, JobScheduler scheduler,
			String reviewId, String data);

	/**
	 * Paired with GetSourceTopicPath below: both take a publish version and a Session, one
	 * starting from a source path and the other from a published path.
	 */
	public String GetPublishedTopicPath(int publishVersion, String sourcePath, Session session);

	public String GetSourceTopicPath(int publishVersion, String publishedPath, Session session);

	/**
	 * Fetches latest review comments
	 * 
	 * @param path
	 * @return Fetches review data
	 */
	public String GetLatestReviewComments(String path);

	/**
	 * Overloaded with the request-based GetComments below; this form takes the version, topic path
	 * and a replies flag directly instead of a request and resolver.
	 */
	public String GetComments(int publishVersion, String topicPath, boolean replies);

	public void UpdateLatestReviewComments(String topicPath, String commentData);

	String GetCommentsModifiedTime(String topicPath);

	/**
	 * Unlike GetEventsOnly, which returns a bare JSONArray and takes a lastEventsIndex, this
	 * returns a JSONObject and selects with an older flag.
	 */
	JSONObject GetEvents(String publishedTopicPath, String topicId, boolean older,
			ResourceResolver adminResolver);

	JSONArray GetEventsOnly(String filePath, String topicId, int lastEventsIndex,
			ResourceResolver adminResolver);

	JSONObject AddEvents(String filePath, String topicEvent, ResourceResolver resourceResolver);

	/**
	 * Generic adder for Comment, Reply and Review Requests from SlingHttpServlet
	 * Request
	 * 
	 * @param request Request object
	 * @return Operation Status; true - Success, false - Failure
	 */
	boolean AddComment(SlingHttpServletRequest request, ResourceResolver resourceResolver);

	boolean AddReply(SlingHttpServletRequest request, ResourceResolver resourceResolver);

	String GetComments(SlingHttpServletRequest request, ResourceResolver resourceResolver);

	public boolean SaveCommentStatus(SlingHttpServletRequest request, ResourceResolver resourceResolver);

	/**
	 * reviewedPaths is supplied by the caller alongside the map path and Session, and failures may
	 * surface as ApplicationException.
	 */
	List<JSONObject> getReviewmapTopics(String mapPath, Session session, List<String> reviewedPaths)
			throws ApplicationException;

	public JSONArray getAllReviews(String mapPath);

	public void updateTopicJcrNode(String topicPath, String mapPath, State state);

	/**
	 * Differs from the overload above only in taking a list of categories in place of a single map
	 * path.
	 */
	public void updateTopicJcrNode(String topicPath, List<String> category, State state);

	public List<JSONObject> getListOfReviews(Session session);

	public void setPermissions(JSONObject userPermissions, ResourceResolver resourceResolver, NodeHolder node,
			Session session);

	public void addTopicEventsNode(String[] mapPaths, String[] pathsToAddNode, String eventNodeName,
			NodeHolder nodeHolder, State state);

	public TopicReviewData getReviewTopics(JSONObject reviewmap, Session session);

	/**
	 * Takes a ResourceResolverFactory rather than a resolver, and callers must handle the JSON,
	 * repository and login exceptions it declares.
	 */
	public JSONArray getOlderEvents(State state, ResourceResolverFactory resourceResolverFactory, String topicPath)
			throws JSONException, RepositoryException, LoginException;

	public void copyOlderEvents(String sourceEventPath, NodeHolder desEventsNodeHolder, State state);

	public void updateTaskUrl(JSONObject task, String nodeName, String topicPath, State state) throws LoginException;

	public boolean SetReviewersData(JSONObject reviewers, String topicPath, ResourceResolver resourceResolver,
			ResourceResolver adminResolver, boolean ignoreLiveCopy);
}
