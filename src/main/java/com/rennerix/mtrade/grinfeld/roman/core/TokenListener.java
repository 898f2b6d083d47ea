/*
 * Callback for each change of the authorization token, logout included.
 */
package com.rennerix.mtrade.grinfeld.roman.core;

/**
 * Told by AuthManager when the authorization token changes (null after logout).
 */
public interface TokenListener {

    void onTokenChanged(String token);
}
