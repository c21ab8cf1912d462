/*
 * Runs post-deployment setup as a Sling job consumer for the setup topic. process opens a resolver
 * as the fmdita-serviceuser and shares its session with every step. It first upgrades references,
 * then checks whether the folder at the job's templatePath is stamped with the current package
 * version. If it is not, process initialises the templates, copies PDF and Konnect resources,
 * refreshes folder profiles and finally writes the stamp. Translation rules, the default preset
 * and the translation map are updated on every run, and any exception marks the job failed.
 */
package com.adobe.dxml.deployment.setup;

import com.adobe.aem.guides.service.KonnectResInstallService;
import com.adobe.dxml.status.service.DxmlPackageDetailsService;
import com.adobe.dxml.upgrade.service.PDFResInstallService;
import com.adobe.dxml.upgrade.service.UpgradeService;
import com.adobe.fmdita.TranslationRules;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.config.ConfigManager;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.adobe.fmdita.translationservices.TranslationMapUpgradeScript;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
	    immediate = true,
	    service = JobConsumer.class,
	    property = {JobConsumer.PROPERTY_TOPICS + "=" + "com/adobe/dxml/setup_2022_11"}
	)
public class DeploymentSetupConsumer implements JobConsumer {

	private static final Logger log = LoggerFactory.getLogger(DeploymentSetupConsumer.class);

	@Reference
    ConfigManagerUtil configManagerUtil;
	
	@Reference
    private ResourceResolverFactory resolverFactory;
	
	@Reference
	private TemplatesConfig templatesConfig;
	
	@Reference
	private DxmlPackageDetailsService packageDetailsService;
	
	@Reference
	private UpgradeService upgradeService;
	
	@Reference
	private TranslationMapUpgradeScript translationMapUpgradeScript;
	
	@Reference
	private PDFResInstallService pdfResInstallService;
	
	@Reference
	private KonnectResInstallService konnectInitializer;
	
	@Override
	public JobResult process(Job job) {
		log.info("Starting dita template setup post deployment or property change");
		// Try-with-resources closes the resolver on both success and exception, so no step may
		// keep the session after process returns.
		try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			ResourceResolver resolver = loggedInResolver.getResolver();
    		Session session = resolver.adaptTo(Session.class);

    		// Runs before the template check on every job. A DxmlUpgradeException from it falls
    		// into the catch below and skips all later steps.
    		upgradeService.upgradeReferences(session);

            String template_path = job.getProperty("templatePath",String.class);
    		// The block runs only when the stamp is missing or stale. A job whose folder already
    		// carries the current version skips straight to the translation steps.
    		if(!isTemplateInitialised(template_path,session)) {
    			log.debug("Templates are not yet initialised for this package and osgi property combination");
    			updateTemplateConfig(template_path, resolver);

                pdfResInstallService.copyTemplateResources(session,template_path);
                konnectInitializer.setupDefaultTemplates(session, template_path);
        		TemplatesConfig.setDefPDFTempIDs(TemplatesConfig.getDefaultPDFTemplateIdsForGlobalProfile("/content/dam/dita-templates/pdf/", session));
        		List<FolderProfile> profiles = FolderProfileService.getFolderProfiles(session, resolver);
        		FolderProfileService.updateConfigForFolderProfiles(session, profiles);

    			// Stamping comes last so that if any earlier step throws, no stamp is written and
    			// the next run repeats the whole initialisation.
    			updateTemplateMetadata(template_path,session);
    		}
    		
    		// These three steps run whether or not templates were initialised, so they must
    		// tolerate being repeated on each deployment.
    		setTranslationRules(session);
    		FolderProfileService.addDefaultPreset(session);
    		translationMapUpgradeScript.upgradeTranslationMap(session);

    		if(Environment.isUUID()) {
        		createCrossMapSettingsFolder(session);
    		}
    		log.info("Completed the post deployment setup script");
		} catch (Exception e) {
			log.error("Error in post deployment setup script", e);
			// Returning FAILED instead of OK reports the run as failed to the job manager, which
			// handles it according to its queue settings.
			return JobResult.FAILED;
		}
		return JobResult.OK;
	}

	// The environment check is repeated here because this method is public and may be called
	// outside process. The folder is created only when /var/dxml exists and crossmapsettings does
	// not; otherwise it only logs at debug.
	public void createCrossMapSettingsFolder(Session session) throws RepositoryException {
		if(Environment.isUUID()) {
			if(session.nodeExists("/var/dxml") && !session.nodeExists("/var/dxml/crossmapsettings")) {
		   		Node configPathNode = session.getNode("/var/dxml");
		   		configPathNode.addNode("crossmapsettings",JcrConstants.NT_FOLDER);
		   		session.save();
			} else {
				log.debug("Error in creating cross map settings folder or it is already present");
			}
		}
	}

	// A missing component.translation value defaults to true, while a stored "false" turns
	// component translation off.
	void setTranslationRules(Session session) {
		log.info("Deployment consumer : Setting translation rules");
		boolean component_translation= PropertiesUtil.toBoolean(configManagerUtil.getConfig("component.translation"),true);		
		TranslationRules.setTranslationRules(session, component_translation);
	}

	// For the topic-templates path, existing templates are moved there from dita-templates and the
	// configured path is updated. This branch requires the bound ConfigManagerUtil to be a
	// ConfigManager, otherwise the cast throws and the job fails. Any other path gets a fresh
	// templates folder.
	void updateTemplateConfig(String template_path, ResourceResolver resolver) {
		if("/content/dam/topic-templates".equals(template_path)) {
			templatesConfig.moveOlderTemplates("/content/dam/dita-templates", "/content/dam/topic-templates", resolver);
			ConfigManager configManager = (ConfigManager) configManagerUtil;
			configManager.updateTemplatePath();
		} else {
			templatesConfig.initializeTemplatesFolder(template_path, resolver);
		}
	}

	// Writes the package version as dxmlVersion on the folder's jcr:content, creating that node as
	// nt:unstructured if needed. Nothing is written when the package properties are empty or lack
	// a version, so isTemplateInitialised keeps returning false on later runs.
	void updateTemplateMetadata(String template_path, Session session) throws RepositoryException, IOException{
		Node templateFolderNode = session.getNode(template_path);
		Node jcrNode=null;
		Properties packageProperties = packageDetailsService.getDxmlPackageProperties(session);
		if(!packageProperties.isEmpty() && !StringUtils.isEmpty(packageProperties.getProperty("version"))) {
			if(templateFolderNode.hasNode(JcrConstants.JCR_CONTENT)) {
				jcrNode = templateFolderNode.getNode(JcrConstants.JCR_CONTENT);
			} else {
				jcrNode = templateFolderNode.addNode(JcrConstants.JCR_CONTENT,JcrConstants.NT_UNSTRUCTURED); 
			}
			
			log.debug("Setting package version for which these templates were initialised");
			jcrNode.setProperty("dxmlVersion",packageProperties.getProperty("version"));
			session.save();
		}
	}

	// Returns true only if package properties exist, the folder exists, it has jcr:content with
	// dxmlVersion, and that value equals the package version. Each failed check returns false,
	// which triggers initialisation.
	boolean isTemplateInitialised(String template_path,Session session) throws RepositoryException, IOException {
		Properties packageProperties = packageDetailsService.getDxmlPackageProperties(session);
    	if(packageProperties.isEmpty()) {
    		log.debug("No package details found, will initialise the templates");
    		return false;
    	}

		if(!session.nodeExists(template_path)) {
			log.debug("No template found at {}, will initialise the templates",template_path);
			return false;
		}

    	Node templateFolderNode = session.getNode(template_path);
    	if(!templateFolderNode.hasNode(JcrConstants.JCR_CONTENT)) {
    		log.debug("No jcr node found inside {} folder, will initialise the templates",template_path);
    		return false;
    	}

    	Node jcrNode = templateFolderNode.getNode(JcrConstants.JCR_CONTENT);
    	if(!jcrNode.hasProperty("dxmlVersion")) {
    		log.debug("Template folder found but for unspecified version, will initialise the templates");
    		return false;
    	}
    	
    	String dxmlVersion = jcrNode.getProperty("dxmlVersion").getString();
    	String packageVersion = packageProperties.getProperty("version");
    	// The comparison is an exact string match. If the package properties lack a version,
    	// packageVersion is null and equals returns false, so the templates are initialised again.
    	if(!dxmlVersion.equals(packageVersion)) {
    		log.debug("Template folder found but for older version, will initialise the templates");
    		return false;
    	}
    	log.debug("Template folder found for same version and path, will not initialise again");
		return true;
	}

}
