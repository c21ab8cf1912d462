/*
 * Holds the templates location and the default PDF template IDs in static volatile fields. Values
 * set through this class are therefore seen by every reader in the JVM, FolderProfileService
 * included, whatever the instance. The instance methods prepare the repository:
 * initializeTemplatesFolder creates the folder, and moveOlderTemplates moves templates into it
 * from an earlier folder. Folders are created as sling:Folder and saved at once, while all moves
 * are saved together at the end.
 */
package com.adobe.fmdita.templates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the templates settings (location and default PDF template IDs) and sets up the templates
 * folder in the repository.
 */
@Component
@Service(TemplatesConfig.class)
@Properties({
    @Property(name  = "service.description", value = "Templates configuration service"),
    @Property(name  = "process.label", value = "Templates configuration")
})
public class TemplatesConfig {

    private static final Logger log = LoggerFactory.getLogger(TemplatesConfig.class);

    private static final String FOLDER_TYPE = "sling:Folder";

    // Null until setLocations is first called.
    private static volatile String locations;

    // Starts as an empty list, so readers never get null before the first set.
    private static volatile List<String> defPDFTempIDs = Collections.emptyList();

    public static void setLocations(String templateLocations) {
        locations = templateLocations;
    }

    public static String getLocations() {
        return locations;
    }

    public static void setDefPDFTempIDs(List<String> ids) {
        defPDFTempIDs = ids;
    }

    public static List<String> getDefPDFTempIDs() {
        return defPDFTempIDs;
    }

    /**
     * @return the names of the PDF templates under pdfPath, empty when the path is absent
     */
    public static List<String> getDefaultPDFTemplateIdsForGlobalProfile(String pdfPath, Session session) throws RepositoryException {
        // Each child other than jcr:content is one template ID, in iteration order; children
        // basic, corporate and jcr:content give [basic, corporate].
        List<String> ids = new ArrayList<>();
        if (session.nodeExists(pdfPath)) {
            for (NodeIterator templates = session.getNode(pdfPath).getNodes(); templates.hasNext();) {
                String name = templates.nextNode().getName();
                if (!JcrConstants.JCR_CONTENT.equals(name)) {
                    ids.add(name);
                }
            }
        }
        return ids;
    }

    /**
     * Creates the templates folder, and its missing parents, when it is absent.
     */
    public void initializeTemplatesFolder(String templatePath, ResourceResolver resolver) {
        try {
            // Saved at once through the autoSave flag in getOrCreateFolder; an existing folder is
            // left as it is.
            getOrCreateFolder(templatePath, resolver.adaptTo(Session.class));
        } catch (RepositoryException e) {
            throw new IllegalStateException("Cannot create the templates folder " + templatePath, e);
        }
    }

    /**
     * Moves every template of the older folder into the target folder. A name already present at
     * the target, and the older folder's jcr:content, stay where they are.
     */
    public void moveOlderTemplates(String targetPath, String olderPath, ResourceResolver resolver) {
        Session session = resolver.adaptTo(Session.class);
        try {
            // The target is created and saved even when there is nothing to move.
            Node target = getOrCreateFolder(targetPath, session);
            if (!session.nodeExists(olderPath)) {
                return;
            }
            // The children are collected first so that the moves below do not change the node list
            // while it is being iterated.
            List<Node> templates = new ArrayList<>();
            for (NodeIterator children = session.getNode(olderPath).getNodes(); children.hasNext();) {
                templates.add(children.nextNode());
            }
            for (Node template : templates) {
                String name = template.getName();
                // The older folder's jcr:content is skipped, so the target keeps its own.
                if (JcrConstants.JCR_CONTENT.equals(name)) {
                    continue;
                }
                // On a name conflict the target's copy wins and the older one stays in place, so
                // the older folder can end up not empty: older concept and task, with task already
                // at the target, moves only concept.
                if (target.hasNode(name)) {
                    log.info("Template {} is not moved, please compare it with {} manually", template.getPath(), targetPath);
                } else {
                    session.move(template.getPath(), target.getPath() + "/" + name);
                }
            }
            // One save covers every move; any failure is rethrown wrapped in an
            // IllegalStateException.
            session.save();
        } catch (RepositoryException e) {
            throw new IllegalStateException("Cannot move the templates from " + olderPath + " to " + targetPath, e);
        }
    }

    private static Node getOrCreateFolder(String path, Session session) throws RepositoryException {
        // Missing parents and the leaf are all sling:Folder, and true saves the session once nodes
        // have been created.
        return JcrUtils.getOrCreateByPath(path, FOLDER_TYPE, FOLDER_TYPE, session, true);
    }
}
