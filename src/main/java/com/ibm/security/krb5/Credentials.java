/*
 * Holds a client principal with an optional session key and a set of service keys, and builds the
 * service-key form by scanning an MIT keytab file. getServiceCreds finds the keytab path through
 * Config, reads the whole file into memory and walks its length-prefixed entries. It hands each
 * live entry to readEntry, which keeps only the keys whose principal equals the requested one.
 * getServiceKey then picks one of those keys by encryption type.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A principal's credentials: its session key, where a ticket came with it,
 * and the service keys of a service principal.
 */
public class Credentials {
    private static final String DEFAULT_KEYTAB = "/etc/krb5.keytab";

    private final PrincipalName client;
    private EncryptionKey sessionKey;
    private EncryptionKey[] serviceKeys;

    /**
     * The client goes through PrincipalName, so a name without '@' takes the default realm and may
     * throw KrbException when krb5.conf cannot be read.
     */
    public Credentials(byte[] encoding, String client, String server, byte[] sessionKey,
            int sessionKeyType, boolean[] flags, Date authTime, Date startTime, Date endTime,
            Date renewTill, InetAddress[] clientAddresses) throws KrbException {
        this(client, null);
        this.sessionKey = new EncryptionKey(sessionKey, sessionKeyType, null);
    }

    public Credentials(String client, EncryptionKey[] serviceKeys) throws KrbException {
        this.client = new PrincipalName(client);
        this.serviceKeys = serviceKeys;
    }

    public void setServiceKeys(EncryptionKey[] serviceKeys) {
        this.serviceKeys = serviceKeys;
    }

    /**
     * Returns the first key whose type matches, so with several versions of one type the one
     * earliest in the keytab wins; null when no keys are set or none match.
     */
    public EncryptionKey getServiceKey(int eType) {
        if (serviceKeys != null) {
            for (EncryptionKey key : serviceKeys) {
                if (key.getEType() == eType)
                    return key;
            }
        }
        return null;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    /**
     * Reads the keys of a service principal from an MIT keytab (version
     * 0x0502); a null file means the default keytab of krb5.conf, else
     * /etc/krb5.keytab. Returns null when the keytab holds no key of the principal.
     */
    public static Credentials getServiceCreds(String principal, File keytab)
        throws KrbException, IOException {
        // With no file given, the default_keytab_name of libdefaults is used with any leading
        // FILE: prefix dropped, so FILE:/x.keytab becomes /x.keytab.
        if (keytab == null) {
            String name = Config.getInstance().getDefault("default_keytab_name", "libdefaults");
            keytab = new File((name == null) ? DEFAULT_KEYTAB : name.replaceFirst("^FILE:", ""));
        }
        PrincipalName service = new PrincipalName(principal);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                Files.readAllBytes(keytab.toPath())));
        // The first two bytes must be the keytab version; any other value fails with the file name
        // as the message.
        if (in.readUnsignedShort() != 0x0502)
            throw new IOException(keytab.toString());
        List<EncryptionKey> keys = new ArrayList<EncryptionKey>();
        // available() counts the bytes left in the in-memory copy, so the loop ends exactly at the
        // end of the file.
        while (in.available() > 0) {
            // Each entry starts with a signed 32-bit size. A negative size marks a deleted slot:
            // -40 still consumes 40 bytes so the next size lines up, but the bytes are not parsed.
            // A size of zero reads nothing.
            int size = in.readInt();
            byte[] entry = new byte[Math.abs(size)];
            in.readFully(entry);
            // Parsing each entry from its own slice keeps a short or long entry from shifting the
            // outer stream, and lets readEntry find the optional trailing version by reaching the
            // end of the slice.
            if (size > 0)
                readEntry(new DataInputStream(new ByteArrayInputStream(entry)), service, keys);
        }
        // Returns null rather than empty credentials when no entry matched the principal.
        return keys.isEmpty() ? null : new Credentials(principal, keys.toArray(new EncryptionKey[0]));
    }

    // principal, name type, timestamp, key version, key, then the 32-bit key version if present
    private static void readEntry(DataInputStream in, PrincipalName service,
            List<EncryptionKey> keys) throws IOException, KrbException {
        // The component count comes first, then the realm, then the components, each as a 16-bit
        // length followed by UTF-8 bytes.
        int count = in.readUnsignedShort();
        String realm = readString(in);
        String[] components = new String[count];
        for (int i = 0; i < count; i++)
            components[i] = readString(in);
        int nameType = in.readInt();
        // The timestamp is read only to move past it.
        in.readInt();
        int kvno = in.readUnsignedByte();
        int keyType = in.readUnsignedShort();
        byte[] key = new byte[in.readUnsignedShort()];
        in.readFully(key);
        // An entry may end with a 32-bit version that replaces the 8-bit one. Without it, or with
        // fewer than four bytes left, readInt hits the end of the slice.
        try {
            kvno = in.readInt();
        } catch (EOFException e) {
            // the 8-bit version stands
        }
        // The name is rebuilt as the components joined by '/' plus '@' and the realm. Since equals
        // compares only components and realm text, the name type never affects the match.
        if (service.equals(new PrincipalName(String.join("/", components) + "@" + realm, nameType)))
            keys.add(new EncryptionKey(key, keyType, kvno));
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
