package com.adobe.fmdita.service;

/**
 * Read access to the settings of the Publish Configuration Manager.
 */
public interface ConfigManagerUtil {

    /**
     * @param key the setting's name
     * @return its value, or null when it is not set
     */
    Object getConfig(String key);
}
