/*
 * Joins path strings; base "/" and child "/konnect" lose every slash but one and give "/konnect".
 */
package com.adobe.fmdita.common;

public final class NodeUrlUtil {

    private NodeUrlUtil() {
    }

    /**
     * Joins a repository path and a child path with exactly one slash between them.
     */
    public static String appendPath(String base, String child) {
        return base.replaceAll("/+$", "") + "/" + child.replaceAll("^/+", "");
    }
}
