package cn.com.talrovan.constant;

/**
 * Names of the request headers; all but the SDK version and the signature enter the signed text, sorted by name.
 */
public final class HeaderConst {

    /**
     * Renaming a header changes both the signed text and its sort order, so the other side's check
     * would fail.
     */
    public static final String SDK_VERION = "x-gw-sdk-version";
    public static final String APP_ID = "x-gw-app-id";
    public static final String MSG_ID = "x-gw-msg-id";
    public static final String ENCRYPT_TYPE = "x-gw-encrypt-type";
    public static final String SIGN_TYPE = "x-gw-sign-type";
    public static final String TIMESTAMP = "x-gw-timestamp";
    public static final String TIMESTAMP_OFFSET = "x-gw-timestamp-offset";
    public static final String FORMAT = "x-gw-format";
    public static final String CHARSET = "x-gw-charset";
    public static final String BIZ_CONTENT = "x-gw-biz-content";
    public static final String SIGN = "x-gw-sign";

    private HeaderConst() {
    }
}
