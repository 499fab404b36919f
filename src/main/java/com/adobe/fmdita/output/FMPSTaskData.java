/*
 * Plain mutable data holder for one publishing task: source and output files, output type and
 * format, preset, condition filter, baseline choice and a group of PDF options. It does no
 * checking or derivation; every value is stored and returned as given. Primitive boolean fields
 * start false, while the object fields, including the boxed Long and Double PDF numbers, start
 * null until a setter is called.
 */
package com.adobe.fmdita.output;

public class FMPSTaskData {
    /**
     * Enum form of the output kind; the string outputformat below is stored separately and nothing
     * here keeps the two consistent.
     */
    private OutputType outputType;
    private String sourceFile;
    private String outputFile;
    private String outputformat;
    /**
     * Name of a preset passed through as text; this class does not resolve or validate it.
     */
    private String fmpsPreset;


    // Used by FMPS for DITAVAL
    private String ditaValPath;

    // Used by FMPS for Baseline

    private boolean useBaseline;
	private String baseLineName;
    /**
     * Starts null; Defaults.ROBO_SETTINGSFILE holds an empty string default that callers must
     * apply themselves.
     */
    private String roboSettingsFile;


    //Use by PDF
    private String pdfOptions;
    /**
     * The PDF group mirrors the PDF constants in Defaults, but no defaults are copied in here; a
     * fresh instance has false and null values, not those defaults.
     */
    private boolean pdfTagged;
    private boolean pdfReviewOnly;
    private boolean pdfForEachfile;
    private boolean pdfNameddestination;
    /**
     * Boxed Long, so it is null until set and unboxing it to long before a setter runs throws
     * NullPointerException.
     */
    private Long pdfOpenPage;
    private String pdfRegmark;
    private String pdfPageRange;
    /**
     * Start and end pages go with pdfPageRange; Defaults pairs range ALL with start 1 and end 1.
     */
    private Long pdfStart;
    private Long pdfEnd;
    private String pdfZoomLevel;
    /**
     * Width and height are boxed Double, so they too return null until set rather than 0.0.
     */
    private Double pdfPageWidth;
    private Double pdfPageHeight ;
    /**
     * Uses an is-prefixed getter, while pdfTagged and similar booleans use get-prefixed ones; both
     * forms are kept as written.
     */
    private boolean pdfCmykTorgb;

    /**
     * Bookmark settings are stored independently; nothing here clears the level type, source or
     * articles when this flag is false.
     */
    private boolean pdfBookmarks;
    private String pdfBookmarkLevelType;
    private String pdfBookmarkSource;
    private String pdfBookmarkArticles;
    private boolean pdfBookmarkDisplayTags;
    /**
     * Separate from outputFile; the class does not derive one from the other.
     */
    private String pdfFileName;

    /**
     * Leaves every field at its Java default; callers set each value they need.
     */
    public FMPSTaskData() {
    }


    public OutputType getOutputType() {
        return outputType;
    }

    public void setOutputType(OutputType outputType) {
        this.outputType = outputType;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public String getOutputformat() {
        return outputformat;
    }

    public void setOutputformat(String outputformat) {
        this.outputformat = outputformat;
    }

    public String getFmpsPreset() {
        return fmpsPreset;
    }

    public void setFmpsPreset(String fmpsPreset) {
        this.fmpsPreset = fmpsPreset;
    }

    public String getDitaValPath() {
        return ditaValPath;
    }

    public void setDitaValPath(String ditaValPath) {
        this.ditaValPath = ditaValPath;
    }

    public String getRoboSettingsFile() {
        return roboSettingsFile;
    }

    public void setRoboSettingsFile(String roboSettingsFile) {
        this.roboSettingsFile = roboSettingsFile;
    }


    public String getPdfOptions() {
        return pdfOptions;
    }

    public void setPdfOptions(String pdfOptions) {
        this.pdfOptions = pdfOptions;
    }

    /**
     * Get-prefixed accessor for a primitive boolean; accessor names define the property names seen
     * by reflection, so renaming one changes that name.
     */
    public boolean getPdfTagged() {
        return pdfTagged;
    }

    public void setPdfTagged(boolean pdfTagged) {
        this.pdfTagged = pdfTagged;
    }

    public boolean getPdfReviewOnly() {
        return pdfReviewOnly;
    }

    public void setPdfReviewOnly(boolean pdfReviewOnly) {
        this.pdfReviewOnly = pdfReviewOnly;
    }

    public boolean getPdfForEachfile() {
        return pdfForEachfile;
    }

    public void setPdfForEachfile(boolean pdfForEachfile) {
        this.pdfForEachfile = pdfForEachfile;
    }

    public boolean getPdfNameddestination() {
        return pdfNameddestination;
    }

    public void setPdfNameddestination(boolean pdfNameddestination) {
        this.pdfNameddestination = pdfNameddestination;
    }

    /**
     * May return null; callers that need a page number should supply a fallback such as
     * Defaults.PDF_PDFOPENPAGE.
     */
    public Long getPdfOpenPage() {
        return pdfOpenPage;
    }

    public void setPdfOpenPage(Long pdfOpenPage) {
        this.pdfOpenPage = pdfOpenPage;
    }

    public String getPdfRegmark() {
        return pdfRegmark;
    }

    public void setPdfRegmark(String pdfRegmark) {
        this.pdfRegmark = pdfRegmark;
    }

    public String getPdfPageRange() {
        return pdfPageRange;
    }

    public void setPdfPageRange(String pdfPageRange) {
        this.pdfPageRange = pdfPageRange;
    }

    public Long getPdfStart() {
        return pdfStart;
    }

    public void setPdfStart(Long pdfStart) {
        this.pdfStart = pdfStart;
    }

    public Long getPdfEnd() {
        return pdfEnd;
    }

    public void setPdfEnd(Long pdfEnd) {
        this.pdfEnd = pdfEnd;
    }

    public String getPdfZoomLevel() {
        return pdfZoomLevel;
    }

    public void setPdfZoomLevel(String pdfZoomLevel) {
        this.pdfZoomLevel = pdfZoomLevel;
    }

    public Double getPdfPageWidth() {
        return pdfPageWidth;
    }

    public void setPdfPageWidth(Double pdfPageWidth) {
        this.pdfPageWidth = pdfPageWidth;
    }

    public Double getPdfPageHeight() {
        return pdfPageHeight;
    }

    public void setPdfPageHeight(Double pdfPageHeight) {
        this.pdfPageHeight = pdfPageHeight;
    }

    /**
     * Is-prefixed accessor for a primitive boolean.
     */
    public boolean isPdfCmykTorgb() {
        return pdfCmykTorgb;
    }

    public void setPdfCmykTorgb(boolean pdfCmykTorgb) {
        this.pdfCmykTorgb = pdfCmykTorgb;
    }

    public boolean isPdfBookmarks() {
        return pdfBookmarks;
    }

    public void setPdfBookmarks(boolean pdfBookmarks) {
        this.pdfBookmarks = pdfBookmarks;
    }

    public String getPdfBookmarkLevelType() {
        return pdfBookmarkLevelType;
    }

    public void setPdfBookmarkLevelType(String pdfBookmarkLevelType) {
        this.pdfBookmarkLevelType = pdfBookmarkLevelType;
    }

    public String getPdfBookmarkSource() {
        return pdfBookmarkSource;
    }

    public void setPdfBookmarkSource(String pdfBookmarkSource) {
        this.pdfBookmarkSource = pdfBookmarkSource;
    }

    public String getPdfBookmarkArticles() {
        return pdfBookmarkArticles;
    }

    public void setPdfBookmarkArticles(String pdfBookmarkArticles) {
        this.pdfBookmarkArticles = pdfBookmarkArticles;
    }

    public boolean isPdfBookmarkDisplayTags() {
        return pdfBookmarkDisplayTags;
    }

    public void setPdfBookmarkDisplayTags(boolean pdfBookmarkDisplayTags) {
        this.pdfBookmarkDisplayTags = pdfBookmarkDisplayTags;
    }

    public String getPdfFileName() {
        return pdfFileName;
    }

    public void setPdfFileName(String pdfFileName) {
        this.pdfFileName = pdfFileName;
    }


    /**
     * Returns whatever was set, even when isUseBaseline is false.
     */
    public String getBaseLineName() {
        return baseLineName;
    }

    public void setBaseLineName(String baseLineName) {
        this.baseLineName = baseLineName;
    }

    public boolean isUseBaseline() {
        return useBaseline;
    }

    public void setUseBaseline(boolean useBaseline) {
        this.useBaseline = useBaseline;
    }

    
    
}
