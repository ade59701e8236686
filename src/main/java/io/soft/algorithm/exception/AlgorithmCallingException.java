/*
 * Unchecked exception used for failed argument checks and for wrapped provider failures, so
 * callers need no throws clauses.
 */
package io.soft.algorithm.exception;

/**
 * Wrapped calling exception.
 */
public class AlgorithmCallingException extends RuntimeException {

    public AlgorithmCallingException() {
    }

    public AlgorithmCallingException(String message) {
        super(message);
    }

    /**
     * One String argument resolves to the plain message constructor, and a String with a Throwable
     * to the cause constructor, not to this formatting one.
     */
    public AlgorithmCallingException(String format, Object... args) {
        super(String.format(format, args));
    }

    public AlgorithmCallingException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlgorithmCallingException(Throwable cause) {
        super(cause);
    }
}
