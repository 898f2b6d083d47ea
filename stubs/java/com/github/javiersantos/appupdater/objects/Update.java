/*
 * Only a version name, unlike the library's Update.
 */
package com.github.javiersantos.appupdater.objects;

/**
 * Stand-in for AppUpdater's Update: the result of a store check, with the latest version name.
 */
public class Update {

    private final String latestVersion;

    public Update(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }
}
