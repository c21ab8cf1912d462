package com.adobe.dxml.host;

import com.adobe.aem.guides.service.KonnectResInstallService;
import com.adobe.dxml.deployment.setup.DeploymentSetupConsumer;
import com.adobe.dxml.status.service.DxmlPackageDetailsService;
import com.adobe.dxml.upgrade.service.DitaOtProfileService;
import com.adobe.dxml.upgrade.service.PDFResInstallService;
import com.adobe.dxml.upgrade.service.ProfileReferenceService;
import com.adobe.dxml.upgrade.service.UpgradeService;
import com.adobe.fmdita.config.ConfigManager;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.adobe.fmdita.translationservices.TranslationMapUpgradeScript;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.json.Json;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.consumer.JobConsumer.JobResult;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Stand-in for the host, a whole Sling instance: Apache Sling Mocks on a real Oak repository,
 * doing the host's part and no more. It loads content, stores the ConfigManager configuration in
 * ConfigurationAdmin, registers the job manager stand-in and every component of the bundle from
 * its generated metadata (ConfigManager queues the setup job when it activates), and runs the
 * queued jobs through their consumers.
 *
 * Start: Host CONTENT_JSON CONFIG_PROPERTIES [REPOSITORY_PATH ...]
 */
public class Host extends SlingContextImpl {

    /** The bundle's services, each before the components that reference it. */
    private static final List<Class<?>> SERVICES = Arrays.asList(DitaOtProfileService.class,
            ProfileReferenceService.class, UpgradeService.class, PDFResInstallService.class, TemplatesConfig.class,
            DxmlPackageDetailsService.class, KonnectResInstallService.class, TranslationMapUpgradeScript.class);

    private final JobManagerStandIn jobManager = new JobManagerStandIn();

    public Host() {
        setResourceResolverType(ResourceResolverType.JCR_OAK);
    }

    /**
     * Starts the repository, loads the content (a JSON object of repository paths, each with the
     * content tree to load there), stores the ConfigManager configuration and activates the bundle.
     *
     * @return the activated ConfigManager
     */
    public ConfigManager start(InputStream content, Map<String, Object> configuration) throws IOException, RepositoryException {
        setUp();
        // Content packages carry FileVault's namespace, which the host's package manager registers.
        resourceResolver().adaptTo(Session.class).getWorkspace().getNamespaceRegistry()
                .registerNamespace("vlt", "http://www.day.com/jcr/vault/1.0");
        try (JsonReader reader = Json.createReader(content)) {
            for (Map.Entry<String, JsonValue> tree : reader.readObject().entrySet()) {
                load().json(new ByteArrayInputStream(tree.getValue().toString().getBytes(StandardCharsets.UTF_8)), tree.getKey());
            }
        }
        getService(ConfigurationAdmin.class).getConfiguration(ConfigManager.CONFIG_MANAGER_PID)
                .update(new Hashtable<>(configuration));
        registerService(JobManager.class, jobManager.asJobManager());
        for (Class<?> service : SERVICES) {
            registerInjectActivateService(service);
        }
        // Nothing works through queued jobs in the background here, unlike a Sling host, whose job
        // manager hands jobs to consumers as they arrive. Whatever ConfigManager queues while it
        // activates waits until runQueuedJobs is called, so the consumer can be registered after
        // it.
        ConfigManager configManager = activateConfigManager();
        registerInjectActivateService(DeploymentSetupConsumer.class);
        return configManager;
    }

    /** Activates ConfigManager with its stored configuration, as the host does on every start. */
    public ConfigManager activateConfigManager() {
        return registerInjectActivateService(ConfigManager.class);
    }

    public List<JobResult> runQueuedJobs() throws InvalidSyntaxException {
        return jobManager.runQueuedJobs(bundleContext());
    }

    public Dictionary<String, Object> storedConfiguration() throws IOException {
        return getService(ConfigurationAdmin.class).getConfiguration(ConfigManager.CONFIG_MANAGER_PID).getProperties();
    }

    public void stop() {
        tearDown();
    }

    public static void main(String[] args) {
        // The repository leaves worker threads behind that would keep the start from ending.
        try {
            run(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void run(String[] args) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[1]))) {
            properties.load(reader);
        }
        Map<String, Object> configuration = new HashMap<>();
        properties.stringPropertyNames().forEach(key -> configuration.put(key, properties.getProperty(key)));

        Host host = new Host();
        ConfigManager configManager;
        try (InputStream content = Files.newInputStream(Paths.get(args[0]))) {
            configManager = host.start(content, configuration);
        }
        System.out.println("Job results: " + host.runQueuedJobs());
        System.out.println("Stored configuration: " + host.storedConfiguration());
        System.out.println("ConfigManager values: " + configManager.getValues());
        Session session = host.resourceResolver().adaptTo(Session.class);
        session.refresh(false);
        for (String path : Arrays.asList(args).subList(2, args.length)) {
            if (session.nodeExists(path)) {
                print(session.getNode(path), "");
            } else {
                System.out.println(path + " (absent)");
            }
        }
        host.stop();
    }

    private static void print(Node node, String indent) throws RepositoryException {
        System.out.println(indent + node.getPath());
        for (PropertyIterator properties = node.getProperties(); properties.hasNext();) {
            Property property = properties.nextProperty();
            List<String> values = new ArrayList<>();
            for (Value value : property.isMultiple() ? property.getValues() : new Value[] {property.getValue()}) {
                values.add(value.getString());
            }
            System.out.println(indent + "  " + property.getName() + " = " + String.join(", ", values));
        }
        for (NodeIterator children = node.getNodes(); children.hasNext();) {
            print(children.nextNode(), indent + "  ");
        }
    }
}
