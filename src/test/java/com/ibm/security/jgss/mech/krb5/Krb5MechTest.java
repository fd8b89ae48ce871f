/*
 * Tests Kerberos mechanism pieces on their own: StreamMessageToken's checks on a wrap token header
 * before and during unwrapping, Krb5NameElement reading an exported name against a temporary
 * krb5.conf, and MethodLookupAction on Object. token() builds a receiving-side token over 60 zero
 * bytes with an all-zero 16-byte key of the given etype, and the tests change one header field at
 * a time.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class Krb5MechTest {
    /**
     * The RFC 4121 wrap token ID.
     */
    private static final int WRAP = 0x0504;

    private static void assertMajor(int major, Executable call) {
        assertEquals(major, assertThrows(GSSException.class, call).getMajor());
    }

    // An RFC 4121 wrap token header from the acceptor, sealed, EC 0, RRC 0
    private static byte[] header(int tokenId) {
        // Flags byte 3 sets the sent-by-acceptor and sealed bits, 0xff is the filler byte, and the
        // last eight bytes hold sequence number 1.
        return new byte[] {(byte) (tokenId >> 8), (byte) tokenId, 3, (byte) 0xff, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 1};
    }

    private static StreamMessageToken token(byte[] header, int eType) throws GSSException {
        return new StreamMessageToken(WRAP, header, new ByteArrayInputStream(new byte[60]),
                new MessageProp(0, true), 0, true, new EncryptionKey(new byte[16], eType, 1));
    }

    @Test
    void streamWrapTokenChecksItsInput() throws Exception {
        // A header with no stream, MessageProp or key fails with FAILURE at construction.
        assertMajor(GSSException.FAILURE, () -> new StreamMessageToken(WRAP, header(WRAP), null,
                null, 0, true, null));
        // a token to send (no header) cannot be unwrapped
        assertMajor(GSSException.FAILURE, () -> token(null, 17).unwrapFromStream());
        // Four bytes cannot hold the 16-byte header.
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> token(new byte[4], 17));
        // A token ID other than WRAP is refused.
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> token(header(0x0404), 17).unwrapFromStream());
        byte[] fromInitiator = header(WRAP);
        // Flags 2 keeps sealed but drops the sent-by-acceptor bit, so the token is rejected as
        // defective.
        fromInitiator[2] = 2;
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> token(fromInitiator, 17).unwrapFromStream());
        byte[] unsealed = header(WRAP);
        // Flags 1 keeps the acceptor bit but drops sealed, and the unsealed token gives
        // UNAVAILABLE.
        unsealed[2] = 1;
        assertMajor(GSSException.UNAVAILABLE, () -> token(unsealed, 17).unwrapFromStream());
        // EncryptionType.getInstance does not serve etype 23, and the minor code 14 matches its
        // KDC_ERR_ETYPE_NOSUPP.
        GSSException noEtype = assertThrows(GSSException.class,
                () -> token(header(WRAP), 23).unwrapFromStream());
        assertEquals(14, noEtype.getMinor());
        // decryption stops at the hidden cipher name
        assertMajor(GSSException.FAILURE, () -> token(header(WRAP), 17).unwrapFromStream());
        // the whole stream is unwrapped, not what one read finds available
        InputStream parts = new SequenceInputStream(new ByteArrayInputStream(new byte[5]),
                new ByteArrayInputStream(new byte[55]));
        assertMajor(GSSException.FAILURE, () -> new StreamMessageToken(WRAP, header(WRAP), parts,
                new MessageProp(0, true), 0, true, new EncryptionKey(new byte[16], 17, 1))
                .unwrapFromStream());
    }

    @Test
    void kerberosNamesImportButCannotExport(@org.junit.jupiter.api.io.TempDir Path dir)
        throws Exception {
        // A temporary config with a default realm, pointed to by java.security.krb5.conf and
        // cleared in finally.
        Path conf = Files.writeString(dir.resolve("krb5.conf"),
                "[libdefaults]\n default_realm = TEST.REALM\n");
        System.setProperty("java.security.krb5.conf", conf.toString());
        try {
            byte[] name = "svc/host@TEST.REALM".getBytes(StandardCharsets.UTF_8);
            // The form read here is a 4-byte big-endian length (19 for this name, stored in byte
            // 3) followed by the name bytes, 23 bytes in all.
            byte[] exported = new byte[4 + name.length];
            exported[3] = (byte) name.length;
            System.arraycopy(name, 0, exported, 4, name.length);
            Krb5NameElement element = new Krb5NameElement(exported, GSSName.NT_EXPORT_NAME);
            assertEquals("svc/host@TEST.REALM", element.toString());
            assertEquals("TEST.REALM", element.getRealm());
            // the mechanism Oid and the charset names are hidden
            assertNull(element.getMechanism());
            assertMajor(GSSException.BAD_NAME, element::export);
            // Three bytes cannot hold the 4-byte length.
            assertMajor(GSSException.BAD_NAME,
                    () -> new Krb5NameElement(new byte[] {0, 0, 1}, GSSName.NT_EXPORT_NAME));
            // A length of 9 is announced, but only one byte follows.
            assertMajor(GSSException.BAD_NAME,
                    () -> new Krb5NameElement(new byte[] {0, 0, 0, 9, 1}, GSSName.NT_EXPORT_NAME));
            // A null string name is refused.
            assertMajor(GSSException.BAD_NAME, () -> new Krb5NameElement((String) null, null));
        } finally {
            System.clearProperty("java.security.krb5.conf");
        }
    }

    @Test
    void methodLookupFindsNoMethodUnderTheHiddenName() {
        // run is expected to throw NoSuchMethodException when it looks in Object.
        assertThrows(NoSuchMethodException.class, () -> new MethodLookupAction(Object.class).run());
    }
}
