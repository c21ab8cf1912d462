package com.adobe.dxml.upgrade.service;

import com.adobe.fmdita.common.NodeUrlUtil;

import javax.jcr.ItemExistsException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(PDFResInstallService.class)
@Properties({
    @Property(name  = "service.description", value = "PDF Resources Install service"),
    @Property(name  = "process.label", value = "PDF Resources Install")
    })
public class PDFResInstallService {
    private static final Logger log = LoggerFactory.getLogger(PDFResInstallService.class);
	
    // Returns true only when the copy ran. The result is false when the source is absent or the
    // target exists; any other failed copy is thrown, so the setup job fails and runs again.
    public boolean copyTemplateResources(Session session, String targetPath) throws RepositoryException {
    	boolean copyResult = false;
    	log.info("Copying pdf template resources and settings");
    	String resourcesTargetPath = NodeUrlUtil.appendPath(targetPath, "pdf");
    	
        try {
        	// Copy the pdf resources only when the source exists
			if (session.nodeExists("/libs/fmdita/pdf/")) {
				log.info("Copying pdf resources start");
				Workspace workspace = session.getWorkspace();
				// A workspace copy is written directly without session.save, and it does not
				// overwrite an existing target.
				workspace.copy("/libs/fmdita/pdf/", resourcesTargetPath);
				log.info("Copying pdf resources end");
		        copyResult = true;
			}
        } catch (ItemExistsException e) {
			log.info("Node already present at target location. Please compare the node manually", e);
		} catch (RepositoryException e) {
			log.info("Error in copying node. Please check or contact support", e);
			throw e;
		}
        return copyResult;
    }
}
