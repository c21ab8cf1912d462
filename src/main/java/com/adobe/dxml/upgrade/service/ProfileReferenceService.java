/*
 * Rewrites profile paths that start with /apps/dxml/ to start with /libs/fmdita/ for each child of
 * /var/dxml/profiles. Each child is read into a DitaOtProfile and changed in memory. Only profiles
 * whose dirty flag was set are saved through DitaOtProfileService, and their names are returned.
 */
package com.adobe.dxml.upgrade.service;

import com.adobe.dxml.upgrade.exception.DxmlUpgradeException;
import com.adobe.dxml.upgrade.model.DitaOtProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ProfileReferenceService.class)
@Properties({
  @Property(name  = "service.description", value = "Dxml upgrade profile service"),
  @Property(name  = "process.label", value = "Dxml upgrade profiles")
})
public class ProfileReferenceService {

	private static final Logger log = LoggerFactory.getLogger(ProfileReferenceService.class);

	@Reference
    private DitaOtProfileService ditaOtProfileService;

    /**
     * Updates the old profile references in DITA-OT profiles with the new library paths.
     * @param session the JCR session
     * @return names of the updated profiles.
     * @throws DxmlUpgradeException if the profiles cannot be read or updated
     */
    public List<String> updateOldProfileReferences(final Session session) throws DxmlUpgradeException {
        // A set keeps each name once, so two changed profiles sharing a name appear once in the
        // result.
        final Set<String> profileNames = new HashSet<>();
        try {
        	// A missing profiles folder yields an empty list instead of an error.
        	if(!session.nodeExists("/var/dxml/profiles")) {
        		log.info("No profile found at {}. Skipping any profile updates","/var/dxml/profiles");
        		return new ArrayList<>(profileNames);
        	}

        	final Node profileParentNode = session.getNode("/var/dxml/profiles");

        	for (final NodeIterator profilesNodes = profileParentNode.getNodes(); profilesNodes.hasNext();) {
                final Node profileNode = profilesNodes.nextNode();
                final DitaOtProfile ditaOtProfile = ditaOtProfileService.getDitaOtProfile(profileNode);
                updateCatalogsWithNewPath(ditaOtProfile);
                // The pattern contains no regex metacharacters, so only the leading prefix is
                // replaced: /apps/dxml/ot/x.zip becomes /libs/fmdita/ot/x.zip.
                if (ditaOtProfile.getZipPath().startsWith("/apps/dxml/")) {
                    ditaOtProfile.setZipPath(ditaOtProfile.getZipPath().replaceFirst("/apps/dxml/", "/libs/fmdita/"));
                }

                if (ditaOtProfile.isDirty()) {
                    ditaOtProfileService.updateDitaOtNode(ditaOtProfile, profileNode, session);
                    profileNames.add(ditaOtProfile.getName());
                }
            }
        } catch (RepositoryException e) {
            // A failure stops the loop, but profiles written before it stay saved because each
            // write saves the session.
            throw new DxmlUpgradeException("Error in updating DITA-OT profiles", e);
        }
        return new ArrayList<>(profileNames);
    }

    private void updateCatalogsWithNewPath(DitaOtProfile ditaOtProfile) {
        // getCatalogs returns a read-only view of the live list that updateCatalogValue edits.
        // Iterating a copy avoids changing the list being iterated.
        final List<String> catalogsCopy = new ArrayList<>(ditaOtProfile.getCatalogs());
        for (final String catalog : catalogsCopy) {
            if (catalog.startsWith("/apps/dxml/")) {
                final String newCatalog = catalog.replaceFirst("/apps/dxml/", "/libs/fmdita/");
                ditaOtProfile.updateCatalogValue(catalog, newCatalog);
            }
        }
    }

    protected void bindDitaOtProfileService(DitaOtProfileService ditaOtProfileService) {
        this.ditaOtProfileService = ditaOtProfileService;
    }

    // Clears the field only if the departing service is the one held, so a replacement bound
    // earlier is kept.
    protected void unbindDitaOtProfileService(DitaOtProfileService service) {
        if(ditaOtProfileService == service) {
            ditaOtProfileService = null;
        }
    }
}
