package com.adobe.dxml.common.status;

/**
 * Statuses that API responses carry.
 */
public final class StatusUtils {

    private StatusUtils() {
    }

    /** An HTTP status code with its message. */
    public static final class Status {
        private final int code;
        private final String message;

        Status(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /** Status 201 (created) with this message. */
    public static Status getStatus201(String message) {
        return new Status(201, message);
    }
}
