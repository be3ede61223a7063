/*
 * Stand-in for the Facebook SDK 3 com.facebook.SessionLoginBehavior. The stand-in Session has no
 * login UI, so the behaviour asked makes no difference.
 */
package com.facebook;

public enum SessionLoginBehavior {
    SUPPRESS_SSO
}
