/*
 * Exercises GSSManagerImpl against TestMech providers. manager() registers MECH and MECH2 through
 * two providers, and each test builds names, credentials or contexts through it, then checks the
 * results and the GSSException major codes. A mechanism is served by the first provider for it in
 * the manager's list, so the provider test reorders that list and checks which prefix a name gets.
 * Changes to Security providers and system properties are undone in finally blocks, so the tests
 * do not depend on their order.
 */
package com.ibm.security.jgss;

import static com.ibm.security.jgss.TestMech.MECH;
import static com.ibm.security.jgss.TestMech.MECH2;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class GSSManagerImplTest {
    /**
     * MAKER and OTHER both serve MECH. Names from OTHER carry the prefix other:, which shows which
     * provider answered.
     */
    private static final Provider MAKER = TestMech.provider("TestMech", MECH, TestMech.class);
    private static final Provider OTHER = TestMech.provider("Other", MECH, TestMech.Other.class);
    /**
     * An Oid that no provider registers, used to provoke BAD_MECH.
     */
    private static final Oid UNKNOWN = TestMech.oid("1.3.6.1.4.1.99999.9");

    /**
     * A fresh manager on every call, so provider order set in one test cannot leak into another.
     */
    private static GSSManagerImpl manager() throws GSSException {
        GSSManagerImpl manager = new GSSManagerImpl();
        manager.addProviderAtEnd(MAKER, null);
        manager.addProviderAtEnd(TestMech.provider("Second", MECH2, TestMech.Second.class), null);
        return manager;
    }

    /**
     * Checks that a GSSException is thrown and that its major code matches.
     */
    private static void assertMajor(int major, Executable call) {
        assertEquals(major, assertThrows(GSSException.class, call).getMajor());
    }

    @Test
    void registryReadsInstalledProvidersAndOrdersAddedOnes() throws Exception {
        // Installed globally only long enough for a new manager to read it, and removed in finally
        // so later managers do not see it.
        Security.addProvider(MAKER);
        try {
            assertTrue(Arrays.asList(new GSSManagerImpl().getMechs()).contains(MECH));
        } finally {
            Security.removeProvider(MAKER.getName());
        }
        GSSManagerImpl manager = manager();
        assertTrue(Arrays.asList(manager.getMechs()).containsAll(Arrays.asList(MECH, MECH2)));
        // The order is the one TestMech.getNameTypes returns.
        assertArrayEquals(new Oid[] {GSSName.NT_USER_NAME, GSSName.NT_ANONYMOUS},
                manager.getNamesForMech(MECH));
        assertTrue(Arrays.asList(manager.getMechsForName(GSSName.NT_USER_NAME)).contains(MECH2));
        // Empty, because TestMech declares only the user and anonymous name types.
        assertEquals(0, manager.getMechsForName(GSSName.NT_HOSTBASED_SERVICE).length);
        assertMajor(GSSException.BAD_MECH, () -> manager.getNamesForMech(UNKNOWN));
        // OTHER registers only MECH, so asking it to serve UNKNOWN fails.
        assertMajor(GSSException.BAD_MECH, () -> manager.addProviderAtEnd(OTHER, UNKNOWN));

        // MAKER is already ahead of OTHER for MECH, so adding OTHER at the end changes nothing and
        // the name has no prefix.
        manager.addProviderAtEnd(OTHER, MECH);
        assertEquals("bob", manager.createName("bob", GSSName.NT_USER_NAME, MECH).toString());
        // Now OTHER answers first, which gives other:bob.
        manager.addProviderAtFront(OTHER, MECH);
        assertEquals("other:bob", manager.createName("bob", GSSName.NT_USER_NAME, MECH).toString());
        // Adding MAKER at the front again puts it back ahead of OTHER.
        manager.addProviderAtFront(MAKER, MECH);
        assertEquals("bob", manager.createName("bob", GSSName.NT_USER_NAME, MECH).toString());
    }

    @Test
    void namesAreCreatedExportedAndImported() throws Exception {
        GSSManagerImpl manager = manager();
        GSSName alice = manager.createName("alice", GSSName.NT_USER_NAME, MECH);
        assertEquals("alice", alice.toString());
        assertEquals(GSSName.NT_USER_NAME, alice.getStringNameType());
        // Created for one mechanism, so it is a mechanism name.
        assertTrue(alice.isMN());
        assertFalse(alice.isAnonymous());
        assertTrue(manager.createName("nobody", GSSName.NT_ANONYMOUS, MECH).isAnonymous());

        byte[] exported = alice.export();
        // The first two bytes are the RFC 2743 exported-name token ID, 04 01.
        assertEquals(0x04, exported[0]);
        assertEquals(0x01, exported[1]);
        // TestMech decodes the name bytes as UTF-8, which gives back alice.
        GSSName imported = manager.createName(exported, GSSName.NT_EXPORT_NAME, MECH);
        assertEquals("alice", imported.toString());
        assertTrue(imported.isMN());
        // without a mechanism the name is for the one in its token
        GSSName again = manager.createName(exported, GSSName.NT_EXPORT_NAME);
        assertArrayEquals(exported, again.export());

        // names compare as one mechanism holds them, and stay as they are
        assertTrue(again.equals(alice) && alice.equals(imported));
        // Aa and BB share the String hash code 2112 (65*31+97 and 66*31+66), yet they must not
        // compare equal.
        assertFalse(manager.createName("Aa", GSSName.NT_USER_NAME, MECH)
                .equals(manager.createName("BB", GSSName.NT_USER_NAME, MECH)));
        GSSName both = manager.createName("alice", GSSName.NT_USER_NAME, MECH);
        // Adds a MECH2 element to this name.
        both.canonicalize(MECH2);
        assertTrue(both.equals(alice) && alice.equals(both));
        assertTrue(alice.isMN());

        // A single byte is too short to hold the token header.
        assertMajor(GSSException.BAD_NAME,
                () -> manager.createName(new byte[] {4}, GSSName.NT_EXPORT_NAME, MECH));
        byte[] wrongHeader = exported.clone();
        // Changing the second ID byte from 01 to 02 makes the header wrong.
        wrongHeader[1] = 2;
        assertMajor(GSSException.BAD_NAME,
                () -> manager.createName(wrongHeader, GSSName.NT_EXPORT_NAME, MECH));
        // Dropping the last byte leaves fewer name bytes than the token's length fields announce.
        byte[] truncated = Arrays.copyOf(exported, exported.length - 1);
        assertMajor(GSSException.BAD_NAME,
                () -> manager.createName(truncated, GSSName.NT_EXPORT_NAME, MECH));
        // No provider serves UNKNOWN.
        assertMajor(GSSException.BAD_MECH,
                () -> manager.createName("alice", GSSName.NT_USER_NAME, UNKNOWN));
        // the default mechanism is the Kerberos one, whose Oid is hidden
        assertMajor(GSSException.BAD_MECH, () -> manager.createName("alice", GSSName.NT_USER_NAME));
    }

    @Test
    void credentialsHoldOneElementPerMechanism() throws Exception {
        GSSManagerImpl manager = manager();
        GSSName alice = manager.createName("alice", GSSName.NT_USER_NAME, MECH);
        // The 3600 given to an initiate-only credential shows up below as its init lifetime for
        // MECH.
        GSSCredential cred = manager.createCredential(alice, 3600, MECH, GSSCredential.INITIATE_ONLY);
        assertEquals("alice", cred.getName().toString());
        assertEquals(GSSCredential.INITIATE_ONLY, cred.getUsage());
        assertEquals(3600, cred.getRemainingLifetime());
        assertArrayEquals(new Oid[] {MECH}, cred.getMechs());

        cred.add(alice, 50, 60, MECH2, GSSCredential.ACCEPT_ONLY);
        assertArrayEquals(new Oid[] {MECH, MECH2}, cred.getMechs());
        // Initiate on MECH plus accept on MECH2 gives INITIATE_AND_ACCEPT overall.
        assertEquals(GSSCredential.INITIATE_AND_ACCEPT, cred.getUsage());
        assertEquals(GSSCredential.ACCEPT_ONLY, cred.getUsage(MECH2));
        // The result is 60, not 50 or 3600. Only the accept lifetime counts for the accept-only
        // MECH2 element, and it is smaller than MECH's 3600.
        assertEquals(60, cred.getRemainingLifetime());
        assertEquals(60, cred.getRemainingAcceptLifetime(MECH2));
        assertEquals(3600, cred.getRemainingInitLifetime(MECH));
        assertEquals("alice", cred.getName(MECH2).toString());
        // A second element for a mechanism the credential already holds is refused.
        assertMajor(GSSException.DUPLICATE_ELEMENT,
                () -> cred.add(alice, 1, 1, MECH2, GSSCredential.ACCEPT_ONLY));
        assertMajor(GSSException.BAD_MECH, () -> cred.getUsage(UNKNOWN));

        // One lifetime covers several mechanisms. With INITIATE_AND_ACCEPT it also appears as
        // MECH2's accept lifetime.
        GSSCredential both = manager.createCredential(alice, 100, new Oid[] {MECH, MECH2},
                GSSCredential.INITIATE_AND_ACCEPT);
        assertArrayEquals(new Oid[] {MECH, MECH2}, both.getMechs());
        assertEquals(100, both.getRemainingAcceptLifetime(MECH2));

        // Kept so the test can see that dispose reaches the mechanism element.
        TestMech.Cred element = (TestMech.Cred) ((GSSCredentialImpl) cred).getElement(MECH);
        cred.dispose();
        assertTrue(element.disposed);
        // After dispose the credential has no element left to take a name from.
        assertMajor(GSSException.NO_CRED, cred::getName);
        // With no name or mechanism given, this fails the same way createName does without a
        // mechanism.
        assertMajor(GSSException.BAD_MECH, () -> manager.createCredential(GSSCredential.ACCEPT_ONLY));
    }

    @Test
    void contextsAreEstablishedProtectMessagesAndMove() throws Exception {
        GSSManagerImpl manager = manager();
        GSSName client = manager.createName("client", GSSName.NT_USER_NAME, MECH);
        GSSName server = manager.createName("server", GSSName.NT_USER_NAME, MECH);
        // Lifetime 0 for both the credential and the context; TestMech ignores the context
        // lifetime.
        GSSContext initiator = manager.createContext(server, MECH,
                manager.createCredential(client, 0, MECH, GSSCredential.INITIATE_ONLY), 0);
        GSSContext acceptor = manager.createContext(
                manager.createCredential(server, 0, MECH, GSSCredential.ACCEPT_ONLY));
        // TestMech stores the request and reports it back unchanged.
        initiator.requestMutualAuth(true);
        assertTrue(initiator.getMutualAuthState());

        // Empty input starts the exchange: TestMech returns the initiator's own name, and the
        // token comes back framed with the initial-token tag 0x60 as its first byte.
        byte[] token = initiator.initSecContext(new byte[0], 0, 0);
        assertEquals(0x60, token[0]);
        // Two legs. The acceptor reads client and answers server. The initiator takes server as
        // its peer, becomes established and returns null, which ends the loop.
        while (token != null) {
            token = acceptor.acceptSecContext(token, 0, token.length);
            if (token != null)
                token = initiator.initSecContext(token, 0, token.length);
        }
        assertTrue(initiator.isEstablished() && acceptor.isEstablished());
        assertEquals(MECH, acceptor.getMech());
        assertEquals("client", acceptor.getSrcName().toString());
        assertEquals("server", initiator.getTargName().toString());
        assertTrue(initiator.isInitiator());
        assertFalse(acceptor.isInitiator());

        MessageProp prop = new MessageProp(0, true);
        byte[] message = "hello".getBytes(StandardCharsets.UTF_8);
        // TestMech's wrap prefixes W, and unwrap checks for it and strips it.
        byte[] wrapped = initiator.wrap(message, 0, message.length, prop);
        assertArrayEquals(message, acceptor.unwrap(wrapped, 0, wrapped.length, prop));
        byte[] mic = acceptor.getMIC(message, 0, message.length, prop);
        initiator.verifyMIC(mic, 0, mic.length, message, 0, message.length, prop);
        // Bytes 1 to 4 (ello) have a different CRC-32 from hello, so the MIC no longer matches.
        assertMajor(GSSException.BAD_MIC,
                () -> initiator.verifyMIC(mic, 0, mic.length, message, 1, 4, prop));

        // Export writes the context as true, client and server on three lines, and leaves the
        // original unusable.
        byte[] exported = initiator.export();
        assertMajor(GSSException.NO_CONTEXT, () -> initiator.wrap(message, 0, 1, prop));
        // TestMech rebuilds the context from those lines and marks it established.
        GSSContext imported = manager.createContext(exported);
        assertTrue(imported.isInitiator() && imported.isEstablished());
        assertEquals("client", imported.getSrcName().toString());
        // A wrap from the acceptor still unwraps on the imported side.
        wrapped = acceptor.wrap(message, 0, message.length, prop);
        assertArrayEquals(message, imported.unwrap(wrapped, 0, wrapped.length, prop));

        acceptor.dispose();
        // TestMech's dispose clears established.
        assertFalse(acceptor.isEstablished());
    }

    @Test
    void acceptorRejectsMalformedTokenHeader() throws Exception {
        GSSManagerImpl manager = manager();
        GSSCredential cred = manager.createCredential(
                manager.createName("server", GSSName.NT_USER_NAME, MECH), 0, MECH,
                GSSCredential.ACCEPT_ONLY);
        // 200 payload bytes plus the encoded mechanism Oid come to more than 127, so the DER
        // length takes the long form: 0x81 followed by one length byte.
        byte[] framed = TokenHeader.encode(MECH, new byte[200]);
        assertEquals((byte) 0x81, framed[1]);
        // Reading the header back recovers the payload length of 200.
        assertEquals(200, new TokenHeader(new ByteArrayInputStream(framed)).getMechTokenLen());
        // Each token breaks the framing: tag 0x30 instead of 0x60; a length of 5 with only 3 bytes
        // after it; a long form claiming 5 length bytes with only 2 present; and the first 10
        // bytes of the 200-byte token.
        for (byte[] bad : new byte[][] {{0x30, 1, 0}, {0x60, 5, 6, 3, 1}, {0x60, (byte) 0x85, 0, 0},
                Arrays.copyOf(framed, 10)}) {
            assertMajor(GSSException.DEFECTIVE_TOKEN,
                    () -> manager.createContext(cred).acceptSecContext(bad, 0, bad.length));
        }
        // Well framed, but for an Oid that no provider serves.
        byte[] unknown = TokenHeader.encode(UNKNOWN, new byte[1]);
        assertMajor(GSSException.BAD_MECH,
                () -> manager.createContext(cred).acceptSecContext(unknown, 0, unknown.length));
    }

    @Test
    void settingsComeFromSystemProperties() {
        String subjectCreds = "javax.security.auth.useSubjectCredsOnly";
        String allCreds = "com.ibm.security.jgss.useAllCreds";
        try {
            System.clearProperty(subjectCreds);
            // Unset means true.
            assertTrue(GSSManagerImpl.useSubjectCredsOnly());
            System.setProperty(subjectCreds, "false");
            assertFalse(GSSManagerImpl.useSubjectCredsOnly());
            System.clearProperty(allCreds);
            // Unset means false.
            assertFalse(GSSManagerImpl.useAllCreds());
            // the value that turns it on is a hidden string, so the empty one
            System.setProperty(allCreds, "");
            assertTrue(GSSManagerImpl.useAllCreds());
        } finally {
            System.clearProperty(subjectCreds);
            System.clearProperty(allCreds);
        }
    }
}
