/*
 * Keeps one process-wide authorization token and notifies registered TokenListener objects when it
 * changes. init must run once before getInstance; calling getInstance first, or init twice, throws
 * IllegalStateException. Reads and writes of the token go through one lock, and listeners are
 * called while that lock is held.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.content.Context;

import com.rennerix.mtrade.grinfeld.roman.core.TokenListener;

import java.util.HashSet;
import java.util.Set;

// класс будет использоваться для хранения авторизационного токена и вызова всех слушателей при его изменении.
public class AuthManager {

    private final Object lock = new Object();
    private static AuthManager instance;
    /**
     * A HashSet, so adding the same listener again keeps one entry.
     */
    private final Set<TokenListener> listeners = new HashSet<>();

    private String token;

    private AuthManager(Context context) {
    }

    public static AuthManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AuthManager doesn't initialized.");
        }

        return instance;
    }

    public static void init(Context context) {
        if (instance != null) {
            throw new IllegalStateException("AuthManager already initialized.");
        }

        instance = new AuthManager(context);
    }

    private void notifyListeners(String token) {
        for (TokenListener listener : listeners) {
            listener.onTokenChanged(token);
        }
    }

    /**
     * The new listener is called at once with the current token, which is null before login; null
     * listeners are ignored.
     */
    public void addListener(TokenListener listener) {
        if (listener == null) {
            return;
        }

        listeners.add(listener);
        listener.onTokenChanged(token);
    }

    public String getToken() {
        synchronized (lock) {
            return token;
        }
    }

    public boolean isLoggedIn() {
        synchronized (lock) {
            return token != null;
        }
    }

    /**
     * Returns the value it was given.
     */
    public String setToken(String token) {
        synchronized (lock) {
            this.token = token;
            notifyListeners(token);
            return token;
        }
    }

    /**
     * Listeners get null, the same value isLoggedIn checks.
     */
    public void logout() {
        synchronized (lock) {
            this.token = null;
            notifyListeners(null);
        }
    }
}
