package com.adobe.fmdita.service;

import com.adobe.fmdita.output.FMPSTaskData;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for tasks on the FMPS server: create a task, run it by the returned id, and cancel, query
 * its error or delete it. Job here is this package's Job interface, which runtask consults for
 * cancellation.
 */
public interface FMPSApi {

	/**
	 * This method creates task in FMPS server. It return created Taskid
	 * 
	 * @param taskData (FMPSTaskData.java object)
	 * @return String TaskId
	 * @throws IOException if task creation failed
	 */
	public String createFMPSTask(FMPSTaskData taskData) throws IOException;

	/**
	 * start running(execute) created task
	 * 
	 * @param taskId        (should be TaskId returned in createFMPSTask() method)
	 * @param job           job that may request cancellation
	 * @return Status of the task
	 */
	public int runtask(String taskId, Job job) throws IOException, JSONException, TimeoutException;

	/**
	 * Send cancel task request
	 */
	public void cancelTask(String taskId) throws IOException, TimeoutException;

	/**
	 * Fetch the task status error from the server
	 * 
	 * @return String error message
	 */
	public String getfmpsError(String taskId) throws IOException, TimeoutException;

	/**
	 * gets the filter config from presets.
	 * 
	 * @return JSON object of preset parameters
	 */
	public JSONObject getPresets() throws TimeoutException;

	/**
	 * performs delete operation.
	 */
	public boolean deleteTask(String taskId) throws IOException, TimeoutException;

}
