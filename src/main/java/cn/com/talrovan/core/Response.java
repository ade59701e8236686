/*
 * Holds one answer's code, message and data, all fixed by the package-private constructor,
 * together with mutable HTTP status and headers. The setters return this so ResponseUtils' callers
 * can chain them.
 */
package cn.com.talrovan.core;

import cn.com.talrovan.constant.ErrorCodeEnum;

import java.util.List;
import java.util.Map;

/**
 * The gateway's answer, {"code": ..., "msg": ..., "data": ...}, or an error of the client.
 */
public class Response {

    private final String code;

    private final String msg;

    private final String data;

    /**
     * Stays 0 until setHttpStatus is called, e.g. on an answer built from a client-side error.
     */
    private int httpStatus;

    private Map<String, List<String>> header;

    Response(String code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * True only when the code is the text "0". A null code, as from a missing "code" field, gives
     * false.
     */
    public boolean isSuccess() {
        return ErrorCodeEnum.SUCCESS.getValue().equals(code);
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * @return the JSON text of the answer's data
     */
    public String getData() {
        return data;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public Response setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
        return this;
    }

    public Map<String, List<String>> getHeader() {
        return header;
    }

    public Response setHeader(Map<String, List<String>> header) {
        this.header = header;
        return this;
    }
}
