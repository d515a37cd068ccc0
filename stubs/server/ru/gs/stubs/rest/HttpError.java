// Replacement of the app's REST server: an HTTP status with the message its error body carries.
package ru.gs.stubs.rest;

/**
 * Thrown by handlers and the store; the server answers with the status and {"exception":[message]},
 * the body that the app's Exc.getErrorText reads.
 */
public class HttpError extends RuntimeException {
    public final int status;

    public HttpError(int status, String message) {
        super(message);
        this.status = status;
    }
}
