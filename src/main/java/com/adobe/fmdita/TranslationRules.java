/*
 * Writes the fixed DITA translation rules to one node, creating it and any missing parents as
 * nt:unstructured, then saves at once. Repository failures reach the caller as an unchecked
 * IllegalStateException.
 */
package com.adobe.fmdita;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The translation rules for DITA content, stored at RULES_PATH.
 */
public final class TranslationRules {

    private static final Logger log = LoggerFactory.getLogger(TranslationRules.class);

    public static final String RULES_PATH = "/conf/global/settings/translation/rules/dita";

    private TranslationRules() {
    }

    /**
     * Stores the rules: DITA topics and maps under /content/dam are translated, component by
     * component when componentTranslation is true.
     */
    public static void setTranslationRules(Session session, boolean componentTranslation) {
        try {
            // An existing node is reused and its properties are overwritten, so a repeat call
            // changes only componentTranslation.
            Node rules = JcrUtils.getOrCreateByPath(RULES_PATH, JcrConstants.NT_UNSTRUCTURED, session);
            rules.setProperty("path", "/content/dam");
            // The String array makes this a multi-valued property.
            rules.setProperty("extensions", new String[] {"dita", "ditamap"});
            rules.setProperty("componentTranslation", componentTranslation);
            session.save();
            log.info("Translation rules set, component-based translation {}", componentTranslation);
        } catch (RepositoryException e) {
            throw new IllegalStateException("Cannot store the translation rules at " + RULES_PATH, e);
        }
    }
}
