package cn.com.talrovan.constant;

/**
 * Format of the biz content.
 */
public enum Format {
    /**
     * JSON is the only format; ResponseUtils reads answers as JSON too.
     */
    JSON("JSON");

    private final String value;

    Format(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
