/*
 * Runs the deployment setup end to end through Host. Each test starts a host with the stubbed
 * example content and chosen configuration values, runs the queued jobs and then checks repository
 * state. start and runJobs work on the shared host and configManager fields, and stop clears both
 * JVM flags and the host after each test so that Environment settings do not carry over. Several
 * tests restart midway to compare runs under different flags or package versions.
 */
package com.adobe.dxml.deployment.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.dxml.host.Host;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.config.ConfigManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.commons.mime.MimeTypeService;
import org.apache.sling.event.jobs.consumer.JobConsumer.JobResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each job of the bundle, run as the host runs it: the example content loaded, the configuration
 * stored, ConfigManager activated and the setup job it queues run through DeploymentSetupConsumer.
 */
class SetupJobsTest {

    /**
     * The default templates folder; topic.templates resolves to it when the setting is not given.
     */
    private static final String TEMPLATES = "/content/dam/dita-templates";
    /**
     * The example package's definition node; tests edit its version or lastUnpacked to steer the
     * once-per-version check.
     */
    private static final String DEFINITION = "/etc/packages/com.adobe.fmdita/dita-setup-1.0.zip/jcr:content/vlt:definition";

    private Host host;
    private ConfigManager configManager;

    @AfterEach
    void stop() {
        // System properties are JVM-wide, so a flag left set would change the next test's
        // Environment checks.
        System.clearProperty(Environment.CLOUD);
        System.clearProperty(Environment.UUID);
        if (host != null) {
            host.stop();
        }
    }

    private Session start(String... configuration) throws Exception {
        // A second start replaces the running host with a fresh one, so later parts of a test see
        // only the example content and the new configuration.
        if (host != null) {
            host.stop();
        }
        Map<String, Object> stored = new HashMap<>();
        // Arguments come as key, value pairs: ("a", "1", "b", "2") stores a=1 and b=2, and an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < configuration.length; i += 2) {
            stored.put(configuration[i], configuration[i + 1]);
        }
        host = new Host();
        try (InputStream content = Files.newInputStream(Paths.get("stubs/example/content.json"))) {
            configManager = host.start(content, stored);
        }
        // Tests read and edit the repository through this session of the host's resource resolver.
        return host.resourceResolver().adaptTo(Session.class);
    }

    private List<JobResult> runJobs(Session session) throws Exception {
        // The test's own edits are saved first so that the jobs run against them.
        session.save();
        List<JobResult> results = host.runQueuedJobs();
        // Refreshing without keeping changes lets this session read what the jobs saved.
        session.refresh(false);
        return results;
    }

    private static String value(Session session, String path) throws RepositoryException {
        // Returns null rather than throwing when the property is absent, so tests can assert
        // missing values with assertNull.
        return session.propertyExists(path) ? session.getProperty(path).getString() : null;
    }

    @Test
    void activationReadsTheConfigurationAndRunsTheSetupJob() throws Exception {
        // Three settings, one of them a password that must stay out of getValues.
        Session session = start("fmps.user", "publisher", "fmps.password", "secret", "valid.characters", "[a-z]");

        assertEquals("publisher", configManager.getConfig("fmps.user"));
        // topic.templates is not passed to start, so this is the default location.
        assertEquals(TEMPLATES, configManager.getConfig("topic.templates"));
        Map<String, Object> values = configManager.getValues();
        assertEquals("[a-z]", values.get("valid.characters"));
        // Also not passed, so TRUE is a default that getValues exposes.
        assertEquals(Boolean.TRUE, values.get("tabs.translation"));
        // The password appears neither as a key nor as a value.
        assertFalse(values.containsKey("fmps.password"));
        assertFalse(values.containsValue("secret"));
        // Activation also maps both DITA extensions to application/xml.
        assertEquals("application/xml", host.getService(MimeTypeService.class).getMimeType("x.dita"));
        assertEquals("application/xml", host.getService(MimeTypeService.class).getMimeType("x.ditamap"));

        // Activation queued exactly one job, and that job writes the package version marker.
        assertEquals(Collections.singletonList(JobResult.OK), runJobs(session));
        assertEquals("1.0", value(session, TEMPLATES + "/jcr:content/dxmlVersion"));
    }

    @Test
    void anUnparsablePurgeTimeIsResetInTheStoredConfiguration() throws Exception {
        // "25:99" fits neither H:MM nor HH:MM, so only this stored value is reset, to "0:00", and
        // the other keys are kept.
        start("output.history.purgetime", "25:99", "fmps.user", "publisher");
        assertEquals("0:00", host.storedConfiguration().get("output.history.purgetime"));
        assertEquals("publisher", host.storedConfiguration().get("fmps.user"));

        // Both accepted forms, a two-digit and a one-digit hour, are kept exactly as given, both
        // in the store and in ConfigManager.
        for (String valid : Arrays.asList("15:30", "7:05")) {
            start("output.history.purgetime", valid);
            assertEquals(valid, host.storedConfiguration().get("output.history.purgetime"));
            assertEquals(valid, configManager.getConfig("output.history.purgetime"));
        }
    }

    @Test
    void templatesAreSetUpOncePerPackageVersion() throws Exception {
        Session session = start();
        // First run on version 1.0: the templates are copied, the marker is written, and every
        // folder profile gets the location and the two PDF template IDs.
        assertEquals(Collections.singletonList(JobResult.OK), runJobs(session));
        assertTrue(session.nodeExists(TEMPLATES + "/pdf/basic"));
        assertTrue(session.nodeExists(TEMPLATES + "/pdf/corporate"));
        assertTrue(session.nodeExists(TEMPLATES + "/konnect/table"));
        assertEquals("1.0", value(session, TEMPLATES + "/jcr:content/dxmlVersion"));
        for (String profile : Arrays.asList("global", "manuals")) {
            Node profileNode = session.getNode("/var/dxml/folderprofiles/" + profile);
            assertEquals(TEMPLATES, profileNode.getProperty("templatesLocation").getString());
            assertEquals(2, profileNode.getProperty("defaultPdfTemplateIds").getValues().length);
        }

        // The same version again: nothing is set up.
        session.getProperty("/var/dxml/folderprofiles/manuals/templatesLocation").remove();
        session.getNode(TEMPLATES + "/konnect").remove();
        // Reactivating queues the job again; the removed property and node staying gone shows that
        // the setup was skipped for an unchanged version.
        host.activateConfigManager();
        assertEquals(Collections.singletonList(JobResult.OK), runJobs(session));
        assertFalse(session.propertyExists("/var/dxml/folderprofiles/manuals/templatesLocation"));
        assertFalse(session.nodeExists(TEMPLATES + "/konnect"));

        // Another version: set up again.
        session.getNode(DEFINITION).setProperty("version", "2.0");
        // The edited version no longer equals the marker, so this run restores both removals and
        // writes the new marker.
        host.activateConfigManager();
        assertEquals(Collections.singletonList(JobResult.OK), runJobs(session));
        assertEquals(TEMPLATES, value(session, "/var/dxml/folderprofiles/manuals/templatesLocation"));
        assertTrue(session.nodeExists(TEMPLATES + "/konnect/table"));
        assertEquals("2.0", value(session, TEMPLATES + "/jcr:content/dxmlVersion"));
    }

    @Test
    void withoutAnInstalledPackageTheTemplatesCarryNoVersion() throws Exception {
        Session session = start();
        // Without lastUnpacked the package no longer counts as installed, so no version is known.
        session.getProperty(DEFINITION + "/lastUnpacked").remove();
        assertEquals(Collections.singletonList(JobResult.OK), runJobs(session));
        assertTrue(session.nodeExists(TEMPLATES + "/pdf/basic"));
        // Templates are still copied, but with no version there is no marker node.
        assertFalse(session.nodeExists(TEMPLATES + "/jcr:content"));
    }

    @Test
    void templatesAtTheOlderLocationMoveToTheDefaultOne() throws Exception {
        // Points the configuration at an older folder, whose templates the setup moves into the
        // default location.
        Session session = start("topic.templates", "/content/dam/topic-templates");
        Node older = JcrUtils.getOrCreateByPath("/content/dam/topic-templates", "sling:Folder", session);
        older.addNode("concept").setProperty("title", "older concept");
        older.addNode("task").setProperty("title", "older task");
        older.addNode("jcr:content").setProperty("dxmlVersion", "0.9");
        // A task already at the target sets up a name conflict.
        JcrUtils.getOrCreateByPath(TEMPLATES + "/task", "sling:Folder", session).setProperty("title", "current task");

        assertEquals(Collections.singletonList(JobResult.OK), runJobs(session));
        assertEquals("older concept", value(session, TEMPLATES + "/concept/title"));
        // The conflicting task keeps the target's copy and stays at the older folder, while
        // concept moves out of it.
        assertEquals("current task", value(session, TEMPLATES + "/task/title"));
        assertEquals("older task", value(session, "/content/dam/topic-templates/task/title"));
        assertFalse(session.nodeExists("/content/dam/topic-templates/concept"));
        // After the move the stored configuration points at the default folder.
        assertEquals(TEMPLATES, host.storedConfiguration().get("topic.templates"));
    }

    @Test
    void everyRunSetsRulesPresetTranslationMapAndCrossMapSettings() throws Exception {
        // The UUID flag is what creates crossmapsettings, as the second half, run without it,
        // shows.
        System.setProperty(Environment.UUID, "true");
        Session session = start("component.translation", "false");
        assertEquals(Collections.singletonList(JobResult.OK), runJobs(session));
        // A second run shows that the steps done on every run repeat without piling up: still one
        // preset and one converted map.
        host.activateConfigManager();
        assertEquals(Collections.singletonList(JobResult.OK), runJobs(session));

        assertFalse(session.getProperty("/conf/global/settings/translation/rules/dita/componentTranslation").getBoolean());
        assertEquals(1, session.getNode("/var/dxml/folderprofiles/global/presets").getNodes().getSize());
        Node map = session.getNode("/var/dxml/translationmap");
        assertFalse(map.hasProperty("mappings"));
        // The example map's two older mappings became entry0 and entry1; entry0 pairs the en and
        // fr intro topics.
        assertEquals(2, map.getNodes().getSize());
        assertEquals("/content/dam/en/intro.dita", value(session, map.getPath() + "/entry0/source"));
        assertEquals("/content/dam/fr/intro.dita", value(session, map.getPath() + "/entry0/translation"));
        assertTrue(session.nodeExists("/var/dxml/crossmapsettings"));

        System.clearProperty(Environment.UUID);
        // A fresh host without the flag: component translation defaults to true and no
        // crossmapsettings node appears.
        session = start();
        assertEquals(Collections.singletonList(JobResult.OK), runJobs(session));
        assertTrue(session.getProperty("/conf/global/settings/translation/rules/dita/componentTranslation").getBoolean());
        assertFalse(session.nodeExists("/var/dxml/crossmapsettings"));
    }

    @Test
    void onTheCloudProfilesAreRewrittenAndCollectionsMoved() throws Exception {
        System.setProperty(Environment.CLOUD, "true");
        Session session = start();
        assertEquals(Collections.singletonList(JobResult.OK), runJobs(session));
        // On the cloud the legacy profile ends up with its custom catalog plus the /libs catalog
        // and a /libs DITA-OT zip, while the current profile has only the /libs catalog.
        assertEquals(Arrays.asList("/content/dam/catalogs/custom.xml", "/libs/fmdita/dita/catalog.xml"),
                catalogs(session, "legacy"));
        assertEquals("/libs/fmdita/dita-ot/dita-ot.zip", value(session, "/var/dxml/profiles/legacy/ditaot/zip"));
        assertEquals(Collections.singletonList("/libs/fmdita/dita/catalog.xml"), catalogs(session, "current"));
        assertEquals("/content/dam/dita-ot/dita-ot.zip", value(session, "/var/dxml/profiles/current/ditaot/zip"));
        // Collections move from /content/dxml to /var/dxml, leaving /content/dxml with no
        // children.
        assertTrue(session.nodeExists("/var/dxml/collection-1"));
        assertTrue(session.nodeExists("/var/dxml/collection-2"));
        assertFalse(session.getNode("/content/dxml").hasNodes());

        session = start();
        // Without its schema node the current profile carries an error, so the job fails and
        // writes no version marker.
        session.getNode("/var/dxml/profiles/current/schema").remove();
        assertEquals(Collections.singletonList(JobResult.FAILED), runJobs(session));
        assertNull(value(session, TEMPLATES + "/jcr:content/dxmlVersion"));

        System.clearProperty(Environment.CLOUD);
        session = start();
        assertEquals(Collections.singletonList(JobResult.OK), runJobs(session));
        // Off the cloud the legacy zip keeps its /apps path and the collections stay under
        // /content/dxml.
        assertEquals("/apps/dxml/dita-ot/dita-ot.zip", value(session, "/var/dxml/profiles/legacy/ditaot/zip"));
        assertTrue(session.nodeExists("/content/dxml/collection-1"));
    }

    /**
     * Returns catalog paths in stored order, so the list comparisons also check their order.
     */
    private static List<String> catalogs(Session session, String profile) throws RepositoryException {
        List<String> catalogs = new ArrayList<>();
        for (Value catalog : session.getProperty("/var/dxml/profiles/" + profile + "/schema/catalogs").getValues()) {
            catalogs.add(catalog.getString());
        }
        return catalogs;
    }

    @Test
    void aFailingStepEndsTheJobFailedWithoutAVersionMarker() throws Exception {
        Session session = start();
        // nt:folder takes no properties, so the folder profile update throws after the templates were copied.
        session.getNode("/var/dxml/folderprofiles").addNode("locked", "nt:folder");
        // The failure fails the whole job, yet the templates copied before it remain and only the
        // version marker is missing.
        assertEquals(Collections.singletonList(JobResult.FAILED), runJobs(session));
        assertTrue(session.nodeExists(TEMPLATES + "/pdf/basic"));
        assertFalse(session.nodeExists(TEMPLATES + "/jcr:content"));
    }
}
