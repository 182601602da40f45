package com.bd.android.shared.repos;

/**
 * Told each time the web security status is set, so the caller can keep its own copy.
 */
public interface IWebSecurityRepoUpdater {

    void updateStatus(boolean enabled);
}
