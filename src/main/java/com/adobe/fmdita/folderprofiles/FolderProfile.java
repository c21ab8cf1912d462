/*
 * Holds one folder profile's repository path, fixed at construction.
 */
package com.adobe.fmdita.folderprofiles;

/**
 * A folder profile stored in the repository.
 */
public class FolderProfile {

    private final String path;

    public FolderProfile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
