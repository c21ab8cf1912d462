/*
 * Turns the older map form into child entry nodes in one pass, removes the old property and saves
 * both changes together. The removed property is what marks a map as older, so a second run finds
 * nothing to do.
 */
package com.adobe.fmdita.translationservices;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades the translation map at MAP_PATH. In its older form the map is one multi-valued property
 * "mappings" of "source=translation" entries; in the current form each entry is a child node with
 * "source" and "translation" properties.
 */
@Component
@Service(TranslationMapUpgradeScript.class)
@Properties({
    @Property(name  = "service.description", value = "Translation map upgrade service"),
    @Property(name  = "process.label", value = "Translation map upgrade")
})
public class TranslationMapUpgradeScript {
    private static final Logger log = LoggerFactory.getLogger(TranslationMapUpgradeScript.class);

    public static final String MAP_PATH = "/var/dxml/translationmap";

    private static final String OLDER_MAPPINGS = "mappings";

    public void upgradeTranslationMap(Session session) throws RepositoryException {
        if (!session.nodeExists(MAP_PATH) || !session.getNode(MAP_PATH).hasProperty(OLDER_MAPPINGS)) {
            log.debug("No translation map in the older form at {}", MAP_PATH);
            return;
        }
        Node map = session.getNode(MAP_PATH);
        // Names the entries entry0, entry1 and so on, in value order; after the loop it equals the
        // number of entries converted.
        int index = 0;
        for (Value mapping : map.getProperty(OLDER_MAPPINGS).getValues()) {
            Node entry = map.addNode("entry" + index++, JcrConstants.NT_UNSTRUCTURED);
            // Splits at the first '=': "/a.dita=/b.dita" gives source /a.dita and translation
            // /b.dita, and "a=b=c" gives a and b=c. A value without '=' becomes the whole source
            // with an empty translation.
            entry.setProperty("source", StringUtils.substringBefore(mapping.getString(), "="));
            entry.setProperty("translation", StringUtils.substringAfter(mapping.getString(), "="));
        }
        map.getProperty(OLDER_MAPPINGS).remove();
        session.save();
        log.info("Translation map at {} upgraded, {} entries", MAP_PATH, index);
    }
}
