package com.bd.android.shared.config;

/**
 * Customer configuration that an SDK caller may hand in.
 */
public interface IConfigSource {
}
