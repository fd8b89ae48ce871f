/*
 * Parses a krb5.conf-style file into case-insensitive sections of case-insensitive names, each
 * name holding a list of values, and answers lookups by name and section. Each getInstance reads
 * the file again, so instances share no state. Realm blocks inside [realms] become sections of
 * their own, named by the realm, which is what getKDCList looks up.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Krb5;
import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The Kerberos configuration: the krb5.conf named by the system property
 * java.security.krb5.conf, else /etc/krb5.conf, read anew by each getInstance.
 * A section is a [name] stanza or a realm's { } block in [realms]; a name
 * given several times keeps all its values.
 */
public class Config {
    /**
     * Both levels use case-insensitive order, so libdefaults and LIBDEFAULTS are one section.
     */
    private final Map<String, Map<String, List<String>>> sections =
        new TreeMap<String, Map<String, List<String>>>(String.CASE_INSENSITIVE_ORDER);

    private Config(List<String> lines) {
        // top is the current [stanza]; current is where name = value lines go, which inside braces
        // is that block's section.
        Map<String, List<String>> top = null, current = null;
        for (String line : lines) {
            line = line.trim();
            // Lines starting with # or ; are comments. Lines before the first stanza are dropped
            // because current is still null.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                top = current = section(line.substring(1, line.length() - 1).trim());
            } else if (line.startsWith("}")) {
                // Any line starting with } ends a block and returns to the enclosing stanza.
                current = top;
            } else if (line.indexOf('=') > 0 && current != null) {
                String name = line.substring(0, line.indexOf('=')).trim();
                String value = line.substring(line.indexOf('=') + 1).trim();
                // A value of { opens a block named by the key, so REALM = { makes section REALM,
                // merged with any earlier section of that name.
                if (value.equals("{"))
                    current = section(name);
                else
                    current.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
            }
        }
    }

    public static Config getInstance() throws KrbException {
        String file = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
        try {
            return new Config(Files.readAllLines(Paths.get(file)));
        } catch (IOException e) {
            // An I/O failure becomes a KrbException with the generic code and the exception text
            // as a literal message.
            throw new KrbException(Krb5.KRB_ERR_GENERIC, e.toString(), true);
        }
    }

    /**
     * The value of a name in a section, several values joined by spaces;
     * null when there is none.
     */
    public String getDefault(String name, String section) {
        Map<String, List<String>> values = sections.get(section);
        if (values == null || !values.containsKey(name))
            return null;
        // Several values are joined by spaces: kdc = a and kdc = b give "a b".
        return String.join(" ", values.get(name));
    }

    public String getDefaultRealm() throws KrbException {
        return getDefault("default_realm", "libdefaults");
    }

    /** The realm's KDCs, separated by spaces; null when it has none. */
    public String getKDCList(String realm) {
        return getDefault("kdc", realm);
    }

    public boolean useDNS_Realm() {
        // An absent setting gives null, which parseBoolean reads as false.
        return Boolean.parseBoolean(getDefault("dns_lookup_realm", "libdefaults"));
    }

    private Map<String, List<String>> section(String name) {
        return sections.computeIfAbsent(name,
                k -> new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER));
    }
}
