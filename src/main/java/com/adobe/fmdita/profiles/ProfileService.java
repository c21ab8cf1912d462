/*
 * Saves a checked Profile onto its existing node. Only the edit action is accepted, and both
 * checks run before any write, so a rejected call changes nothing.
 */
package com.adobe.fmdita.profiles;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;

/**
 * Stores DITA-OT profiles in the repository.
 */
public final class ProfileService {

    private ProfileService() {
    }

    /**
     * Writes an edited profile back to its node and saves it.
     *
     * @throws IllegalArgumentException for an action other than "edit" or a profile that holds errors
     */
    public static void updateProfile(String action, Profile profile, Session session) throws RepositoryException {
        if (!"edit".equals(action)) {
            throw new IllegalArgumentException("Unsupported profile action " + action);
        }
        if (!profile.getErrors().isEmpty()) {
            throw new IllegalArgumentException("Profile not saved: " + profile.getErrors());
        }
        // The node must already exist; session.getNode throws PathNotFoundException otherwise.
        Node profileNode = session.getNode(profile.getPath());
        profileNode.setProperty("name", profile.getName());
        // getOrAddNode reuses an existing schema child, so only its catalogs property is replaced;
        // the array makes the property multi-valued, as buildFromNode expects.
        JcrUtils.getOrAddNode(profileNode, "schema", JcrConstants.NT_UNSTRUCTURED)
                .setProperty("catalogs", profile.getCatalogs().toArray(new String[0]));
        JcrUtils.getOrAddNode(profileNode, "ditaot", JcrConstants.NT_UNSTRUCTURED).setProperty("zip", profile.getZip());
        session.save();
    }
}
