/*
 * Holds one reference value together with its kind. Key-based kinds carry a resolved flag that
 * callers set once the key is found. A conkeyref counts as both key-based and a conref, and a
 * keyref as both key-based and an href.
 */
package com.adobe.fmdita.ditacore;

import com.google.gson.annotations.Expose;

public class Reference {
	public enum ReferenceType { HREF, CONREF, KEYREF, CONKEYREF, DATA };
	
	@Expose
	protected String value;
	@Expose
	protected ReferenceType type;
	protected boolean resolved;
	
	public Reference(String value, ReferenceType type) {
		// A value that is only whitespace is stored as null. A null argument fails at trim with a
		// NullPointerException.
		this.value = value.trim().isEmpty() ? null : value;
		this.type = type;
		this.resolved = false;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value =  value;
	}
	
	public ReferenceType getType() {
		return type;
	}

	public boolean isResolved() {
		// Reading the flag is allowed only for KEYREF and CONKEYREF. HREF, CONREF and DATA throw
		// here.
		if (!isKeyBased()) {
			throw new IllegalStateException("Reference object does not represent a keyref or a conkeyref");
		}
		return resolved;
	}

	public void setResolved() {
		this.resolved = true;
	}

	public void unsetResolved() {
		this.resolved = false;
		
	}
	
	public boolean isKeyBased() {
		return ( type == ReferenceType.KEYREF || type == ReferenceType.CONKEYREF );
	}
	
	public Boolean isConref() {
		return type == ReferenceType.CONREF || type == ReferenceType.CONKEYREF;
	}
	
	public Boolean isHref() {
		return type == ReferenceType.HREF || type == ReferenceType.KEYREF;
	}
	
	public Boolean isRefEqual(Reference ref) {
		// Calls equals on this reference's value, so that value must be non-null here.
		if (this.getValue().equals(ref.getValue()) && this.getType() == ref.getType())
		{
			return true;
		}
		return false;
	}

}
