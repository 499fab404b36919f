/*
 * Mutable settings for one publish run: output and template paths, file name, baseline choices,
 * condition mode and preset, DITAVAL and XMP paths, post-publish workflow and a split flag. Most
 * string fields start as empty strings, so a fresh instance returns empty strings instead of null
 * for them.
 */
package com.adobe.fmdita.output;

public class NodeJsPreset {
    /**
     * Empty-string defaults hold only until a setter is called; the setters accept null and store
     * it unchanged.
     */
    private String outputPath         = "";
    private String  templatePath      = "";
    private String  fileName          = "";
    private boolean useBaseline       = false;
    /**
     * Used alongside useBaseline; the class does not tie the two together or clear one when the
     * other changes.
     */
    private String  baseline          = "";
    private String  conditionMode     = "";
    private String  conditionPreset   = "";
    private String  ditavalPath       = "";
    private String  diffBaseline      = "";
    private String  xmpFilePath       = "";

    /**
     * Unlike the fields above it has no initializer, so it is null until set.
     */
    private String postPublishWorkflow;
    /**
     * Primitive, so it reads false until set.
     */
    private boolean splitPublishing;

    public NodeJsPreset() {
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public void setTemplatePath(String path) {
        this.templatePath = path;
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Returns an empty string until setXmpFilePath is called.
     */
    public String getXmpFilePath() {
        return xmpFilePath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean getUseBaseline() {
        return this.useBaseline;
    }

    public void setUseBaseline(boolean useBaseline) {
        this.useBaseline = useBaseline;
    }

    public String getBaseline() {
        return this.baseline;
    }

    public void setBaseline(String baseline) {
        this.baseline = baseline;
    }

    public String getConditionMode() {
        return this.conditionMode;
    }

    public void setConditionMode(String conditionMode) {
        this.conditionMode = conditionMode;
    }

    public String getConditionPreset() {
        return this.conditionPreset;
    }

    public void setConditionPreset(String conditionPreset) {
        this.conditionPreset = conditionPreset;
    }

    public String getDitavalPath() {
        return this.ditavalPath;
    }

    public void setDitavalPath(String ditavalPath) {
        this.ditavalPath = ditavalPath;
    }

    public String getPostPublishWorkflow() {
        return postPublishWorkflow;
    }

    public void setPostPublishWorkflow(String postPublishWorkflow) {
        this.postPublishWorkflow = postPublishWorkflow;
    }
    public String getDiffBaseline() {
        return diffBaseline;
    }

    public void setDiffBaseline(String diffBaseline) {
        this.diffBaseline = diffBaseline;
    }

    public boolean isSplitPublishing() {
        return splitPublishing;
    }

    /**
     * Returns this so calls can be chained; the other setters return void and cannot be chained.
     */
    public NodeJsPreset setSplitPublishing(final boolean splitPublishing) {
        this.splitPublishing = splitPublishing;
        return this;
    }

    public void setXmpFilePath(String path) {
        this.xmpFilePath = path;
    }
}
