/*
 * Flattens every tag namespace and its descendants into a map from tag ID to title path, walking
 * each tree depth first with a parent entered before its children. The LinkedHashMap keeps that
 * visit order; a repeated tag ID overwrites the title but keeps its first position.
 */
package com.adobe.fmdita.service;

import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.service.component.annotations.Component;

@Component(service = TagsService.class)
public class TagsService {

	public Map<String, String> fetchAllTags(TagManager tagManager) {

		Map<String, String> tagList = new LinkedHashMap<String, String>();

		Iterator<Tag> nameSpacesIter = tagManager.getNamespacesIter();
		while (nameSpacesIter.hasNext()) {
			Tag node = nameSpacesIter.next();
			readTags(tagList, node);
		}
		return tagList;
	}

	private void readTags(Map<String, String> results, Tag currentTagNode) {

		if (currentTagNode == null) {
			return;
		}

		results.put(currentTagNode.getTagID(), currentTagNode.getTitlePath());

		Iterator<Tag> children = currentTagNode.listChildren();
		while (children.hasNext()) {
			Tag tag = children.next();
			readTags(results, tag);
		}
	}
}
