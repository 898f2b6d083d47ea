package com.github.javiersantos.appupdater.enums;

/**
 * Stand-in for AppUpdater's AppUpdaterError, the type of UpdateListener.onFailed's argument. The
 * stand-in check never fails, and the app reads no value, so it has none.
 */
public enum AppUpdaterError {
}
