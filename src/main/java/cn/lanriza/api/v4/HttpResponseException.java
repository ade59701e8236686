/*
 * An unchecked exception carrying an HTTP status code, its reason phrase and the response body
 * text; ServiceClient raises it for a non-200 status or for a non-zero "responseCode" in a JSON
 * body.
 */
package cn.lanriza.api.v4;

/**
 * 服务响应的Code不是200时抛出
 *
 */
public class HttpResponseException extends IllegalStateException {
    /**
     * Http Code
     */
    private final int code;
    /**
     * Reason phrase
     */
    private final String reason;
    /**
     * ErrorMessage
     */
    private final String errorMessage;

    /**
     * constructor
     *
     * @param code
     * @param reason
     * @param errorMessage
     */
    public HttpResponseException(int code, String reason, String errorMessage) {
        // The message joins all three parts, so 404, "Not Found" and body "{}" give "404:Not Found
        // details: {}".
        super(code + ":" + reason + " details: " + errorMessage);
        this.code = code;
        this.reason = reason;
        this.errorMessage = errorMessage;
    }

    /**
     * constructor
     *
     * @param code
     * @param reason
     * @param errorMessage
     * @param cause
     */
    public HttpResponseException(int code, String reason, String errorMessage, Throwable cause) {
        super(code + ":" + reason + " details: " + errorMessage, cause);
        this.code = code;
        this.reason = reason;
        this.errorMessage = errorMessage;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
