package com.adobe.fmdita.output;

import com.adobe.fmdita.jobs.JobImpl;

import java.util.UUID;

/**
 * Publishing job. jobId holds the text form of the UUID passed to the parent job.
 */
public class OutputJob extends JobImpl {
  protected String jobId;
  /**
   * Text fields start as "" rather than null. preset and startTimeMillis stay null until their
   * setters are called.
   */
  protected String map = "";
  protected String mapTitle = "";
  protected String initiator = "";
  protected String cancelledBy = "";
  protected Preset preset;
  protected Long startTimeMillis;
  protected boolean remote;

  /**
   * Creates the job and its ID
   * @param id Id of with which the job node are created.
   */
  public OutputJob(UUID id){
    // id must be non-null, because toString is called on it below.
    super(id);
    this.jobId = id.toString();
  }

  /**
   * Fetches the Path of the Map
   */
  public String getMap() {
    return map;
  }

  /**
   * Sets the Path for the Map
   */
  public void setMap(String map) {
    this.map = map;
  }

  /**
   * Gets the title of the map
   */
  public String getMapTitle() {
    return mapTitle;
  }

  /**
   * Sets the title of the map
   */
  public void setMapTitle(String mapTitle) {
    this.mapTitle = mapTitle;
  }

  /**
   * Gets the name of the person who initiated the job
   */
  public String getInitiator() {
    return initiator;
  }

  /**
   * Sets the Name of the person who initiated the job
   */
  public void setInitiator(String initiator) {
    this.initiator = initiator;
  }
  
  /**
   * Gets the Name of the person who canceled the job
   */
  public String getCancelledBy(){
      return cancelledBy;
  }

  /**
   * Sets the name of the person who canceled the job
   */
  public void setCancelledBy(String cancelledBy){
      this.cancelledBy = cancelledBy;
  }

  /**
   * Gets the Output that is expected
   */
  public Preset getPreset() {
    return preset;
  }
 /**
   * Sets the Output that is expected
   */
  public void setPreset(Preset preset) {
    this.preset = preset;
  }

  /**
   * Sets the start time of the Job
   */
  public void setStartTime(Long value) {
    this.startTimeMillis = value;
  }

  /**
   * Gets the start time of the Job
   */
  public Long getStartTime() {
    // Boxed Long, so this is null if setStartTime was never called.
    return startTimeMillis;
  }

}
