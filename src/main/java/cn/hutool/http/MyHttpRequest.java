package cn.hutool.http;

/**
 * The HTTP request the open-API client sends.
 */
public class MyHttpRequest extends HttpRequest {

    public MyHttpRequest(String url) {
        super(url);
    }
}
