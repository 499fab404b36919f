/*
 * Plain holder of a file's path, its UUID and whether it has been post processed. It has accessors
 * and no other logic, and the flag defaults to false.
 */
package com.adobe.fmdita.postprocess;

public class PostProcessStatusDTO {
    private boolean isPostProcessed;
    private String UUID;
    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public String getUUID() {
        return UUID;
    }

    public boolean isPostProcessed() {
        return isPostProcessed;
    }

    public void setPostProcessed(boolean postProcessed) {
        isPostProcessed = postProcessed;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }
}
