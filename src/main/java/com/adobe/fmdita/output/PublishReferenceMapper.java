package com.adobe.fmdita.output;

import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Persists mapping information for published topic pages. It contains the
 * unique referenceID identifying a topic page and the context specific ID
 * referencing the context within which this topic page resides. Additionally
 * to remember under which map this page has been published it persists as a
 * third value the mapID this mapping refers to.
 * </p>
 */
public interface PublishReferenceMapper {

	/**
	 * Flag indicating whether the latest output should always be used for this map or whether an older override can be used.
	 * @return true if latest version of the output should be used, otherwise false
	 */
	boolean useLatest();

	/**
	 * Sets a flag indicating whether the latest output should be used. If this is
	 * set to false, an older output might be selected in case it already has been
	 * published. 
	 * @param value flag indicating if the latest version should be used
	 */
	void setLatest(boolean value);
	
	/**
	 * @return the existing mappings
	 */
	Set<Map.Entry<String, PublishReference>> getEntries();

	/**
	 * Reads the mapping references from the stored settings
	 */
	void readSettings();
	
	/**
	 * 
	 * @return the reference for the given uuid
	 */
	PublishReference getReference(String uuid);

	/**
	 * Put the given reference with the given uuid into a map.
	 */
	void setReference(String uuid, PublishReference reference);

}
