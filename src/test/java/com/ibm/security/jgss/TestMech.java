/*
 * Name, Cred and Context are inner classes of the factory, so each one reports the Oid of the
 * factory that made it. provider() registers a factory class under an Oid. The subclasses vary
 * only that Oid and a prefix put on names made from strings, which lets tests tell providers
 * apart. A context is established after one token in each direction, and export writes the role,
 * own name and peer name as three lines that getMechanismContext(byte[]) reads back.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A caller's small mechanism: the initiator sends its name, the acceptor
 * answers with its own; wrap prefixes a marker, a MIC is a CRC-32.
 */
public class TestMech implements MechanismFactory {
    static final Oid MECH = oid("1.3.6.1.4.1.99999.1");
    static final Oid MECH2 = oid("1.3.6.1.4.1.99999.2");

    /**
     * Reported as the mechanism of every name, credential and context this factory makes.
     */
    private final Oid mech;
    /**
     * Added only to names built from strings; names built from bytes never get it.
     */
    private final String prefix;

    /**
     * The default factory: MECH with no prefix, as the MAKER provider in the manager tests
     * registers it.
     */
    public TestMech() {
        this(MECH, "");
    }

    TestMech(Oid mech, String prefix) {
        this.mech = mech;
        this.prefix = prefix;
    }

    /** The same mechanism from another maker: its names carry a prefix. */
    public static class Other extends TestMech {
        public Other() {
            super(MECH, "other:");
        }
    }

    public static class Second extends TestMech {
        public Second() {
            super(MECH2, "");
        }
    }

    /**
     * Wraps the checked GSSException so static initializers can build Oids.
     */
    static Oid oid(String s) {
        try {
            return new Oid(s);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }

    static Provider provider(String name, Oid mech, Class<?> factory) {
        // Provider's constructors are protected, so an empty anonymous subclass is created.
        Provider p = new Provider(name, "1.0", name) {
        };
        // Maps GSS_PROVIDER_PROPERTY_PREFIX plus the dotted Oid to the factory class name.
        p.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mech, factory.getName());
        return p;
    }

    public Oid[] getNameTypes() {
        return new Oid[] {GSSName.NT_USER_NAME, GSSName.NT_ANONYMOUS};
    }

    public GSSNameSpi getNameElement(String nameStr, Oid nameType) {
        return new Name(prefix + nameStr, nameType);
    }

    public GSSNameSpi getNameElement(byte[] name, Oid nameType) {
        // Decodes the bytes as UTF-8 and always types the result as a user name, ignoring both
        // nameType and the prefix.
        return new Name(new String(name, StandardCharsets.UTF_8), GSSName.NT_USER_NAME);
    }

    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
            int acceptLifetime, int usage) {
        // The cast assumes the name came from a TestMech factory; lifetimes and usage are stored
        // as given.
        return new Cred((Name) name, initLifetime, acceptLifetime, usage);
    }

    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi cred, int lifetime) {
        Context c = new Context(true);
        c.peer = (Name) peer;
        // Without a credential the initiator is the anonymous name.
        c.self = (cred == null) ? new Name("anonymous", GSSName.NT_ANONYMOUS) : ((Cred) cred).name;
        return c;
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi cred) {
        Context c = new Context(false);
        c.self = ((Cred) cred).name;
        return c;
    }

    /**
     * The parent context is ignored.
     */
    public GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext parent) {
        return getMechanismContext(cred);
    }

    public GSSContextSpi getMechanismContext(byte[] exported) {
        // Expects three lines: the initiator flag, own name and peer name, in the order
        // Context.export writes them.
        String[] s = new String(exported, StandardCharsets.UTF_8).split("\n");
        Context c = new Context(Boolean.parseBoolean(s[0]));
        c.self = new Name(s[1], GSSName.NT_USER_NAME);
        c.peer = new Name(s[2], GSSName.NT_USER_NAME);
        // An imported context is established at once, and both of its names are typed as user
        // names.
        c.established = true;
        return c;
    }

    class Name implements GSSNameSpi {
        final String name;
        final Oid type;

        Name(String name, Oid type) {
            this.name = name;
            this.type = type;
        }

        public byte[] export() {
            return name.getBytes(StandardCharsets.UTF_8);
        }

        public Oid getMechanism() {
            return mech;
        }

        public Oid getStringNameType() {
            return type;
        }

        public boolean isAnonymousName() {
            return GSSName.NT_ANONYMOUS.equals(type);
        }

        /**
         * Equal only to another TestMech Name with the same string and the same factory Oid, so
         * bob and other:bob differ, as do alice for MECH and alice for MECH2.
         */
        public boolean equals(GSSNameSpi other) {
            return other instanceof Name && name.equals(other.toString())
                    && mech.equals(other.getMechanism());
        }

        public String toString() {
            return name;
        }
    }

    class Cred implements GSSCredentialSpi {
        final Name name;
        final int init, accept, usage;
        /**
         * Set by dispose so tests can see that dispose was passed down.
         */
        boolean disposed;

        Cred(Name name, int init, int accept, int usage) {
            this.name = name;
            this.init = init;
            this.accept = accept;
            this.usage = usage;
        }

        public GSSNameSpi getName() {
            return name;
        }

        public int getInitLifetime() {
            return init;
        }

        public int getAcceptLifetime() {
            return accept;
        }

        public int getUsage() {
            return usage;
        }

        public Oid getMechanism() {
            return mech;
        }

        public void dispose() {
            disposed = true;
        }
    }

    class Context implements GSSContextSpi {
        final boolean initiator;
        Name self, peer;
        /**
         * mutual is only stored; it changes nothing in the exchange.
         */
        boolean established, mutual;

        Context(boolean initiator) {
            this.initiator = initiator;
        }

        /**
         * Empty input marks the first call, which sends the context's own name. Any later input is
         * the peer's name: the context is then established and returns null, which ends the
         * exchange.
         */
        public byte[] initSecContext(byte[] in) {
            if (in.length == 0)
                return self.export();
            peer = new Name(new String(in, StandardCharsets.UTF_8), GSSName.NT_USER_NAME);
            established = true;
            return null;
        }

        public byte[] acceptSecContext(byte[] in) {
            // One call is enough: the acceptor becomes established and replies with its own name.
            peer = new Name(new String(in, StandardCharsets.UTF_8), GSSName.NT_USER_NAME);
            established = true;
            return self.export();
        }

        public byte[] wrap(byte[] message, MessageProp prop) {
            // One byte longer than the message, to hold the W marker.
            byte[] token = new byte[message.length + 1];
            token[0] = 'W';
            System.arraycopy(message, 0, token, 1, message.length);
            return token;
        }

        public byte[] unwrap(byte[] token, MessageProp prop) throws GSSException {
            // Empty or unmarked tokens are rejected as DEFECTIVE_TOKEN.
            if (token.length == 0 || token[0] != 'W')
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            return Arrays.copyOfRange(token, 1, token.length);
        }

        public byte[] getMIC(byte[] message, MessageProp prop) {
            CRC32 crc = new CRC32();
            crc.update(message);
            // The CRC value written as a decimal string, so the MIC length depends on the value.
            return Long.toString(crc.getValue()).getBytes(StandardCharsets.UTF_8);
        }

        public void verifyMIC(byte[] token, byte[] message, MessageProp prop) throws GSSException {
            // Recomputes the MIC and compares it byte for byte.
            if (!Arrays.equals(token, getMIC(message, prop)))
                throw new GSSException(GSSException.BAD_MIC);
        }

        public byte[] export() {
            // Role, own name and peer name joined by line breaks, which
            // getMechanismContext(byte[]) reads back.
            return (initiator + "\n" + self + "\n" + peer).getBytes(StandardCharsets.UTF_8);
        }

        public void requestMutualAuth(boolean state) {
            mutual = state;
        }

        public boolean getMutualAuthState() {
            return mutual;
        }

        public boolean isEstablished() {
            return established;
        }

        public boolean isProtReady() {
            return established;
        }

        public boolean getConfState() {
            return true;
        }

        public boolean getIntegState() {
            return true;
        }

        public boolean isTransferable() {
            return true;
        }

        public int getLifetime() {
            return GSSContext.INDEFINITE_LIFETIME;
        }

        public GSSNameSpi getSrcName() {
            // The source is self for the initiator and the peer for the acceptor; getTargName is
            // the reverse.
            return initiator ? self : peer;
        }

        public GSSNameSpi getTargName() {
            return initiator ? peer : self;
        }

        public GSSCredentialSpi getDelegCred() {
            return null;
        }

        public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) {
            // One less than the token size, which leaves room for the W marker.
            return maxTokenSize - 1;
        }

        /**
         * This and the request methods below accept their settings and drop them.
         */
        public void requestReplayDet(boolean state) {
        }

        public void requestSequenceDet(boolean state) {
        }

        public void requestCredDeleg(boolean state) {
        }

        public void requestAnonymity(boolean state) {
        }

        public void requestConf(boolean state) {
        }

        public void requestInteg(boolean state) {
        }

        public void requestLifetime(int lifetime) {
        }

        public void setChannelBinding(ChannelBinding cb) {
        }

        public boolean getCredDelegState() {
            return false;
        }

        public boolean getReplayDetState() {
            return false;
        }

        public boolean getSequenceDetState() {
            return false;
        }

        public boolean getAnonymityState() {
            return false;
        }

        public void dispose() {
            // Only the flag is cleared; the names stay.
            established = false;
        }
    }
}
