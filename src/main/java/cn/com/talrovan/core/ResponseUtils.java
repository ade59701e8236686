/*
 * Turns answer text or client-side failures into Response objects. Only a JSON object yields the
 * gateway's own fields; every other input and every failure is mapped to an ErrorCodeEnum code
 * with a null data field.
 */
package cn.com.talrovan.core;

import cn.com.talrovan.constant.ErrorCodeEnum;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

/**
 * Builds a {@link Response} from the gateway's answer text, or from a failure of the client.
 */
final class ResponseUtils {

    private ResponseUtils() {
    }

    /**
     * @param body {"code": ..., "msg": ..., "data": ...}; anything else gives DEFAULT_ERROR
     */
    static Response parse(String body) {
        // Text that is not a JSON object, such as an array or an HTML error page, becomes
        // DEFAULT_ERROR without an attempt to parse it.
        if (!JSONUtil.isTypeJSONObject(body)) {
            return errorResponse(ErrorCodeEnum.DEFAULT_ERROR);
        }
        try {
            JSONObject json = JSONUtil.parseObj(body);
            // Missing fields come back as null. A nested "data" object is returned as its JSON
            // text.
            return new Response(json.getStr("code"), json.getStr("msg"), json.getStr("data"));
        } catch (RuntimeException e) {
            return errorResponse(ErrorCodeEnum.DEFAULT_ERROR);
        }
    }

    static Response errorResponse(ErrorCodeEnum error) {
        return new Response(error.getValue(), error.getMsg(), null);
    }

    static Response parseIORuntimeException(IORuntimeException e) {
        return errorResponse(ErrorCodeEnum.IO_ERROR, e);
    }

    static Response HttpException(cn.hutool.http.HttpException e) {
        return errorResponse(ErrorCodeEnum.HTTP_ERROR, e);
    }

    static Response DefaultException(Exception e) {
        return errorResponse(ErrorCodeEnum.DEFAULT_ERROR, e);
    }

    private static Response errorResponse(ErrorCodeEnum error, Exception e) {
        // The message joins the code's message with the exception's message, e.g. "network error:
        // Connection refused". A null exception message appears as "null".
        return new Response(error.getValue(), error.getMsg() + ": " + e.getMessage(), null);
    }
}
