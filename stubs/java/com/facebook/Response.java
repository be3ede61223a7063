/*
 * Stand-in for the Facebook SDK 3 com.facebook.Response: handed to a request's callback beside its
 * answer; the app reads nothing from it.
 */
package com.facebook;

public class Response {

    Response() {
    }
}
