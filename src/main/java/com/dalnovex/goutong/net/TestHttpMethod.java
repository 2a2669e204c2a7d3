package com.dalnovex.goutong.net;

/**
 * Subclass whose empty postMethod discards the parsed head and body.
 */
public class TestHttpMethod extends HttpAnskMethod {

    @Override
    void postMethod(String head, String body) {
    }
}
