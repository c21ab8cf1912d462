/*
 * Reads two JVM flags through Boolean.getBoolean, which is true only when the property's value is
 * "true", ignoring case.
 */
package com.adobe.fmdita.common;

/**
 * The kind of instance the bundle runs on, read from system properties; each is false when unset.
 */
public final class Environment {

    public static final String CLOUD = "fmdita.cloud";
    public static final String UUID = "fmdita.uuid";

    private Environment() {
    }

    public static boolean isCLOUD() {
        return Boolean.getBoolean(CLOUD);
    }

    public static boolean isUUID() {
        return Boolean.getBoolean(UUID);
    }
}
