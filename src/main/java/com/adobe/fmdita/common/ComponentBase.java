/*
 * Stores settings by key; getValues returns nothing until init has supplied a whitelist, because
 * the list starts empty.
 */
package com.adobe.fmdita.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a component's settings. Every setting is readable through getConfig, while getValues
 * hands out only the whitelisted ones.
 */
public class ComponentBase {

    private final Map<String, Object> values = new HashMap<>();
    private final List<String> whiteList = new ArrayList<>();

    /**
     * Replaces the previous whitelist rather than adding to it.
     */
    public void init(List<String> whiteList) {
        this.whiteList.clear();
        this.whiteList.addAll(whiteList);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public Object getConfig(String key) {
        return values.get(key);
    }

    public Map<String, Object> getValues() {
        // Builds a new map on each call; a whitelisted key that was never set maps to null instead
        // of being left out.
        Map<String, Object> whiteListed = new HashMap<>();
        for (String key : whiteList) {
            whiteListed.put(key, values.get(key));
        }
        return whiteListed;
    }
}
