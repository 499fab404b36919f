/*
 * Keeps serialization rules grouped by file type. addRule creates a type's list on its first rule,
 * and getRules returns null for a type with no rules. getRuleBook exposes the live map, which the
 * parse helper writes into directly.
 */
package com.adobe.fmdita.dita.serialization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SerializationConfig {
	protected Map<String, List<SerializationRule>> ruleBook;

	public SerializationConfig() {
		ruleBook = new HashMap<String, List<SerializationRule>>();
	}

	public void addRule(String fileType, SerializationRule rule) {
		if (!ruleBook.containsKey(fileType)) {
			ruleBook.put(fileType, new ArrayList<SerializationRule>());
		}
		ruleBook.get(fileType).add(rule);
	}

	public List<SerializationRule> getRules(String fileType) {
		return ruleBook.get(fileType);
	}

	public Map<String, List<SerializationRule>> getRuleBook() {
		return ruleBook;
	}
}
