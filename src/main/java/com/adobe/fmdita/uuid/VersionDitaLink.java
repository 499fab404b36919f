/*
 * Holds an id with its forward links; the list starts empty.
 */
package com.adobe.fmdita.uuid;

import java.util.ArrayList;
import java.util.List;

public class VersionDitaLink {
	public String id;
	public List<DitaLink> forwardRefs;
	public VersionDitaLink(){
		forwardRefs = new ArrayList<DitaLink>();
	}

	
}
