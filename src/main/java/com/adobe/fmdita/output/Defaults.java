/*
 * Holds the output module's default settings: an OSGi component that reads the default template
 * path from configuration at activation, plus a long list of constants. The constants give default
 * values for PDF, AEM site, responsive HTML5 and EPUB outputs, and the names of nodes and
 * properties used to record output history, metadata and job cancellation. The template path lives
 * in a static field filled by the component instance, so getDefaultAEMSiteDesign only returns a
 * value once the component has been activated by the OSGi runtime.
 */
package com.adobe.fmdita.output;

import com.adobe.fmdita.service.ConfigManagerUtil;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = false)
public class Defaults {
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Injected by the component runtime through bindCfgMgr and unbindCfgMgr; activate needs it to
     * be bound.
     */
    @Reference
    ConfigManagerUtil cfgMgr;

    private static final String DEFAULT_TEMPLATE =  "output.defaulttemplate";
    /**
     * Static but written by the instance's activate, so every caller shares the value; it stays
     * null before activation or when reading the configuration throws.
     */
    private static String defaultTemplatePath;

    /**
     * PropertiesUtil.toString returns the fallback path when the config lookup yields null,
     * otherwise the value's string form. The properties map passed in is not read.
     */
    @Activate
    protected void activate(Map<String, Object> properties) {
        try {
            defaultTemplatePath = PropertiesUtil.toString(cfgMgr.getConfig(DEFAULT_TEMPLATE),
                    "/libs/fmdita/config/templates/default");
        } catch (Exception e ) {
            // The exception is logged and swallowed, leaving defaultTemplatePath at its previous
            // value, which is null on first activation.
            log.warn("Error: ", e);
        }
    }

    /**
     * Public, static and mutable; nothing in this class assigns it, so its value depends entirely
     * on other code setting it.
     */
    public static String slingHome;

    public static String getDefaultAEMSiteDesign() {
        return defaultTemplatePath;
    }

    protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
        this.cfgMgr = cfgMgr;
    }

    protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) {
        // Clears the reference only when it is the same instance being unbound, so a late unbind
        // of an old service does not wipe a newer binding.
        if (this.cfgMgr == cfgMgr) {
            this.cfgMgr = null;
        }
    }

    public static final String PDFOP_DESTINATION = "/content/dam/fmdita-outputs/pdfs";
    public static final String PDFOP_GENERATOR = "ditaot";
    public static final String PDFOP_PDFOPTIONS = "High Quality Print";
    public static final Boolean PDFOP_PDFTAGGED = false;
    public static final Boolean PDF_REVIEWONLY = false;
    public static final Boolean PDF_PDFFOREACHFILE = false;
    public static final Boolean PDF_PDFNAMEDDESTINATION = false;
    /**
     * Page and range defaults go together: range ALL with start and end both 1.
     */
    public static final Long PDF_PDFOPENPAGE = 1L;
    public static final String PDF_PDFREGMARK = "NO_REG_MARKS";
    public static final String PDF_PDFPAGERANGE = "ALL";
    public static final Long PDF_PDFSTART = 1L;
    public static final Long PDF_PDFEND = 1L;
    public static final String PDF_PDFZOOMLEVEL ="DEFAULT";
    public static final Double PDF_PDFPAGEWIDTH = 8.5;
    public static final Double PDF_PDFPAGEHEIGHT = 11.0;
    public static final boolean PDF_PDFCMYKTORGB = false;

    public static final boolean PDF_PDFBOOKMARKS = false;
    public static final String PDF_BOOKMARKLEVELTYPE = "NONE";
    public static final String PDF_BOOKMARKSOURCE = "PARAGRAPHS";
    public static final String PDF_BOOKMARKARTICLES = "THREAD_BY_TEXT";
    public static final Boolean PDF_BOOKMARKDISPLAYTAG = false;

    /**
     * Empty string, not null, so code reading this default can use it without a null check.
     */
    public static final String ROBO_SETTINGSFILE = "";

    /**
     * Instance fields, unlike the static constants around them, so each component instance has its
     * own, left null here.
     */
    public String pdfbookmarkarticles;
    public String pdfbookmarkdisplaytags;



    public static final String AEMSITEOP_DESTINATION = "/content/output/sites";
    /**
     * Same path as the fallback in activate, used when no configured value is present.
     */
    public static final String AEMSITEOP_DEFAULTDESIGN = "/libs/fmdita/config/templates/default";
    public static final String AEMSITEOP_SEARCH_SCOPE = "local";
    public static final String AEMSITEOP_SPLIT_PDF_DIRECTORY = "/content/dam";
    /**
     * Enum-typed default; its allowed values come from PageOverwriteStrategy.
     */
    public static final PageOverwriteStrategy AEMSITEOP_OVERWRITE_STRATEGY = PageOverwriteStrategy.ReuseExisting;
    public static final Boolean AEMSITEOP_GENERATE_TOC = true;
    public static final Boolean AEMSITEOP_GENERATE_BC = true;
    public static final Boolean AEMSITEOP_GENERATE_SPLIT_PDF = false;
    public static final Boolean AEMSITEOP_DELETE_ORPHAN = false;
    public static final Boolean AEMSITEOP_DELETE_ORPHAN_MERGED = false;
    public static final Boolean AEMSITEOP_PASS_DITAMAP_METADATA = false;

    public static final String RESPONSIVE_DESTINATION = "/content/dam/fmdita-outputs/html5";
    public static final String RESPONSIVEOP_GENERATOR = "ditaot";

    public static final Boolean RESPONSIVEOP_USE_HIGH_RES_IMAGES = false;

    public static final String EPUB_DESTINATION = "/content/dam/fmdita-outputs/epub";
    public static final String EPUB_GENERATOR = "ditaot";

    /**
     * Default output type when none is chosen, AEMSITE here.
     */
    public static final OutputType OUTPUT = OutputType.AEMSITE;

    public static final Boolean OUTPUT_CLEAN_TEMP_FILES = true;
    public static final Boolean ENABLE_VERSIONING = false;
    public static final Boolean OUTPUT_USE_BASELINE = false;
    public static final Boolean OUTPUT_PERFORM_POST_PUBLISH = false;
    /**
     * Names from here down are node and property keys, not settings; changing a literal breaks
     * lookups of data already stored under the old name.
     */
    public static final String CONVERSION_HISTORY_NODE = "conversionHistory";
    public static final String OUTPUT_JOB_ID = "jobId";
    public static final String OUTPUT_HISTORY_NODE = "outputHistory";
    public static final String OUTPUT_METADATA_NODE = "metadata";
    public static final String OUTPUT_METADATA_PROP_TYPE = "outputType";
    public static final String OUTPUT_METADATA_PROP_PATH = "outputPath";
    public static final String OUTPUT_METADATA_PROP_DITAOTLOG = "ditaotLogFile";
    /**
     * The literal is the stored property key and must stay exactly as written to match existing
     * metadata.
     */
    public static final String OUTPUT_METADATA_PROP_FAILURE ="ditaotFaliure";
    public static final String OUTPUT_METADATA_PROP_INITIATOR = "initiator";
    public static final String OUTPUT_METADATA_PROP_TIME = "generatedTime";
    public static final String OUTPUT_METADATA_PROP_TITLE = "outputTitle";
    public static final String OUTPUT_METADATA_PROP_NAME = "outputName";
    public static final String OUTPUT_METADATA_PROP_GENERATEDIN = "generatedIn";
    public static final String OUTPUT_METADATA_PROP_OUTPUTSETTING = "outputSetting";
    public static final String OUTPUT_METADATA_PROP_ERRORSEXIST = "errorsExist";
    public static final String OUTPUT_METADATA_PROP_STATUS = "outputStatus";

    /**
     * Property names describing a job's cancellation state: whether cancellation is queued,
     * whether the job allows it, who cancelled it and the resulting message.
     */
    public static final String OUTPUT_JOB_IS_CANCELLATION_QUEUED = "isCancelQueued";
    public static final String OUTPUT_JOB_IS_CANCELLABLE = "isCancellable";
    public static final String OUTPUT_JOB_CANCELLED_BY = "cancelledBy";
    public static final String OUTPUT_JOB_CANCELLATION_MSG = "cancelStatus";

    public static final String OUTPUT_LOG_FILENAME = "logs.txt";
    public static final String OUTPUT_HISTORY_LIST = "outputs";
}
