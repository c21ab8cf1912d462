/*
 * Exposes publishing and authoring settings as an OSGi component whose configurable properties are
 * declared on the string key constants below. When the component runtime activates it, activate
 * copies each key from the supplied property map into one ComponentBase instance. getConfig and
 * getValues then read back from that same instance. Activation also registers a MIME mapping,
 * hands the templates location to TemplatesConfig, queues a Sling job carrying that location and
 * checks the purge time, in that order. updateConfig writes single keys back through
 * ConfigurationAdmin under CONFIG_MANAGER_PID, which is how the purge time and the template path
 * are reset to their defaults.
 */
package com.adobe.fmdita.config;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ComponentBase;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.templates.TemplatesConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyUnbounded;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.mime.MimeTypeService;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * See {@link ConfigManagerUtil}
 */

@Component(metatype = true, immediate = true)
@Service
@Properties({@Property(name = "service.description", value = "Publish Configuration Manager"), @Property(name = "service.vendor", value = "Adobe"), @Property(name = "process.label", value = "Publish Configuration Manager")})
@SuppressWarnings({"unchecked", "squid:S3776", "squid:S00115", "squid:S1192", "FieldCanBeLocal", "squid:S1948", "squid:S1068"})
public class ConfigManager implements ConfigManagerUtil {

    // Configuration information map keys
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
            label = "FrameMaker Publishing Server Login Domain",
            description = "The domain name of FMPS. Use the network domain the machine belongs to or workgroup name if the machine is not on a domain."
    )
    private static final String FMPS_DOMAIN = "fmps.domain";

    // Stored exactly as entered: activate copies the value into base without checking its form, so
    // the trailing path shown in the description must be typed by whoever configures it.
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "FrameMaker Publishing Server URL",
            description = "Example : For FMPS 2020 and above sample url http://fmpsip:port/ " +
                    "and for FMPS 2019 and lower sample url http://fmpsip:port/fmserver/v1/"
    )
    private static final String FMPS_URL = "fmps.url";

	// The default "2017" is declared as a string value, so readers of getConfig get a String here,
	// not a number.
	@Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "FMPS Version",
            description = "FMPS version to be used for publishing",
			value = "2017"
    )
	private static final String FMPS_VERSION = "fmps.version";

    // No default is declared, so until it is configured activate copies whatever the runtime
    // supplies for an unset key, which may be null.
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "FrameMaker Publishing Server Username",
			description = "FrameMaker Publishing Server Username")
    private static final String FMPS_USERNAME = "fmps.user";

    // Declared with passwordValue, so the metatype marks it as a password field; activate still
    // copies it into base like every other key.
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "FrameMaker Publishing Server Password",
            description = "FrameMaker Publishing Server Password",
            passwordValue = ""
    )
    private static final String FMPS_PASSWORD = "fmps.password";

    // Declared without a default; any conversion of the seconds value to a number is left to the
    // code that reads it through getConfig.
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "FMPS Timeout",
            description = "Time (in seconds) after which FMPS processes should be killed"
    )
    private static final String FMPS_TIMEOUT = "fmps.timeout";

    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "External AEM URL",
            description = "AEM Server URL which is accessible from FrameMaker Publishing Server. This will be used by FrameMaker Publishing Server to post generated files."
    )
    private static final String AEM_SERVER_URL = "aem.serverurl";

    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "AEM Admin Username",
            description = "Admin username. Example admin"
    )
    private static final String AEM_ADMIN_UNAME = "aem.adminuname";

    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "AEM Admin Password",
            description = "Admin password. Example admin",
            passwordValue = ""
    )
    private static final String AEM_ADMIN_PWD = "aem.adminpwd";

    // An array property of up to 50 patterns whose default holds one pattern with a named group
    // id; for a name such as "GUID-abc123.dita" that group captures "abc123.dita".
    @Property(
            value = "^GUID-(?<id>.*)",
            unbounded = PropertyUnbounded.ARRAY,
			label = "UUID Filename Patterns",
			cardinality = 50,
            description = "Allowed regular expressions for UUID-based filenames"
    )
    private static final String UUID_ALLOWED_REGEX = "uuid.regex";

    // Like the other timeouts it has no declared default, so an unset value reaches base as
    // whatever the property map holds.
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "FMPS Task Execution Wait Timeout",
            description = "Time (in seconds) after which FMPS process will stop waiting for this process to be executed. Only for FMPS2020"
    )
    private static final String FMPS_TASK_WAIT_TIMEOUT = "fmps.taskwaittimeout";

    // The default matches the path that updateTemplatePath writes back. activate calls toString on
    // this value, so it must be present for activation to get past that step.
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "Templates Location",
            description = "Location where templates are stored. By default ",
            value = "/content/dam/dita-templates"
    )
    private static final String TOPIC_TEMPLATES = "topic.templates";

    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "Override Element Mapping",
            description = "Override Element Mapping XML file path."
    )
    private static final String OVERRIDE_ELEMENT_MAPPING = "output.mapping";

    // The description gives 25 as the default, but the annotation itself sets no value, so nothing
    // enforces that number here.
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "Outputs List Limit",
            description = "Maximum number of last generated outputs to display. (Default is 25)"
    )
    private static final String OUTPUT_HISTORY_LIMIT = "output.historylimit";

    // Boolean properties like this one arrive in the property map as Boolean objects and are
    // passed to base unchanged.
    @Property(
            boolValue = true,
			label = "Component-based DITA Translation Workflow",
            description = "Enable/Disable Component-based DITA Translation Workflow"
    )
    private static final String DITA_TRANSLATION_WORKFLOW = "component.translation";

    @Property(
            boolValue = true,
			label = "Use title for AEM Site page names",
            description = "Use topic title for AEM Site page names"
    )
    private static final String AEM_SITE_PAGE_TITLE = "aemsite.pagetitle";

    @Property(
            boolValue = false,
			label = "Post-process language copies",
            description = "Enable post-processing of language copies before translation."
    )
    private static final String LANG_COPIES_POST_PROCESSING = "postprocess.temporary.langcopies";

    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "Default Template",
            description = "The default template used while generating an AEM Site output."
    )
    private static final String DEFAULT_TEMPLATE = "output.defaulttemplate";

    @Property(
            boolValue = true,
			label = "Enable Post Processing Workflow Launchers",
            description = "Enable post-processing workflow launchers when Configuration Manager is saved."
    )
    private static final String ENABLE_LAUNCHERS = "postprocess.enablelaunchers";

    // Numeric settings such as this "1", the "5" below and "500" are declared as strings, so
    // readers have to parse them.
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "Post Process Threads",
            description = "Number of post processing threads",
            value = "1"
    )
    private static final String POST_PROCESSING_THREADS = "postprocess.threads";

    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "Common Thread Pool Size",
            description = "Common thread-pool thread count",
            value = "5"
    )
    private static final String DXML_THREAD_POOL_SIZE = "dxml.threadPool.size";

    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "Limit AEM Site pages in heap",
            description = "Writes AEM Site pages to disk after the given number of site pages have been generated",
            value = "500"
    )
    private static final String AEM_SITE_PAGE_LIMIT = "aemsite.pagelimit";

    // Only a flag; the two properties that follow carry the remote URL and mount path and are
    // copied into base whether or not this is enabled.
    @Property(
            boolValue = false,
            label = "Offload DITA-OT processing",
            description = "Enable this option to reduce the output generation processing load on the authoring " +
                    "instance. If true define remote server details and mount file location"
    )
    private static final String USE_DITAOT_OFFLOADING = "publishing.useditaotoffloading";

    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
            label = "Remote server location",
            description = "If DITA-OT offloading is enabled above, provide the server information where DITA-OT " +
                    "processing will be offloaded. e.g. " +
                    "http://localhost:8081/fmdita/offloadditaot"
    )
    private static final String OFFLOAD_DITAOT_INSTANCEURL = "publishing.offloaditaotserverurl";

    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
            label = "Mount location on remote server",
            description = "If DITA-OT offloading is enabled above, provide the mount location on remote server where, " +
                    "crx-quickstart/profiles folder from the authoring instance will be accessible. Foe e.g. " +
                    "Z:\\DITA-OT Offloading\\crx-quickstart\\profiles"
    )
    private static final String OFFLOAD_DITAOT_MNTFILELOC = "publishing.offloadditaotmntfileloc";

    @Property(
            boolValue = false,
            label = "Use xref to refer to inset files during FM to DITA transformation",
            description = "If true files will be referred through xref, else through conref"
    )
    private static final String USE_XREF = "fm2dita.usexref";

    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
            label = "Default topic extension",
            description = "Default extension to be used when creating DITA topics",
            value = ".dita"
    )
    private static final String DEFAULT_TOPIC_EXT = "topic.extension";

    @Property(
            boolValue = true,
            label = "Send notification on completion of output generation",
            description = "If enabled, initiator and admin will get a notification once generation is complete"
    )
    private static final String OUTPUT_NOTIFICATION = "output.notification";

    @Property(
            boolValue = false,
            label = "Enable DITA Metadata Extraction",
            description = "If enabled, selective content from DITA files is extracted and serialized for indexing"
    )
    private static final String DITA_SERIALIZATION = "dita.serialization";

    @Property(
            boolValue = true,
            label = "Auto create asset versions",
            description = "If true a version will be created for all assets while creating or editing baseline, if no version already exists."
    )
    private static final String AUTOCREATE_VERSION = "fm2dita.auocreateversion";

    // One of the five keys placed in the list that activate passes to base.init before any value
    // is set.
    @Property(
            boolValue = true,
            label = "Hide translation tab",
            description = "Hide translation tab in map dashboard"
    )

    private static final String HIDE_TRANSLATION = "tabs.translation";

    // Also in the list given to base.init in activate.
    @Property(
            boolValue = true,
			label = "Hide Baseline Tab",
			description = "Hide baseline tab in map dashboard"
    )
    private static final String HIDE_BASELINE_TAB = "hide.tabs.baseline";

    // The default is a single character class, so it matches one character at a time: each
    // character of "my-file_1" matches, while the space in "my file" does not.
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "Regex for valid characters",
            description = "Regex for valid characters in file names. Following characters should not be used in file names: '*/:[\\]|#%{}?&<>\"/+ '. By default, the valid names can have only alphanumeric characters, hyphen and underscore."
            ,value = "[-a-zA-Z0-9_]"
    )
    private static final String VALID_CHARACTERS = "valid.characters";

    // Package-private rather than private, so other classes in this package can name the key; its
    // "512" default is a string.
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "Save as Binary Threshold",
            description = "During output generation, string properties larger than this length (in bytes) will be saved as type Binary.",
            value = "512"
    )
    final static String OUTPUT_SAVEBINARY_THRESHOLD = "output.savebinary.threshold";

    // Public, so code outside this class can read this setting through getConfig using the
    // constant.
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "Output History Purging Period",
            description = "Number of days the output history and ditamap exports will be kept. (Default is 5)",
            value = "5"
    )
    public static final String OUTPUT_PURGE_PERIOD = "output.history.purgeperiod";

    // Expected as HH:MM; setPurgeTime checks it with MiscUtils.getParsedTime and, when the check
    // fails, writes back the same "0:00" that is declared as the default here.
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "Output History Purging Time",
            description = "Time of the day on the server when purging of the output history and ditamap exports has to be started. Format HH:MM (example 15:30) ",
            value = "0:00"
    )
    private static final String OUTPUT_PURGE_TIME = "output.history.purgetime";

    // Carries both an unbounded setting and a boolValue; the boolValue supplies the default of
    // true.
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "Move old file with same UUID to new folder",
            description = "When uploading an asset, if an asset with the same UUID exists, the existing asset is moved to the new location and overwritten",
            boolValue = true
    )
    private static final String DUPLICATE_UUID_MOVE_OLD_FILE = "uuid.duplicate.move.old";

    // The only property declared with intValue, so its default reaches base as an Integer, while
    // the other numbers are strings.
    @Property(
            intValue = 5,
			label = "Max Attachment Size(in Mb)",
			description = "Maximum size (in Mb) of the file that can be uploaded as an attachment while giving review comments"
    )
    private static final String ATTACHMENT_SIZE = "attachmentSize";

    // A single comma-separated string, not an array; splitting it into categories is left to
    // whoever reads it.
    @Property(
            unbounded = PropertyUnbounded.DEFAULT,
			label = "Allowed File Types",
            description = "Allowed file Categories for Review Attachment",
            value = "application,image,video,audio,pdf,compress,doc,xls,ppt"
    )
    private static final String ALLOWED_FILE_TYPES = "allowedFileTypes";

    // The default is the second of the three levels listed in the description; this key is also in
    // the list passed to base.init.
    @Property(
            value = "allow_unsafe_delete_for_delete_assets_group",
            unbounded = PropertyUnbounded.DEFAULT,
			label = "Block deletion for referenced Assets",
			description = "This property has three levels of permission 1. allow_unsafe_delete_for_all 2. allow_unsafe_delete_for_delete_assets_group 3. block_unsafe_delete_for_all"
    )
    private static final String BLOCK_UNSAFE_DELETE = "block.unsafe.delete";

    @Property(
            boolValue = false,
            label = "Enable compatible Mode for conditional attributes",
            description = "Enable compatible Mode for conditional attributes."
    )
    private static final String COND_ATTR_COMPATIBILITY_MODE = "cond.attr.compatibility.mode";

    @Property(
            boolValue = true,
			label = "Do not create version for deleted pages",
            description = "When output is generated using \"Delete and Create\" option with this config as True, " +
                    "then no version will be created for pages being deleted"
    )
    private static final String NO_VERSION_CREATION_ON_DELETION = "no.version.creation.on.deletion";

    @Property(
            boolValue = true,
			label = "Create new version for uploaded file",
			description = "Override default upload behavior. Create a version of uploaded file. (by default this value is disabled. If this property is disabled, then a version of uploaded file is not created)"
    )
    private static final String CREATE_VERSION_NEWLY_UPLOADED_CONTENT = "create.ver.new.content";

    @Property(
            boolValue = false,
			label = "Overwrite checked out file on upload",
			description = "Allows the file to be overwritten if it is checked out by another user. If the value is false, then the file is prevented from being uploaded if it is checked out by another user. This only works for the asset options from UI interface"
    )
    private static final String OVERWRITE_CHECKED_OUT_FILE_ON_UPLOAD = "overwrite.checkout.onupload";

    // The last of the five keys passed to base.init in activate.
    @Property(
            boolValue = false,
            label = "Enable the usage of external data sources",
            description = "If set to true the support for external data sources will be available. NOTE: Currently not supported"
    )
    private static final String USE_KONNECT = "guides.use.eds";

    // Set by bindMimeService; activate calls registerMimeType on it, so a null reference there
    // ends activation in the catch block.
    @Reference
    private MimeTypeService mimeService;

    /**
     * Job Manager
     */
    @Reference
    JobManager jobManager;

    @Reference
    protected SlingRepository repository;

    // Used only to open the resolver in activate.
    @Reference
    private ResourceResolverFactory resolverFactory;

    // Used by updateConfig to read and rewrite this component's persisted configuration.
    @Reference
    private ConfigurationAdmin configAdmin;

    // The single store shared by activate, setPurgeTime, getConfig and getValues; each component
    // instance has its own.
    ComponentBase base = new ComponentBase();

    // Equal to the fully qualified class name, which the component runtime uses as the default
    // PID, so updateConfig edits this component's own configuration.
    public static final String CONFIG_MANAGER_PID = "com.adobe.fmdita.config.ConfigManager";

    protected static final Logger log = LoggerFactory.getLogger(ConfigManager.class);

    /**
     * Activate
     *
     * @param properties OSGi component properties
     */
    @Activate
    protected void activate(final Map<String, Object> properties) {

        // Only the key set is logged, not the values.
        log.debug("DXML Config Manager: activate with: '{}'", properties.keySet());

        // try-with-resources closes the resolver when the block exits, whether it ends normally or
        // through the catch below; if opening it throws, none of the values are stored.
        try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
            loggedInResolver.getResolver();

            // These five keys reach base.init before any setValue call, so whatever base does with
            // the list is already in place when the values arrive.
            List<String> whiteList = new ArrayList<>();
            whiteList.add(BLOCK_UNSAFE_DELETE);
            whiteList.add(VALID_CHARACTERS);
            whiteList.add(HIDE_TRANSLATION);
            whiteList.add(HIDE_BASELINE_TAB);
            whiteList.add(USE_KONNECT);
            base.init(whiteList);

            // activate does no conversion or checking of its own: each call forwards the raw
            // object from the map, String, Boolean, Integer or String[], and null for a key the
            // map lacks.
            base.setValue(FMPS_USERNAME, properties.get(FMPS_USERNAME));
            base.setValue(FMPS_PASSWORD, properties.get(FMPS_PASSWORD));
            base.setValue(UUID_ALLOWED_REGEX, properties.get(UUID_ALLOWED_REGEX));
            base.setValue(FMPS_URL, properties.get(FMPS_URL));
            base.setValue(AEM_SITE_PAGE_TITLE, properties.get(AEM_SITE_PAGE_TITLE));
            base.setValue(FMPS_VERSION, properties.get(FMPS_VERSION));
            base.setValue(FMPS_DOMAIN, properties.get(FMPS_DOMAIN));
            base.setValue(FMPS_TIMEOUT, properties.get(FMPS_TIMEOUT));
            base.setValue(AEM_ADMIN_UNAME, properties.get(AEM_ADMIN_UNAME));
            base.setValue(AEM_ADMIN_PWD, properties.get(AEM_ADMIN_PWD));
            base.setValue(AEM_SERVER_URL, properties.get(AEM_SERVER_URL));
            base.setValue(OVERRIDE_ELEMENT_MAPPING, properties.get(OVERRIDE_ELEMENT_MAPPING));
            base.setValue(OUTPUT_HISTORY_LIMIT, properties.get(OUTPUT_HISTORY_LIMIT));
            base.setValue(LANG_COPIES_POST_PROCESSING, properties.get(LANG_COPIES_POST_PROCESSING));
            base.setValue(DEFAULT_TEMPLATE, properties.get(DEFAULT_TEMPLATE));
            base.setValue(DITA_TRANSLATION_WORKFLOW, properties.get(DITA_TRANSLATION_WORKFLOW));
            base.setValue(HIDE_TRANSLATION, properties.get(HIDE_TRANSLATION));
            base.setValue(HIDE_BASELINE_TAB,properties.get(HIDE_BASELINE_TAB));
            base.setValue(ENABLE_LAUNCHERS, properties.get(ENABLE_LAUNCHERS));
            base.setValue(POST_PROCESSING_THREADS, properties.get(POST_PROCESSING_THREADS));
            base.setValue(DXML_THREAD_POOL_SIZE, properties.get(DXML_THREAD_POOL_SIZE));
            base.setValue(AEM_SITE_PAGE_LIMIT, properties.get(AEM_SITE_PAGE_LIMIT));
            base.setValue(USE_XREF, properties.get(USE_XREF));
            base.setValue(USE_DITAOT_OFFLOADING, properties.get(USE_DITAOT_OFFLOADING));
            base.setValue(OFFLOAD_DITAOT_INSTANCEURL, properties.get(OFFLOAD_DITAOT_INSTANCEURL));
            base.setValue(OFFLOAD_DITAOT_MNTFILELOC, properties.get(OFFLOAD_DITAOT_MNTFILELOC));
            base.setValue(DEFAULT_TOPIC_EXT, properties.get(DEFAULT_TOPIC_EXT));
            base.setValue(OUTPUT_NOTIFICATION, properties.get(OUTPUT_NOTIFICATION));
            base.setValue(DITA_SERIALIZATION, properties.get(DITA_SERIALIZATION));
            base.setValue(AUTOCREATE_VERSION, properties.get(AUTOCREATE_VERSION));
            base.setValue(FMPS_TASK_WAIT_TIMEOUT, properties.get(FMPS_TASK_WAIT_TIMEOUT));
            base.setValue(TOPIC_TEMPLATES, properties.get(TOPIC_TEMPLATES));
            base.setValue(VALID_CHARACTERS, properties.get(VALID_CHARACTERS));
            base.setValue(OUTPUT_SAVEBINARY_THRESHOLD, properties.get(OUTPUT_SAVEBINARY_THRESHOLD));
            base.setValue(OUTPUT_PURGE_PERIOD, properties.get(OUTPUT_PURGE_PERIOD));
            // Stored here straight from the map; setPurgeTime, run at the end, checks the same
            // value and stores it again only when it parses.
            base.setValue(OUTPUT_PURGE_TIME, properties.get(OUTPUT_PURGE_TIME));
            base.setValue(ATTACHMENT_SIZE, properties.get(ATTACHMENT_SIZE));
            base.setValue(ALLOWED_FILE_TYPES, properties.get(ALLOWED_FILE_TYPES));
            base.setValue(DUPLICATE_UUID_MOVE_OLD_FILE, properties.get(DUPLICATE_UUID_MOVE_OLD_FILE));
            base.setValue(BLOCK_UNSAFE_DELETE, properties.get(BLOCK_UNSAFE_DELETE));
            base.setValue(COND_ATTR_COMPATIBILITY_MODE, properties.get(COND_ATTR_COMPATIBILITY_MODE));
            base.setValue(CREATE_VERSION_NEWLY_UPLOADED_CONTENT, properties.get(CREATE_VERSION_NEWLY_UPLOADED_CONTENT));
            base.setValue(NO_VERSION_CREATION_ON_DELETION, properties.get(NO_VERSION_CREATION_ON_DELETION));
            base.setValue(OVERWRITE_CHECKED_OUT_FILE_ON_UPLOAD, properties.get(OVERWRITE_CHECKED_OUT_FILE_ON_UPLOAD));
            base.setValue(USE_KONNECT, properties.get(USE_KONNECT));
            // Maps the dita and ditamap extensions to application/xml in Sling's MIME type
            // service.
            mimeService.registerMimeType("application/xml", "dita", "ditamap");
            // If the map has no templates location, toString throws a NullPointerException here,
            // and the catch block skips the job and the purge-time check.
            TemplatesConfig.setLocations(properties.get(TOPIC_TEMPLATES).toString());

            // The job data carries the original property object, not the string given to
            // TemplatesConfig.
            Map<String, Object> jobData = new HashMap<>();
            jobData.put("templatePath", properties.get(TOPIC_TEMPLATES));
            log.info("Offloading template setup via a Sling job");
            // add() only queues the job on this topic; the setup itself runs later, in whichever
            // consumer handles the topic, so activation does not wait for it.
            this.jobManager.createJob("com/adobe/dxml/setup_2022_11").properties(jobData).add();

            // Runs last, so the purge time is only checked once every step above has succeeded.
            setPurgeTime(properties);
        } catch (Exception ex) {
            // The stack trace goes to debug and only the message to error. The exception is not
            // rethrown, so the component stays active with whatever values were stored before the
            // failure.
            log.debug("Config Manager Activation failed", ex);
            log.error("Failed to activate Config Manager: '{}'", ex.getMessage());
        }
    }

    /**
     * sets the purge time for old export data
     *
     * @param properties set during activation
     * @return A boolean
     */
    private boolean setPurgeTime(Map<String, Object> properties) {
        // PropertiesUtil.toString gives the default null when the value is null, and otherwise the
        // value's toString.
        String time = PropertiesUtil.toString(properties.get(OUTPUT_PURGE_TIME), null);
        // The time counts as valid only when getParsedTime returns a non-null result; a null input
        // takes the else branch.
        if (null != MiscUtils.getParsedTime(time)) {
            // Stores the original object, not the string checked above.
            base.setValue(OUTPUT_PURGE_TIME, properties.get(OUTPUT_PURGE_TIME));
        } else {
            log.error("Incorrect format of {} provided", OUTPUT_PURGE_TIME);
            try {
                // Writes "0:00", the declared default, into the persisted configuration; base is
                // left as activate set it.
                updateConfig(OUTPUT_PURGE_TIME, "0:00");
            } catch (IOException e) {
                // Only logged; the method still reports failure below.
                log.error("Could not set default time for purging: ", e);
            }
            // The result tells the caller whether the configured time was accepted.
            return false;
        }
        return true;
    }

    /**
     * Resets the template path in the configuration to the default templates location
     */
    public void updateTemplatePath() {
        try {
            // Writes the same path as the TOPIC_TEMPLATES default into the persisted
            // configuration, not into base; base changes only when activate runs again.
            updateConfig(TOPIC_TEMPLATES, "/content/dam/dita-templates");
        } catch (Exception ex) {
            // Catching Exception covers both the IOException from updateConfig and runtime
            // failures such as an unbound configAdmin; only the message is logged.
            log.error("Could not update template path in configuration:: {}", ex.getMessage());
        }
    }

    /**
     * Updates the configuration with provided value
     *
     * @param key   key whose value is to be updated
     * @param value value of the key to be updated
     * @throws IOException IO Exception
     */
    private void updateConfig(String key, Object value) throws IOException {
        // Looks up this component's configuration by PID.
        final Configuration configuration = configAdmin.getConfiguration(CONFIG_MANAGER_PID);
        // getProperties returns null for a configuration that has never been updated, so put below
        // would then throw a NullPointerException; callers rely on this component's configuration
        // already existing.
        final Dictionary<String, Object> configProperties = configuration.getProperties();
        // The whole dictionary is read and written back, so only this one key changes and every
        // other setting keeps its value.
        configProperties.put(key, value);
        // update stores the dictionary and lets ConfigurationAdmin hand it to this component. No
        // modified method is declared, so the runtime reactivates the component and activate reads
        // the new value.
        configuration.update(configProperties);
    }

    /**
     * See {@link ConfigManagerUtil}
     */
    @Override
    public Object getConfig(String key) {
        // Delegates to base, which activate and setPurgeTime fill.
        return base.getConfig(key);
    }

    public Map<String, Object> getValues() {
        // Delegates to base, so it reflects the same values getConfig reads.
        return base.getValues();
    }

    // Called by the component runtime to inject the reference.
    protected void bindMimeService(MimeTypeService mimeService) {
        this.mimeService = mimeService;
    }

    protected void unbindMimeService(MimeTypeService service) {
        // Clears the field only when the departing service is the one currently held, so unbinding
        // an old instance after a replacement was bound keeps the replacement.
        if (this.mimeService == service) {
            this.mimeService = null;
        }
    }

    protected void bindJobManager(JobManager jobManager) {
        this.jobManager = jobManager;
    }

    protected void unbindJobManager(JobManager manager) {
        // Same identity check as the other unbind methods: a stale unbind does not clear a newer
        // JobManager.
        if (this.jobManager == manager) {
            this.jobManager = null;
        }
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        // The identity check keeps a newly bound repository in place when an older one is unbound.
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        // If this clears the factory, a later activate fails when it opens the resolver and ends
        // in its catch block.
        if (this.resolverFactory == factory) {
            this.resolverFactory = null;
        }
    }

    protected void bindConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    protected void unbindConfigAdmin(ConfigurationAdmin admin) {
        // After this clears the field, updateConfig throws a NullPointerException;
        // updateTemplatePath catches it, while setPurgeTime catches only IOException.
        if (this.configAdmin == admin) {
            this.configAdmin = null;
        }
    }
}
