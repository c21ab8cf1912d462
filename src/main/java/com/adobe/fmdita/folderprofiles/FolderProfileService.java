/*
 * Works on folder profile nodes through static methods and keeps no state of its own.
 * getFolderProfiles lists the profiles, updateConfigForFolderProfiles copies into each one the
 * templates settings that TemplatesConfig holds statically, and addDefaultPreset seeds the global
 * profile's presets. TemplatesConfig's setters must run before the update, or the update writes
 * whatever values those fields hold.
 */
package com.adobe.fmdita.folderprofiles;

import com.adobe.fmdita.templates.TemplatesConfig;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and updates the folder profiles stored under PROFILES_ROOT. The global profile is the
 * child named "global".
 */
public final class FolderProfileService {

    private static final Logger log = LoggerFactory.getLogger(FolderProfileService.class);

    public static final String PROFILES_ROOT = "/var/dxml/folderprofiles";

    public static final String GLOBAL_PROFILE = PROFILES_ROOT + "/global";

    private FolderProfileService() {
    }

    public static List<FolderProfile> getFolderProfiles(Session session, ResourceResolver resolver) {
        List<FolderProfile> profiles = new ArrayList<>();
        // A missing root gives an empty list; every child, global included, becomes a profile.
        Resource root = resolver.getResource(PROFILES_ROOT);
        if (root != null) {
            for (Resource profile : root.getChildren()) {
                profiles.add(new FolderProfile(profile.getPath()));
            }
        }
        return profiles;
    }

    /**
     * Writes the templates location and the default PDF template IDs that TemplatesConfig keeps
     * into each profile.
     */
    public static void updateConfigForFolderProfiles(Session session, List<FolderProfile> profiles) throws RepositoryException {
        for (FolderProfile profile : profiles) {
            Node profileNode = session.getNode(profile.getPath());
            // In JCR, setting a null String value removes the property instead of writing one.
            profileNode.setProperty("templatesLocation", TemplatesConfig.getLocations());
            profileNode.setProperty("defaultPdfTemplateIds", TemplatesConfig.getDefPDFTempIDs().toArray(new String[0]));
        }
        // One save covers all profiles: if any profile node rejects these properties, the
        // exception skips this save, so this call saves none of the updates.
        session.save();
    }

    /**
     * Adds the default PDF output preset to the global profile when the profile has no preset.
     */
    public static void addDefaultPreset(Session session) throws RepositoryException {
        if (!session.nodeExists(GLOBAL_PROFILE)) {
            log.debug("No global profile at {}, no default preset added", GLOBAL_PROFILE);
            return;
        }
        Node globalProfile = session.getNode(GLOBAL_PROFILE);
        Node presets = globalProfile.hasNode("presets") ? globalProfile.getNode("presets")
                : globalProfile.addNode("presets", JcrConstants.NT_UNSTRUCTURED);
        // Any existing child counts as a preset, so after the first call no more presets are
        // added.
        if (!presets.hasNodes()) {
            Node preset = presets.addNode("pdf", JcrConstants.NT_UNSTRUCTURED);
            preset.setProperty("outputType", "pdf");
            preset.setProperty("title", "Default PDF");
            session.save();
        }
    }
}
