/*
 * Holds one serialization rule read from the config: an XPath, a target field name, a text flag
 * and an attribute set, which is null when the rule names no set or an unknown one.
 */
package com.adobe.fmdita.dita.serialization;

public class SerializationRule {
	protected String xPath;
	protected String fieldName;
	protected Boolean textFlag;
	protected AttributeSet attributeSet;
	
	public SerializationRule(String xPath, String fieldName, Boolean textFlag, AttributeSet attrSet) {
		this.xPath = xPath;
		this.fieldName = fieldName;
		this.textFlag = textFlag;
		this.attributeSet = attrSet;
	}
	
	public String getxPath() {
		return xPath;
	}
	
	public String getFieldName() {
		return fieldName;
	}
	
	public Boolean getTextFlag() {
		return textFlag;
	}
	
	public AttributeSet getAttributeSet() {
		return attributeSet;
	}
}
