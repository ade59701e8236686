/*
 * Argument guard: check throws AlgorithmCallingException, with the message built from fmt and args
 * by String.format, whenever the condition is false.
 */
package io.soft.algorithm.util;

import io.soft.algorithm.exception.AlgorithmCallingException;

public final class Checker {

    private Checker() {
        throw new AssertionError("static class.");
    }

    public static void check(boolean expr, String fmt, Object... args) throws AlgorithmCallingException {
        if (!expr) {
            throw new AlgorithmCallingException(String.format(fmt, args));
        }
    }

}
