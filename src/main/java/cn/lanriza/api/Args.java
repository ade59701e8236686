package cn.lanriza.api;

import org.apache.http.util.TextUtils;

/**
 * Argument checks: those of httpcore's {@link org.apache.http.util.Args}, plus {@link #isBlank(CharSequence)}.
 */
public class Args extends org.apache.http.util.Args {

    /**
     * @return true when the value is null, empty or only whitespace.
     */
    public static boolean isBlank(final CharSequence value) {
        // Whitespace is judged by Character.isWhitespace, so " \t" counts as blank.
        return TextUtils.isBlank(value);
    }
}
