/*
 * Mutable HashMap from string keys to VersionDitaLink entries; starts empty.
 */
package com.adobe.fmdita.uuid;

import java.util.HashMap;
import java.util.Map;

public class VersionDitaLinks {
	public Map<String,VersionDitaLink> map;
	public VersionDitaLinks(){
		map = new HashMap<String,VersionDitaLink>();
	}

}
