/*
 * Carries one formatted failure as a plain value: every field is set in the constructor and no
 * setter exists, so a created instance never changes.
 */
package ru.gs.geotasks.tables;

/**
 * What Exc.format makes of a Throwable: the text shown to the user, the stack trace sent with a
 * problem report, the Throwable itself, and whether the text was recognised (false means the
 * generic "unknown exception" text).
 */
public class ErrorMessage {
    private String parsedError;
    private String detailedError;
    private Throwable currentException;
    private boolean correctlyParsed;

    /**
     * Nothing is checked here; null text or a null Throwable passes straight through to the
     * getters.
     */
    public ErrorMessage(String parsedError, String detailedError, Throwable currentException, boolean correctlyParsed) {
        this.parsedError = parsedError;
        this.detailedError = detailedError;
        this.currentException = currentException;
        this.correctlyParsed = correctlyParsed;
    }

    public String getParsedError() {
        return parsedError;
    }

    public String getDetailedError() {
        return detailedError;
    }

    public Throwable getCurrentException() {
        return currentException;
    }
}
