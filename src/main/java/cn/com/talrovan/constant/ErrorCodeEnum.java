/*
 * Pairs each result code with its text message. ResponseUtils builds client-side error answers
 * from a constant's code and message, and Response.isSuccess compares an answer's code against
 * SUCCESS's "0".
 */
package cn.com.talrovan.constant;

/**
 * Result codes of the client; the gateway answers "0" on success.
 */
public enum ErrorCodeEnum {
    SUCCESS("0", "success"),
    DEFAULT_ERROR("10000", "request failed"),
    IO_ERROR("10001", "network error"),
    HTTP_ERROR("10002", "http error"),
    VALIDATE_FAIL("10003", "answer signature invalid"),
    RESPONSE_ILLEGAL("10004", "success answer not signed"),
    FILE_VALIDATE_FAIL("10005", "file MD5 signature invalid"),
    FILE_MD5_VALIDATE_FAIL("10006", "file MD5 mismatch"),
    FILE_NOT_FOUND("10007", "file not found"),
    FILE_DOWNLOAD_FAIL("10008", "file download failed");

    /**
     * The code is compared as text, so a gateway answer of "0" matches SUCCESS but 0 sent as a
     * number only matches after conversion to the string "0".
     */
    private final String value;

    private final String msg;

    ErrorCodeEnum(String value, String msg) {
        this.value = value;
        this.msg = msg;
    }

    public String getValue() {
        return value;
    }

    public String getMsg() {
        return msg;
    }
}
