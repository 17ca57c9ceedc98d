// Stand-in for the Facebook SDK 3 SessionLoginBehavior: how the login screen is shown (the stand-in shows none).
package com.facebook;

/**
 * Only SUPPRESS_SSO here; the SDK also has SSO_WITH_FALLBACK and SSO_ONLY.
 */
public enum SessionLoginBehavior {
    SUPPRESS_SSO
}
