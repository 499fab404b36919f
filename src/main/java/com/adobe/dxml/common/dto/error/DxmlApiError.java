package com.adobe.dxml.common.dto.error;

import com.google.gson.Gson;

/**
 * Error body of the API. toString() gives the JSON that servlets send, for example
 * {"code":"TECHNICAL_ERROR","message":"Error in replace all"}.
 */
public class DxmlApiError {

    protected final DxmlErrorCodes code;
    protected final String message;

    public DxmlApiError(DxmlErrorCodes code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
