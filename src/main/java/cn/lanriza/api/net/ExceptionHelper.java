package cn.lanriza.api.net;

/**
 * Attaches notes and other failures to an exception, which is returned to be thrown.
 */
final class ExceptionHelper {

    private ExceptionHelper() {
    }

    /**
     * Attach a note to the exception.
     */
    static <T extends Throwable> T append(T e, String note) {
        // The note shows among the suppressed exceptions in the stack trace.
        e.addSuppressed(new Note(note));
        return e;
    }

    /**
     * Attach another failure to the exception.
     */
    static <T extends Throwable> T append(T e, Throwable other) {
        // The check is needed because adding an exception to itself throws
        // IllegalArgumentException and a null throws NullPointerException.
        if (other != null && other != e) {
            e.addSuppressed(other);
        }
        return e;
    }

    /**
     * Make the failure the cause of the exception, or attach it when the exception has a cause already.
     */
    static <T extends Throwable> T create(T e, Throwable cause) {
        if (cause == null || cause == e) {
            return e;
        }
        if (e.getCause() == null) {
            try {
                // Once a cause is set, initCause throws; the failure is then attached as
                // suppressed.
                e.initCause(cause);
                return e;
            } catch (IllegalStateException ignored) {
                // the cause was set by the constructor, even if to null
            }
        }
        return append(e, cause);
    }

    private static final class Note extends Exception {
        Note(String message) {
            // No stack trace and no suppression, so a note carries only its message.
            super(message, null, false, false);
        }
    }
}
