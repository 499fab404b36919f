package com.adobe.fmdita.servlets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects the problems that a parser reports. Each kind (error, fatal error, warning) makes the
 * document invalid when its flag says so; all are listed in the message.
 */
public class ValidateHandler implements ErrorHandler {

    private final boolean errorsInvalidate;
    private final boolean fatalErrorsInvalidate;
    private final boolean warningsInvalidate;
    private final JSONArray problems = new JSONArray();
    private boolean valid = true;

    public ValidateHandler(boolean errorsInvalidate, boolean fatalErrorsInvalidate, boolean warningsInvalidate) {
        this.errorsInvalidate = errorsInvalidate;
        this.fatalErrorsInvalidate = fatalErrorsInvalidate;
        this.warningsInvalidate = warningsInvalidate;
    }

    @Override
    public void warning(SAXParseException e) {
        add("warning", e, warningsInvalidate);
    }

    @Override
    public void error(SAXParseException e) {
        add("error", e, errorsInvalidate);
    }

    @Override
    public void fatalError(SAXParseException e) {
        add("fatal error", e, fatalErrorsInvalidate);
    }

    private void add(String type, SAXParseException e, boolean invalidates) {
        JSONObject problem = new JSONObject();
        problem.put("type", type);
        problem.put("line", e.getLineNumber());
        problem.put("column", e.getColumnNumber());
        problem.put("message", e.getMessage());
        problems.put(problem);
        valid &= !invalidates;
    }

    public boolean valid() {
        return valid;
    }

    /**
     * The problems as a JSON array of {type, line, column, message}; "[]" when there were none.
     */
    public String getMessage() {
        return problems.toString();
    }
}
