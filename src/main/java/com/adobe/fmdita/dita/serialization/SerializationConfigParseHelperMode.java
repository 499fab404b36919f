/*
 * Parser modes the config handler stacks while reading attribute sets.
 */
package com.adobe.fmdita.dita.serialization;

public enum SerializationConfigParseHelperMode {
	NONE, ATTRIBUTESET_MODE, ATTRIBUTE_MODE;
}
