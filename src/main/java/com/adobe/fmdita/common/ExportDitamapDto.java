package com.adobe.fmdita.common;

/**
 * State of a map export job: its status, its job id, and the error or the exported file.
 */
public class ExportDitamapDto {

    public enum Status {
        STARTED, INPROGRESS, FAILED, SUCCEED, DELETED, MISSING
    }

    private final Status status;
    private final String jobId;
    private final String error;
    private final String filePath;

    public ExportDitamapDto(Status status, String jobId, String error, String filePath) {
        this.status = status;
        this.jobId = jobId;
        this.error = error;
        this.filePath = filePath;
    }
}
