/*
 * SAX handler that builds a SerializationConfig from the config XML. Attribute sets are collected
 * by id as attributeset and attribute elements are read. Each rule inside a ruleset gets the
 * attribute set named by its attributeset attribute. When the ruleset closes, its rule list is
 * stored under each of its file types. A stack of modes tracks whether attribute text is being
 * read, and attribute sets must come before the rules that use them, since a rule looks up its set
 * as soon as it is read.
 */
package com.adobe.fmdita.dita.serialization;

import com.adobe.fmdita.common.MiscUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*** Parse handler class for Serialization Config XML
 */
public class SerializationConfigParseHelper extends DefaultHandler {
	protected static final String ELEM_ATTRIBUTESET = "attributeset";
	protected static final String ELEM_ATTRIBUTE = "attribute";
	protected static final String ELEM_RULESET = "ruleset";
	protected static final String ELEM_RULE = "rule";
	protected static final String ATTR_ID = "id";
	protected static final String ATTR_XPATH = "xpath";
	protected static final String ATTR_FIELD = "field";
	protected static final String ATTR_TEXT = "text";
	protected static final String ATTR_FILETYPES = "filetypes";
	protected static final String ATTR_ATTRIBUTESET = "attributeset";
	protected static final String VALUE_YES = "YES";

	protected Map<String, AttributeSet> attrSetMap;
	/**
	 * Stack of modes with the newest first; characters collects text only while ATTRIBUTE_MODE is
	 * on top.
	 */
	protected ArrayDeque<SerializationConfigParseHelperMode> parserMode;
	protected AttributeSet attrSet = null;
	protected SerializationConfig config = null;
	private RuleSet ruleSet = null;
	/** Text of the attribute element being read, which the parser may hand over in parts. */
	private StringBuilder attrName = new StringBuilder();

	private static class RuleSet {
		public String fileTypes;
		public List<SerializationRule> rules = new ArrayList<SerializationRule>();

		public RuleSet() {
		}
	}

	public SerializationConfigParseHelper() {
		attrSetMap = new HashMap<String, AttributeSet>();
		parserMode = new ArrayDeque<SerializationConfigParseHelperMode>();
		config = new SerializationConfig();
		// NONE stays at the bottom so peekFirst never returns null, because a switch on a null
		// enum would throw.
		parserMode.addFirst(SerializationConfigParseHelperMode.NONE);
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		switch (localName) {
		case ELEM_ATTRIBUTESET:
			String attributeSetId = atts.getValue(namespaceURI, ATTR_ID).trim();
			if (!attributeSetId.isEmpty()) {
				// A set whose id was already seen is reused, so a second attributeset with the
				// same id adds to the first. An empty id leaves attrSet as it was.
				attrSet = attrSetMap.get(attributeSetId);
				if (attrSet == null) {
					attrSet = new AttributeSet(attributeSetId);
				}
			}
			parserMode.addFirst(SerializationConfigParseHelperMode.ATTRIBUTESET_MODE);
			break;
		case ELEM_ATTRIBUTE:
			parserMode.addFirst(SerializationConfigParseHelperMode.ATTRIBUTE_MODE);
			break;
		case ELEM_RULESET:
			ruleSet = new RuleSet();
			ruleSet.fileTypes = atts.getValue(namespaceURI, ATTR_FILETYPES).trim();
			break;
		case ELEM_RULE:
			String xPath = atts.getValue(namespaceURI, ATTR_XPATH);
			String fieldName = atts.getValue(namespaceURI, ATTR_FIELD);
			String attrSetId = atts.getValue(namespaceURI, ATTR_ATTRIBUTESET);
			// Only a text value of yes, in any case, sets the flag; a missing text attribute gives
			// false.
			Boolean textFlag = VALUE_YES.equalsIgnoreCase(atts.getValue(namespaceURI, ATTR_TEXT));
			// An unknown or missing attribute set id gives the rule a null set.
			SerializationRule rule = new SerializationRule(xPath, fieldName, textFlag, attrSetMap.get(attrSetId));
			ruleSet.rules.add(rule);
			break;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String value = new String(ch, start, length);
		// Whitespace-only chunks, such as indentation between elements, are dropped here.
		value = value.trim();
		if (value.length() == 0) {
			return;
		}

		switch (parserMode.peekFirst()) {
		case ATTRIBUTE_MODE:
			attrName.append(value);
			break;
		default:
			break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		switch (localName) {
		case ELEM_ATTRIBUTE:
			if (parserMode.peekFirst() == SerializationConfigParseHelperMode.ATTRIBUTE_MODE) {
				parserMode.removeFirst();
				if (attrName.length() > 0) {
					attrSet.addAttr(attrName.toString());
				}
				attrName.setLength(0);
			}
			break;
		case ELEM_ATTRIBUTESET:
			if (parserMode.peekFirst() == SerializationConfigParseHelperMode.ATTRIBUTESET_MODE) {
				parserMode.removeFirst();
				// The set is stored when its element closes, keyed by id, and a reused set is put
				// back under the same key.
				attrSetMap.put(attrSet.getId(), attrSet);
			}
			break;
		case ELEM_RULESET:
			String[] fileTypes = MiscUtils.split(ruleSet.fileTypes, " ");
			// Every file type gets the same list object, and put replaces any rules an earlier
			// ruleset stored for that type. For example, if the split yields dita and ditamap,
			// both keys point to one list.
			Arrays.stream(fileTypes).forEach(t -> config.getRuleBook().put(t, ruleSet.rules));
			break;
		}
	}

	public SerializationConfig getSerializationConfig() {
		return config;
	}
}
