/*
 * Checked exception thrown by the upgrade services when profile updates fail, keeping any cause.
 */
package com.adobe.dxml.upgrade.exception;

public class DxmlUpgradeException extends Exception {

    public DxmlUpgradeException(final String message) {
        super(message);
    }

    public DxmlUpgradeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
