/*
 * Holds shared configuration key names, their defaults and fixed limits. Most strings are keys to
 * look up. Some are values in their own right: the purge time default and its HH:mm pattern, the
 * default disallowed filename characters, a separator, a comma-separated list of attachment types,
 * and a size limit of 100.
 */
package com.adobe.fmdita.service;

public class Constants {

    public static final String OUTPUT_PURGE_PERIOD_KEY = "output.history.purgeperiod";
    public static final String OUTPUT_PURGE_TIME_KEY = "output.history.purgetime";
    public static final String LANG_COPIES_POST_PROCESSING_KEY = "postprocess.temporary.langcopies";
    public static final String FMPS_TASK_WAIT_TIMEOUT = "fmps.taskwaittimeout";
    public static final String VALID_CHARACTERS_CONFIG_KEY = "valid.characters";
    /**
     * This default has a single-digit hour. ExportDitamapPurgeService strips a leading zero only
     * when the third character is a colon, so "0:00" passes through unchanged.
     */
    public static final String OUTPUT_PURGE_TIME_DEFAULT = "0:00";
    public static final String OUTPUT_PURGE_TIME_FORMAT = "HH:mm";
    public static final String ATTACHMENT_SIZE = "attachmentSize";
    public static final String ALLOWED_FILE_TYPES = "allowedFileTypes";
    public static final String ILLEGAL_FILENAME_CHARACTERS_KEY = "aemsite.DisallowedFileNameChars";
    public static final String ILLEGAL_FILENAME_CHARACTERS_DEFAULT = "'<>`@$";
    public static final String ILLEGAL_CHAR_SEPARATOR = "-";
    public static final String COND_ATTR_COMPATIBILITY_MODE = "cond.attr.compatibility.mode";
    public static final String CREATE_VERSION_NEWLY_UPLOADED_CONTENT = "create.ver.new.content";
    public static final String OVERWRITE_CHECKED_OUT_FILE_ON_UPLOAD = "overwrite.checkout.onupload";
    public static final String USE_KONNECT = "guides.use.eds";
    /**
     * Comma-separated list, used as one string value rather than as a key.
     */
    public static final String ATTACHMENT_TYPES = "application,image,video,audio,pdf,compress,doc,xls,ppt";
    public static final String POSTPROCESS_API_PATHS = "filePaths";
    public static final int POSTPROCESS_API_SIZE_LIMIT = 100;
}
