/*
 * Loads the package's general resource bundle once, when the class initializes, and answers every
 * lookup from it.
 */
package com.ibm.security.jgss.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the library's messages in its resource bundle; a key that the
 * bundle lacks stands for itself.
 */
public class PropertyResource {
    private static final PropertyResource general =
        new PropertyResource(PropertyResource.class.getPackage().getName() + ".general");

    private ResourceBundle bundle;

    private PropertyResource(String bundleName) {
        try {
            // A missing bundle leaves bundle null, after which every key is returned as itself.
            bundle = ResourceBundle.getBundle(bundleName);
        } catch (MissingResourceException e) {
            bundle = null;
        }
    }

    public static PropertyResource getGeneralInstance() {
        return general;
    }

    public String getString(String key) {
        // A null key, or one the bundle lacks, is returned unchanged, so a null key gives null.
        if (bundle != null && key != null && bundle.containsKey(key))
            return bundle.getString(key);
        return key;
    }
}
