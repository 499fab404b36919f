package com.adobe.fmdita.ditamaputils;

/**
 * This utility class stores all the constants.
 */
public final class Constants {

    //Dam Dita Reports
    /**Reports generation Job Title*/
    public static final String REPORTS_JOB_TITLE        = "schedule-reports";
    /**Reports generation Job Category*/
    public static final String REPORTS_JOB_CATEGORY     = "dita-reports";
    /**Reports generation Job Id */
    public static final String REPORTS_JOB_ID           = "reportsJobId";
    /**Dita Map Path*/
    public static final String REPORTS_DITAMAP_PATH     = "reportsDitamapPath";
    /**Report's data in JSON format*/
    public static final String REPORTS_DATA_JSON        = "reportsDataJson";
    /**Used in reports json*/
    public static final String REPORTS_USEDIN_JSON      = "reportsUsedInJson";
    /**Missing Images report json*/
    public static final String REPORTS_MISSING_IMAGES_JSON  = "reportsMissingImagesJson";
    /**Missing Links report json*/
    public static final String REPORTS_MISSING_LINKS_JSON  = "reportsMissingLinksJson";
    /**Reports generation time*/
    public static final String REPORTS_GENERATION_TIME  = "reportsGenerationTime";
    /**Folder containing the reports data*/
    public static final String REPORTS_DATA_FOLDER      = "reportsDataFolder";
    /**Metadata of any entity*/
    public static final String REPORTS_METADATA         = "metadata";
    /**Path for baselines within dita map*/
    public static final String BASELINE_NODE_PATH       = "jcr:content/metadata/baselines/";
    /**Path for conditional presets within dita map*/
    public static final String CONDITIONAL_PRESET_NODE_PATH = "jcr:content/metadata/conditionpresets/";
    /**Workflow model title for publish dita map workflow*/
    public static final String PUBLISH_DITA_WORKFLOW_MODEL_TITLE = "Publish DITAMAP";
}
