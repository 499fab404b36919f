/*
 * Gives access to configuration values, either by key or as a whole map, and names several shared
 * keys.
 */
package com.adobe.fmdita.service;

import java.util.Map;

public interface ConfigManagerUtil {
    String OUTPUT_SAVEBINARY_THRESHOLD_KEY = "output.savebinary.threshold";
    String AUTOCREATE_VERSION = "fm2dita.auocreateversion";
    String DUPLICATE_UUID_MOVE_OLD_FILE_KEY = "uuid.duplicate.move.old";

    String CREATE_VERSION_NEWLY_UPLOADED_CONTENT = "create.ver.new.content";
    String OVERWRITE_CHECKED_OUT_FILE_ON_UPLOAD = "overwrite.checkout.onupload";

    Object getConfig(String key);
    Map <String, Object> getValues();
}
