/*
 * Finds the package under the com.adobe.fmdita group that was unpacked most recently and turns its
 * definition node into java.util.Properties. Packages are compared only by the lastUnpacked date
 * on their definition, and packages without that date are ignored. The service keeps no state, so
 * each call walks the group again.
 */
package com.adobe.dxml.status.service;

import java.util.Calendar;
import java.util.Properties;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the installed content package's details from its package definition in the repository.
 */
@Component
@Service(DxmlPackageDetailsService.class)
@org.apache.felix.scr.annotations.Properties({
    @org.apache.felix.scr.annotations.Property(name  = "service.description", value = "Dxml package details service"),
    @org.apache.felix.scr.annotations.Property(name  = "process.label", value = "Dxml package details")
})
public class DxmlPackageDetailsService {

    private static final Logger log = LoggerFactory.getLogger(DxmlPackageDetailsService.class);

    public static final String PACKAGES_GROUP_PATH = "/etc/packages/com.adobe.fmdita";

    // Relative to a package node; joined with LAST_UNPACKED it forms the property path tested on
    // each package.
    private static final String DEFINITION = "jcr:content/vlt:definition";

    private static final String LAST_UNPACKED = "lastUnpacked";

    /**
     * @return the single-valued properties (name, group, version, ...) of the package definition
     * that was installed last, or empty properties when none is installed
     */
    public Properties getDxmlPackageProperties(Session session) throws RepositoryException {
        Properties packageProperties = new Properties();
        Node installed = null;
        if (session.nodeExists(PACKAGES_GROUP_PATH)) {
            for (NodeIterator packages = session.getNode(PACKAGES_GROUP_PATH).getNodes(); packages.hasNext();) {
                Node packageNode = packages.nextNode();
                // A relative property path, so a package with no jcr:content or no definition
                // fails this test instead of throwing.
                if (packageNode.hasProperty(DEFINITION + "/" + LAST_UNPACKED)) {
                    Node definition = packageNode.getNode(DEFINITION);
                    // Only a strictly later date wins, so on equal dates the package iterated
                    // first is kept: dates of 10:00, 12:00 and 12:00 leave the first 12:00
                    // package.
                    if (installed == null || lastUnpacked(definition).after(lastUnpacked(installed))) {
                        installed = definition;
                    }
                }
            }
        }
        if (installed == null) {
            log.debug("No installed package found under {}", PACKAGES_GROUP_PATH);
            return packageProperties;
        }
        for (PropertyIterator properties = installed.getProperties(); properties.hasNext();) {
            Property property = properties.nextProperty();
            // Property.getString throws on multi-valued properties, so those are skipped; any
            // other value, dates included, is stored in its string form.
            if (!property.isMultiple()) {
                packageProperties.setProperty(property.getName(), property.getString());
            }
        }
        return packageProperties;
    }

    private static Calendar lastUnpacked(Node definition) throws RepositoryException {
        return definition.getProperty(LAST_UNPACKED).getDate();
    }
}
