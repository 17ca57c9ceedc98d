// Stand-in for the Facebook SDK 3 Response: the answer of a stand-in Request (no network, no content).
package com.facebook;

public class Response {
    Response() {
    }
}
