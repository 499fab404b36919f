package com.adobe.fmdita.service;

import java.util.Map;

/**
 * Custom config management for psdita-xml-editor. 
 * We do not require any existence check, but just retrieval of value for a config.
 */
public interface XmlEditorConfigService {
	/**
	 * Config key read through getConfig. Its value comes back as Object, so callers must convert
	 * it.
	 */
	public static final String HIDE_OLD_MAP_EDITOR_KEY = "fmdita.hide.oldmapeditor";
	
	Object getConfig(String key);
	
	Map<String, Object> getValues();
}
