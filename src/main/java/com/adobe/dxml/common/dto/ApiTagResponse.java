package com.adobe.dxml.common.dto;

import com.adobe.dxml.common.status.StatusUtils;

/**
 * Response to a tag request, carrying its status.
 */
public class ApiTagResponse {

    private StatusUtils.Status status;

    public void setStatus(StatusUtils.Status status) {
        this.status = status;
    }
}
