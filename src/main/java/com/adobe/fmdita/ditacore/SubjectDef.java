/*
 * A titled node in a tree that holds string values and child nodes. The no-argument constructor
 * gives an empty title. The getters return the stored lists themselves, so changes made through
 * them change this node.
 */
package com.adobe.fmdita.ditacore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SubjectDef {
	protected String title;
	protected List<String> values;
	protected List<SubjectDef> children;
	
	public SubjectDef(String title) {
		this.title = title;
		this.values = new ArrayList<>();
		this.children = new ArrayList<>();
	}
	
	public SubjectDef() {
		this("");
	}
	
	public String getTitle() {
		return title;
	}
	
	public void addValue(String value) {
		values.add(value);
	}
	
	public void addValues(Collection<String> values) {
		this.values.addAll(values);
	}
	
	public List<String> getValues() {
		return values;
	}
	
	public void addChild(SubjectDef child) {
		children.add(child);
	}
	
	public void addChildren(Collection<SubjectDef> children) {
		this.children.addAll(children);
	}
	
	public List<SubjectDef> getChildren() {
		return children;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
}
