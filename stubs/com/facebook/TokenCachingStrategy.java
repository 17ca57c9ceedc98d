// Stand-in for the Facebook SDK 3 TokenCachingStrategy: only a parameter type of Session.restoreSession.
package com.facebook;

/**
 * Empty here; the SDK's class declares load, save and clear for the token.
 */
public abstract class TokenCachingStrategy {
}
