/*
 * Gathers a profile's values and the problems found while reading them into one object.
 * buildFromNode fills both, and ProfileService refuses to save a profile whose error list is not
 * empty. Errors keep adding up across calls until clearErrors empties them.
 */
package com.adobe.fmdita.profiles;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

/**
 * A DITA-OT profile: its name, catalogs and DITA-OT zip, read from the profile's node, and the
 * errors found while reading it.
 */
public class Profile {

    private String path;
    private String name;
    private final List<String> catalogs = new ArrayList<>();
    private String zip;
    private final List<String> errors = new ArrayList<>();

    /**
     * Reads the name property, schema/catalogs and ditaot/zip; each one missing is recorded as an
     * error.
     */
    public void buildFromNode(Node profileNode) throws RepositoryException {
        // Set first so that every error message can name the profile.
        path = profileNode.getPath();
        if (profileNode.hasProperty("name")) {
            name = profileNode.getProperty("name").getString();
        } else {
            errors.add("Profile " + path + " has no name");
        }
        // A relative path to the catalogs property of the child node schema; getValues requires
        // that property to be multi-valued.
        if (profileNode.hasProperty("schema/catalogs")) {
            for (Value catalog : profileNode.getProperty("schema/catalogs").getValues()) {
                catalogs.add(catalog.getString());
            }
        } else {
            errors.add("Profile " + path + " has no schema/catalogs");
        }
        // A missing value leaves its field null and is reported only through errors, never thrown.
        if (profileNode.hasProperty("ditaot/zip")) {
            zip = profileNode.getProperty("ditaot/zip").getString();
        } else {
            errors.add("Profile " + path + " has no ditaot/zip");
        }
    }

    public void clearErrors() {
        errors.clear();
    }

    public List<String> getErrors() {
        return errors;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public List<String> getCatalogs() {
        return catalogs;
    }

    public String getZip() {
        return zip;
    }
}
