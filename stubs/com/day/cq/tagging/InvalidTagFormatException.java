/*
 * Stand-in for the platform's exception for a tag ID that names no place under /content/cq:tags
 * (not the platform's code).
 */
package com.day.cq.tagging;

public class InvalidTagFormatException extends Exception {

    public InvalidTagFormatException(String message) {
        super(message);
    }
}
