package com.adobe.dxml.common.dto.error;

/**
 * Error codes carried in the error bodies of the API.
 */
public enum DxmlErrorCodes {
    TECHNICAL_ERROR
}
