package com.adobe.dxml.common.dto.error;

/**
 * The same error body as plain text, for example "TECHNICAL_ERROR: Unable to execute doGet".
 */
public class DxmlApiErrorText extends DxmlApiError {

    public DxmlApiErrorText(DxmlErrorCodes code, String message) {
        super(code, message);
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
