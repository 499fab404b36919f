package com.adobe.fmdita.output;

/**
 * <p>
 * Persists mapping information for published topic pages. It contains the
 * unique referenceID identifying a topic page and the context specific ID
 * referencing the context within which this topic page resides. Additionally
 * to remember under which map this page has been published it persists as a
 * third value the mapID this mapping refers to.
 * </p>
 */
public class PublishReference {

	/**
	 * getSettings uses this value as the mapper key, so it identifies the entry after a reload.
	 */
	private String referenceID;

	private String mapID;

	private String contextID;

	/**
	 * 
	 * @return the unique ID identifying this topic page
	 */
	public String getReferenceID() {
		return referenceID;
	}

	/**
	 * 
	 * @param referenceID the unique ID identifying this topic page to set
	 */
	public void setReferenceID(String referenceID) {
		this.referenceID = referenceID;
	}

	/**
	 *  
	 * @return the id of the map in which this page is included
	 */
	public String getMapID() {
		return mapID;
	}

	/**
	 * 
	 * @param mapID the id of the map in which this page is included
	 */
	public void setMapID(String mapID) {
		this.mapID = mapID;
	}

	/**
	 * 
	 * @return the ID referencing the context within with this page resides
	 */
	public String getContextID() {
		return contextID;
	}

	/**
	 * 
	 * @param contextID the ID referencing the context within with this page resides
	 */
	public void setContextID(String contextID) {
		this.contextID = contextID;
	}

	/**
	 * All three IDs stay null until set. getSettings fills them from the map, preset and topic
	 * children; a missing child leaves its ID null.
	 */
	public PublishReference() {
	}

	/**
	 * Arguments are in the order reference, map, context. The stored XML order is map, preset,
	 * topic.
	 */
	public PublishReference(String referenceid, String mapid, String contextid) {
		this.referenceID = referenceid;
		this.mapID = mapid;
		this.contextID = contextid;
	}

}
