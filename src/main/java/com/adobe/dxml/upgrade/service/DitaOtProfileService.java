/*
 * Maps a profile node to a DitaOtProfile and writes it back. getDitaOtProfile reads the name
 * property, the catalogs of the schema child and the zip of the ditaot child. updateDitaOtNode
 * saves those catalog and zip values, then rebuilds a Profile from the node and passes it to
 * ProfileService as an edit.
 */
package com.adobe.dxml.upgrade.service;

import com.adobe.dxml.upgrade.model.DitaOtProfile;
import com.adobe.fmdita.profiles.Profile;
import com.adobe.fmdita.profiles.ProfileService;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(DitaOtProfileService.class)
@Properties({
  @Property(name  = "service.description", value = "Dxml dita profile service"),
  @Property(name  = "process.label", value = "Dxml manage dita profiles")
})
public class DitaOtProfileService {

    private static final Logger log = LoggerFactory.getLogger(DitaOtProfileService.class);

    // Throws if name, schema, catalogs, ditaot or zip is missing. getValues also throws when
    // catalogs is single-valued.
    public DitaOtProfile getDitaOtProfile(final Node profileNode) throws RepositoryException {
        final String name = profileNode.getProperty("name").getString();
        final Node schemaNode = profileNode.getNode("schema");
        final Value[] catalogs = schemaNode.getProperty("catalogs").getValues();
        // A mutable list is needed because DitaOtProfile.updateCatalogValue changes it in place.
        final List<String> catalogStrings = new ArrayList<>();
        for (Value catalog : catalogs) {
            catalogStrings.add(catalog.getString());
        }
        final Node ditaOtNode = profileNode.getNode("ditaot");
        final String zipPath = ditaOtNode.getProperty("zip").getString();
        return new DitaOtProfile(name, zipPath, catalogStrings);
    }

    public void updateDitaOtNode(final DitaOtProfile ditaOtProfile, final Node profileNode, final Session session) throws RepositoryException {
        final Node schemaNode = profileNode.getNode("schema");
        schemaNode.setProperty("catalogs", ditaOtProfile.getCatalogs().toArray(new String[]{}));
        final Node ditaOtNode = profileNode.getNode("ditaot");
        ditaOtNode.setProperty("zip", ditaOtProfile.getZipPath());
        // The save happens before the profile refresh, so the new catalogs and zip persist even if
        // the refresh fails.
        session.save();

        try {
            final Profile profile = new Profile();
            profile.buildFromNode(profileNode);
            profile.clearErrors();
            ProfileService.updateProfile("edit", profile, session);
        } catch(final Exception e) {
            log.info("Error in updating profile {}. ", e);
        }
    }
}
