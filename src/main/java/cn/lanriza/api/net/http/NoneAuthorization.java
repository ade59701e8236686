/*
 * Authorization that leaves requests untouched and reports every request as verified.
 */
package cn.lanriza.api.net.http;

/**
 * None authorization.
 */
public class NoneAuthorization implements Authorization {

    @Override
    public void sign(HttpRequest request) {

    }

    @Override
    public boolean verify(HttpRequest request) {
        return true;
    }

}
