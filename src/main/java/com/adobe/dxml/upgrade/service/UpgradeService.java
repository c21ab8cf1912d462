/*
 * Performs repository upgrades in the cloud environment only. It rewrites DITA-OT profile paths
 * through ProfileReferenceService, then moves each child of /content/dxml/ to the same name under
 * /var/dxml/. Outside the cloud environment, upgradeReferences does nothing.
 */
package com.adobe.dxml.upgrade.service;

import com.adobe.dxml.upgrade.exception.DxmlUpgradeException;
import com.adobe.fmdita.common.Environment;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(UpgradeService.class)
@Properties({
    @Property(name  = "service.description", value = "2021.8 to 2022.1 upgrade service"),
    @Property(name  = "process.label", value = "2021.8 to 2022.1 upgrade")
})
public class UpgradeService {

	private static final Logger log = LoggerFactory.getLogger(UpgradeService.class);

	@Reference
	private transient ProfileReferenceService profileReferenceService;
	
	public void upgradeReferences(Session session) throws DxmlUpgradeException {
		if(Environment.isCLOUD()) {
			String sourcePath = "/content/dxml/";
			log.info("Upgrading profile references");
			// The returned names are ignored. A DxmlUpgradeException here propagates to the
			// caller, unlike move failures.
			profileReferenceService.updateOldProfileReferences(session);
			try {
				if (session.nodeExists(sourcePath)) {
					log.info("Move bulk publish collection");
					final Workspace workspace = session.getWorkspace();
					// Child names are all collected before any move, so the loop never iterates a
					// node whose children it is moving.
					final List<String> sourceChildren = getChildNodes(session, sourcePath);
					for (String child : sourceChildren) {
						moveBulkPublishPathForNode(workspace, child);
					}
				}
			} catch (RepositoryException e) {
				// An error while listing children is logged and not rethrown, so the caller
				// continues.
				log.info("Error in moving node {}. ", e);
			}
		}
	}

	// Workspace.move writes directly without session.save. A child already present at the target
	// stays in place, and each failure is logged on its own so the remaining children still move.
	private void moveBulkPublishPathForNode(final Workspace workspace, final String child) {
		try {
			workspace.move("/content/dxml/" + child, "/var/dxml/" + child);
		} catch (ItemExistsException e) {
			log.info("Node {} already present at target location. Please compare the node manually", child, e);
		} catch (RepositoryException e) {
			log.info("Error in moving node {}. Please check or contact support", child, e);
		}
	}

	// Returns child names in iteration order. Throws if the path is missing, which is why the
	// caller checks nodeExists first.
	List<String> getChildNodes(Session session, String path) throws RepositoryException {
    	List<String> children = new ArrayList<>();
    	Node parentNode = session.getNode(path);
		for (final NodeIterator nodes = parentNode.getNodes(); nodes.hasNext();) {
    		children.add(nodes.nextNode().getName());
    	}
    	return children;
    }

    protected void bindProfileReferenceService(ProfileReferenceService profileReferenceService) {
        this.profileReferenceService = profileReferenceService;
    }

    // Clears the field only if the departing service is the one held, so a replacement bound
    // earlier is kept.
    protected void unbindProfileReferenceService(ProfileReferenceService service) {
        if(profileReferenceService == service) {
            profileReferenceService = null;
        }
    }
}
