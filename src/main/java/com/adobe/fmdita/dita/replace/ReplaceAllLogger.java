/*
 * Collects replace-all log text in two parallel buffers, one plain and one HTML, and counts the
 * error messages appended.
 */
package com.adobe.fmdita.dita.replace;

public class ReplaceAllLogger {
    public String path;
    public StringBuffer logBuffer;
    public StringBuffer logBufferHtml;
    public String logPath;
    public String logFileName;
    public int exceptionCount=0;

    public ReplaceAllLogger(String path, String logPath, String logFileName) {
        this.path = path;
        this.logPath = logPath;
        this.logFileName = logFileName;
        logBuffer = new StringBuffer("");
        logBufferHtml = new StringBuffer("");
    }

    public String getLogs() {
        return logBuffer.toString();
    }

    public String getHtmlLogs() {
        return logBufferHtml.toString();
    }

    /**
     * Empties both buffers but keeps exceptionCount, so the error count still includes messages
     * that were cleared.
     */
    public void clearLogs() {
        this.logBuffer.setLength(0);
        this.logBufferHtml.setLength(0);
    }

    public void appendMessage(String msg) {
        this.logBuffer.append(msg);
        this.logBufferHtml.append(msg);
        appendNewLine();
    }

    /**
     * Errors are marked up only in the HTML buffer, wrapped in an error div, and each one
     * increments exceptionCount.
     */
    public synchronized void appendErrorMessage(String msg) {
        this.logBuffer.append(msg);
        exceptionCount++;
        this.logBufferHtml.append("<div class=\"Error on\">");
        this.logBufferHtml.append(msg);
        this.logBufferHtml.append("</div>");
        appendNewLine();
    }

    public synchronized int getExceptionCount(){
        return exceptionCount;
    }

    /**
     * Every message and error is followed by the platform line separator in both buffers.
     */
    public void appendNewLine() {
        this.logBuffer.append(System.lineSeparator());
        this.logBufferHtml.append(System.lineSeparator());
    }


}
