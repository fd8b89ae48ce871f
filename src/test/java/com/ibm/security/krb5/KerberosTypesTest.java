/*
 * Tests the parsing of the Kerberos message types that the AP-REQ consumer uses, from DER built
 * here with Bouncy Castle. It also covers clock-skew comparisons on KerberosTime, default realms
 * in PrincipalName, trimming in EncryptedData.reset, keytab lookup in Credentials, and
 * KerberosTokenConsumer.init. Before each test a fresh krb5.conf sets default_realm TEST.REALM and
 * a clock skew of 60 seconds; the property is cleared afterwards. The helpers seq, app, name,
 * typed and time build the ASN.1 structures that the tests feed to the parsers.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The RFC 4120 types that the AP-REQ consumer reads, parsed from DER that the test builds.
 */
class KerberosTypesTest {
    @TempDir
    Path dir;

    @BeforeEach
    void config() throws Exception {
        // The tests read clockskew = 60 as seconds: a time 61 s off is outside the skew and one 59
        // s off is inside.
        System.setProperty("java.security.krb5.conf", Files.writeString(dir.resolve("krb5.conf"),
                "[libdefaults]\n default_realm = TEST.REALM\n clockskew = 60\n").toString());
    }

    @AfterEach
    void clearConfig() {
        System.clearProperty("java.security.krb5.conf");
    }

    /**
     * Each non-null field i is wrapped in explicit context tag [i] and nulls are left out, so
     * optional fields can be skipped while later fields keep their numbers; seq(a, null, c) gives
     * SEQUENCE { [0] a, [2] c }. The array passed in is changed in place.
     */
    private static ASN1Encodable seq(ASN1Encodable... fields) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null)
                fields[i] = new DERTaggedObject(true, i, fields[i]);
        }
        return new DERSequence(Arrays.stream(fields).filter(f -> f != null).toArray(ASN1Encodable[]::new));
    }

    /**
     * Wraps the sequence in an explicit APPLICATION tag, e.g. 14 for AP-REQ, 1 for Ticket, 3 for
     * EncTicketPart and 2 for Authenticator.
     */
    private static byte[] app(int tag, ASN1Encodable... fields) throws Exception {
        return new DERTaggedObject(true, BERTags.APPLICATION, tag, seq(fields)).getEncoded();
    }

    /**
     * Name type 1 at [0], and the components as GeneralStrings at [1].
     */
    private static ASN1Encodable name(String... parts) {
        return seq(new ASN1Integer(1), new DERSequence(Arrays.stream(parts)
                .map(DERGeneralString::new).toArray(ASN1Encodable[]::new)));
    }

    /**
     * The [0] type and [1] octet-string shape shared by EncryptionKey and Checksum.
     */
    private static ASN1Encodable typed(int type, byte[] value) {
        return seq(new ASN1Integer(type), new DEROctetString(value));
    }

    private static ASN1Encodable time(long offsetMillis) {
        // The current time is cut to a whole second, so the 250000 microseconds added later give
        // exactly 250 ms in the check on ctime.
        return new ASN1GeneralizedTime(new Date(System.currentTimeMillis() / 1000 * 1000 + offsetMillis));
    }

    @Test
    void apReqAndItsTicketAreParsed() throws Exception {
        // Ticket fields: version 5, realm, server HTTP/web, and an encrypted part with etype 18,
        // kvno 2 and 40 zero bytes.
        ASN1Encodable ticket = new DERTaggedObject(true, BERTags.APPLICATION, 1, seq(
                new ASN1Integer(5), new DERGeneralString("TEST.REALM"), name("HTTP", "web"),
                seq(new ASN1Integer(18), new ASN1Integer(2), new DEROctetString(new byte[40]))));
        // The option bits 0x40 in the first byte set bit 1 only, counted from the top bit. The
        // authenticator's encrypted data has etype 17 and no kvno, because the null leaves out
        // [1].
        APReq apReq = new APReq(app(14, new ASN1Integer(5), new ASN1Integer(14),
                new DERBitString(new byte[] {0x40, 0, 0, 0}), ticket,
                seq(new ASN1Integer(17), null, new DEROctetString(new byte[30]))));
        assertTrue(apReq.getOptions().get(1));
        assertFalse(apReq.getOptions().get(2));
        // Bit 40 lies past the 32 bits sent, and the test expects false rather than an exception.
        assertFalse(apReq.getOptions().get(40));
        Ticket t = apReq.getTicket();
        assertEquals("TEST.REALM", t.getRealm().toString());
        assertEquals("HTTP/web", t.getServer().getNameString());
        assertEquals(18, t.getEncryptedPart().getEType());
        assertTrue(t.getEncryptedPart().isAES256EncType());
        assertTrue(apReq.getEncryptedAuthenticator().isAES128EncType());
        assertFalse(apReq.getEncryptedAuthenticator().isDesEncType());
        assertTrue(EncryptedData.isDesEncType(16));
        // decryption is blocked at the hidden cipher name
        assertThrows(KrbException.class,
                () -> t.getEncryptedPart().decrypt(new EncryptionKey(new byte[32], 18, 1), 2));
    }

    @Test
    void encTicketPartAndAuthenticatorAreParsed() throws Exception {
        // Fields [0] to [7]: flags 0x01 (bit 7), an etype 17 key, crealm, cname alice, transited
        // type 1 with empty contents, authtime 60 s ago, no starttime, and endtime one hour ahead.
        EncTicketPart part = new EncTicketPart(app(3, new DERBitString(new byte[] {0x01, 0, 0, 0}),
                typed(17, new byte[16]), new DERGeneralString("TEST.REALM"), name("alice"),
                seq(new ASN1Integer(1), new DEROctetString(new byte[0])),
                time(-60000), null, time(3600000)));
        assertTrue(part.getTicketFlags().get(7));
        assertEquals(17, part.getEncryptionKey().getEType());
        assertEquals("TEST.REALM", part.getClientRealm().toString());
        assertNull(part.getStartTime());
        // The endtime is an hour after the authtime, far past the 60-second skew.
        assertTrue(part.getEndTime().greaterThanWRTClockSkew(part.getAuthTime()));

        // Authenticator fields: version 5, crealm, cname alice, a checksum of type 0x8003 with 24
        // bytes, cusec 250000, ctime now, and an etype 18 subkey.
        Authenticator auth = new Authenticator(app(2, new ASN1Integer(5),
                new DERGeneralString("TEST.REALM"), name("alice"),
                typed(0x8003, new byte[24]), new ASN1Integer(250000), time(0),
                typed(18, new byte[32])));
        // Names parsed from two separate encodings compare equal.
        assertEquals(part.getClient(), auth.getClient());
        assertEquals("alice@TEST.REALM", auth.getClient().toString());
        assertEquals(24, auth.getChecksum().getBytes().length);
        assertEquals(18, auth.getSubKey().getEType());
        KerberosTime ctime = auth.getTime();
        // The authenticator keeps the microseconds apart from the time, so they are joined here
        // before the millisecond check.
        ctime.setMicroSeconds(auth.getMicroSeconds());
        assertEquals(250, ctime.toDate().getTime() % 1000);
        assertTrue(ctime.inClockSkew());
    }

    @Test
    void timesCompareWithinTheClockSkew() {
        // 61 seconds in the past is just outside the 60-second skew.
        KerberosTime late = new KerberosTime(time(-61000));
        KerberosTime now = new KerberosTime(true);
        assertFalse(late.inClockSkew());
        assertTrue(now.greaterThanWRTClockSkew(late));
        // A time 59 s earlier is within the skew, so now does not count as greater than it.
        assertFalse(now.greaterThanWRTClockSkew(new KerberosTime(time(-59000))));
        // The same late object passes once the property is cleared, so the skew is read from the
        // configuration at each call, not fixed when the time was made.
        System.clearProperty("java.security.krb5.conf");
        // without krb5.conf the skew is 300 seconds
        assertTrue(late.inClockSkew());
    }

    @Test
    void principalNamesTakeTheDefaultRealm() throws Exception {
        // An explicit realm after @ is kept and not marked as deduced.
        PrincipalName full = new PrincipalName("HTTP/web@OTHER.REALM");
        assertEquals("HTTP/web", full.getNameString());
        assertEquals("OTHER.REALM", full.getRealmString());
        assertFalse(full.isRealmDeduced());
        // With name type 1 and no realm, default_realm is filled in and the realm is marked as
        // deduced.
        PrincipalName bare = new PrincipalName("alice", 1);
        assertEquals("alice@TEST.REALM", bare.toString());
        assertTrue(bare.isRealmDeduced());
        // Equality ignores whether the realm was deduced.
        assertEquals(new PrincipalName("alice@TEST.REALM"), bare);
        assertFalse(full.equals(new PrincipalName("HTTP/web")));
        // With the configuration file missing there is no default realm, so a name without a realm
        // cannot be built.
        System.setProperty("java.security.krb5.conf", dir.resolve("missing").toString());
        assertThrows(KrbException.class, () -> new PrincipalName("alice"));
    }

    @Test
    void resetDropsWhatFollowsTheDerLength() throws Exception {
        // reset with true keeps only the bytes that the DER header covers. A 5-byte octet string
        // is 04 05 plus 5 bytes, so 7 bytes, and the 7 bytes after it are dropped; 300 bytes need
        // the long form 04 82 01 2C, so 304 bytes, and the 3 bytes after it are dropped.
        EncryptedData data = new EncryptedData(seq(new ASN1Integer(16), null, new DEROctetString(new byte[1])));
        byte[] shortForm = new DEROctetString(new byte[5]).getEncoded();
        byte[] longForm = new DEROctetString(new byte[300]).getEncoded();
        assertArrayEquals(shortForm, data.reset(Arrays.copyOf(shortForm, shortForm.length + 7), true));
        assertArrayEquals(longForm, data.reset(Arrays.copyOf(longForm, longForm.length + 3), true));
    }

    @Test
    void serviceKeysAreReadFromAKeytab() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A two-byte version 0x0502 comes first, then entries that each start with a signed 32-bit
        // size.
        out.writeShort(0x0502);
        out.write(entry("TEST.REALM", 17, 3, true, "HTTP", "web"));
        // A negative size marks a 6-byte hole that the reader must skip, since the entries after
        // it are still expected to be found.
        out.writeInt(-6);
        out.write(new byte[6]);
        // This entry has no 32-bit kvno after the key, so only its 8-bit kvno, 4, is available.
        out.write(entry("TEST.REALM", 18, 4, false, "HTTP", "web"));
        out.write(entry("TEST.REALM", 16, 1, true, "other"));
        Path keytab = Files.write(dir.resolve("krb5.keytab"), bytes.toByteArray());

        // The name has no realm and still matches the TEST.REALM entries; the etype 16 key belongs
        // to "other", so it is not returned, and no session key is set.
        Credentials creds = Credentials.getServiceCreds("HTTP/web", keytab.toFile());
        assertEquals(Integer.valueOf(3), creds.getServiceKey(17).getKeyVersionNumber());
        assertArrayEquals(key(17), creds.getServiceKey(17).getBytes());
        assertEquals(Integer.valueOf(4), creds.getServiceKey(18).getKeyVersionNumber());
        assertNull(creds.getServiceKey(16));
        assertNull(creds.getSessionKey());
        assertNull(Credentials.getServiceCreds("nobody@TEST.REALM", keytab.toFile()));
    }

    private static byte[] key(int eType) {
        // The key is filled with its etype, so keys from different entries can be told apart;
        // etype 18 gets 32 bytes and the others 16.
        byte[] key = new byte[eType == 18 ? 32 : 16];
        Arrays.fill(key, (byte) eType);
        return key;
    }

    /**
     * Entry layout: a component count that excludes the realm; the realm and each component with a
     * 16-bit length; name type 1; timestamp 0; an 8-bit kvno, 16-bit etype, 16-bit key length and
     * the key; an optional 32-bit kvno; and a 32-bit size in front of all of it.
     */
    private static byte[] entry(String realm, int eType, int kvno, boolean kvno32, String... parts)
        throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(parts.length);
        for (String s : concat(realm, parts)) {
            // The char count is written as the byte length, which holds only for the ASCII names
            // used here.
            out.writeShort(s.length());
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
        out.writeInt(1);
        out.writeInt(0);
        out.writeByte(kvno);
        out.writeShort(eType);
        out.writeShort(key(eType).length);
        out.write(key(eType));
        if (kvno32)
            out.writeInt(kvno);
        byte[] entry = bytes.toByteArray();
        ByteArrayOutputStream sized = new ByteArrayOutputStream();
        new DataOutputStream(sized).writeInt(entry.length);
        sized.write(entry);
        return sized.toByteArray();
    }

    private static String[] concat(String first, String... rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    @Test
    void consumerInitFindsNoTokenUnderTheHiddenKeys() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Even with a byte array under "token", init throws, so the consumer does not take its
        // token from this key.
        map.put("token", new byte[] {0x6e});
        assertThrows(RuntimeException.class, () -> new KerberosTokenConsumer().init(map));
    }
}
