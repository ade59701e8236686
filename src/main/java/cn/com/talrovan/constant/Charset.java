package cn.com.talrovan.constant;

/**
 * Charset of the request and answer text.
 */
public enum Charset {
    /**
     * UTF-8 is the only choice; the value is the standard charset name.
     */
    UTF8("UTF-8");

    private final String value;

    Charset(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
