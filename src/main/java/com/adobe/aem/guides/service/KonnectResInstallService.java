/*
 * Copies the shipped external data source templates under a templates folder in one workspace
 * copy, and only on the first run. Before copying it checks that the source exists and that the
 * target does not. The service holds no state; the caller passes the session and the templates
 * folder.
 */
package com.adobe.aem.guides.service;

import com.adobe.fmdita.common.NodeUrlUtil;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(KonnectResInstallService.class)
@Properties({
    @Property(name  = "service.description", value = "External data source templates install service"),
    @Property(name  = "process.label", value = "External data source templates install")
})
public class KonnectResInstallService {
    private static final Logger log = LoggerFactory.getLogger(KonnectResInstallService.class);

    public static final String TEMPLATES_SOURCE = "/libs/fmdita/konnect/templates";

    /**
     * Copies the shipped external data source templates into templatePath/konnect. Nothing is
     * copied when the source is absent or the target exists.
     */
    public void setupDefaultTemplates(Session session, String templatePath) throws RepositoryException {
        // A trailing slash on templatePath is dropped, so "/content/dam/dita-templates/" gives
        // "/content/dam/dita-templates/konnect".
        String target = NodeUrlUtil.appendPath(templatePath, "konnect");
        if (session.nodeExists(TEMPLATES_SOURCE) && !session.nodeExists(target)) {
            log.info("Copying external data source templates to {}", target);
            // Workspace.copy writes straight to the persisted workspace, so no session.save
            // follows, and the target's parent must already exist.
            session.getWorkspace().copy(TEMPLATES_SOURCE, target);
        }
    }
}
