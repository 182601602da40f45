package com.bd.android.shared.config;

/**
 * Told when the configuration of an {@link IConfigSource} changed.
 */
public interface IConfigListener {

    void update();
}
