/*
 * Holds one DITA-OT profile's name, catalogs and zip path. The dirty flag records whether a setter
 * changed them, so callers write back only the changed profiles.
 */
package com.adobe.dxml.upgrade.model;

import java.util.Collections;
import java.util.List;

public class DitaOtProfile {

    private final String name;
    private final List<String> catalogs;
    private String zipPath;
    private boolean dirty;

    public DitaOtProfile(final String name, final String zipPath, final List<String> catalogs) {
        this.name = name;
        this.catalogs = catalogs;
        this.zipPath = zipPath;
    }

    public String getZipPath() {
        return zipPath;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
        dirty = true;
    }

    public List<String> getCatalogs() {
        return Collections.unmodifiableList(catalogs);
    }

    public String getName() {
        return name;
    }

    /**
     * Edits the list given to the constructor in place. It removes the first match and appends the
     * new value, so [a, old, b] becomes [a, b, new], and it sets dirty even when no entry matched.
     */
    public void updateCatalogValue(final String existingValue, final String newValue) {
        catalogs.remove(existingValue);
        catalogs.add(newValue);
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
