package com.adobe.fmdita.uuid;

import java.util.Objects;

/**
 * One link made by an element of a DITA document: its references (href, conref, conrefend, data),
 * its keys, its class and its scope. Stored as JSON, with the references in their string form.
 */
public class DitaLink {
	public Reference href;
	public Reference conref;
	public Reference conrefend;
	public Reference data;
	public String keyref;
	public String conkeyref;
	public String _class;
	private String scope;

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * The same link: equal references by their string form, and equal keys and class.
	 */
	public boolean isEqual(DitaLink other) {
		return other != null && same(href, other.href) && same(conref, other.conref)
				&& same(conrefend, other.conrefend) && same(data, other.data)
				&& Objects.equals(keyref, other.keyref) && Objects.equals(conkeyref, other.conkeyref)
				&& Objects.equals(_class, other._class);
	}

	private static boolean same(Reference a, Reference b) {
		return a == null ? b == null : b != null && a.toString().equals(b.toString());
	}
}
