/*
 * Holds an id and a set of attribute names; adding a name twice keeps one copy, and getAttrNames
 * returns the live set.
 */
package com.adobe.fmdita.dita.serialization;

import java.util.HashSet;
import java.util.Set;

public class AttributeSet {
	public String id;
	public Set<String> attrNames;
	
	public AttributeSet(String id) {
		this.id = id;
		this.attrNames = new HashSet<String>();
	}
	
	public void addAttr(String attrName) {
		attrNames.add(attrName);
	}

	public String getId() {
		return id;
	}

	public Set<String> getAttrNames() {
		return attrNames;
	}
}
