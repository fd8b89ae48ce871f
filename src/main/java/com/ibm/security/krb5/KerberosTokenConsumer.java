package com.ibm.security.krb5;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Service-side consumer for <code>Kerberos v5</code> AP-REQ tokens, which
 * may optionally be framed by a GSS-API token header.
 * 
 * @see #init(Map)
 * @see #invoke(Map)
 * @see com.ibm.security.krb5.internal.APOptions
 */
public class KerberosTokenConsumer {

	/**
	 * Encrypted Strings
	 */
	private static final String xorDecodedString = xorDecodeString(xorDecodeChars(""));

	private static final String[] stringTable = {
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars("")),
		xorDecodeString(xorDecodeChars(""))
	};

	/**
	 * Extracts characters from a String in preparation for decoding.
	 * A single-character String has its character XORed with a fixed key.
	 * 
	 * @param text String to be decoded
	 * @return character array extracted from the String
	 */
	private static char[] xorDecodeChars(String text) {
		char[] encodedArray = text.toCharArray();
		if (encodedArray.length == 1) {
			encodedArray[0] ^= 0x4e;
		}
		return encodedArray;
	}

	/**
	 * Undoes the XOR encoding on a String
	 * 
	 * @param encodedArray character array to be decoded
	 * @return decoded String
	 */
	private static String xorDecodeString(char[] encodedArray) {
		for (int i=0; i < encodedArray.length ; i++) {
			switch (i%5) {
				case 0:
					encodedArray[i] = (char) (encodedArray[i] ^ 81);
					break;
				case 1:
					encodedArray[i] = (char) (encodedArray[i] ^ 46);
					break;
				case 2:
					encodedArray[i] = (char) (encodedArray[i] ^ 31);
					break;
				case 3:
					encodedArray[i] = (char) (encodedArray[i] ^ 6);
					break;
				default:
					encodedArray[i] = (char) (encodedArray[i] ^ 78);
					break;
			}
		}
		return new String(encodedArray).intern();
	}


	/**
     * True if the supplied token was encapsulated (framed) by
     * Kerberos v5 GSS-API.
     */
    private boolean gssWrapped = false;

    /**
     * Local file name of a Kerberos keytab table. Used to acquire the
     * service credentials when none were obtained from the subject.
     */
    private String keyTabPath;

    /**
     * The name of the service principal, obtained from the ticket within
     * the APREQ.
     */
    private String serverName;

    /**
     * The realm of the service principal, obtained from the ticket within
     * the APREQ.
     */
    private String realm;

    /**
     * The charset used to turn the encoded token bytes into a String.
     */
    private String charsetName;

    /**
     * Base64-encoded token bytes.
     */
    private byte[] encodedToken;

    /**
     * Raw (decoded) token bytes.
     */
    private byte[] rawToken;

    /**
     * A base64-encoded token String.
     */
    private String base64Token;

    /**
     * A principal name
     */
    private String userName;

    /**
     * The password to be used for the principal
     */
    private String password;

    /**
     * A Kerberos v5 realm
     */
    private String realmName;

    /**
     * A login context name
     */
    private String loginContextName;

    /**
     * This Subject's credentials will be used if available.
     */
    private Subject subject;

    /**
     * Identifies the source of client acquisition: true to use
     * the subject credentials, otherwise false.
     */
    private boolean useSubjectCreds;

    /**
     * Raw bytes of the Authenticator subkey and of the session key.
     */
    private byte[] subKeyBytes;
    private byte[] sessionKeyBytes;

    /**
     * The data that follows the channel binding fields in the
     * authenticator checksum, if present.
     */
    private byte[] checksumData;

    /**
     * The two encryption keys used in this protocol exchange.
     */
    private EncryptionKey sessionKey, subKey;

    /**
     * This server's service key
     */
    private EncryptionKey serviceKey;

    /**
     * The decrypted authenticator of the APREQ.
     */
    private Authenticator authenticator = null;

    /**
     * The service credentials
     */
    private Credentials credentials = null;

    /**
     * The authenticators accepted within the clock skew, by service, client
     * and time, so that a replayed one is rejected.
     */
    private static final Map<String, KerberosTime> replayCache = new HashMap<String, KerberosTime>();

    /**
     * The token identifier expected at the start of the mechanism token.
     */
    private static final byte[] tokenIdBytes = {
        (byte) 0x01, (byte) 0x00
    };

    private static final int versionTwo = 2, versionOne = 1, versionZero = 0;

    /**
     * Expected length of the channel binding field in the authenticator
     * checksum, the checksum type that carries it, and the minimum length
     * of such a checksum.
     */
    public static final int CB_SIZE = 16;
    public static final int CKSUMTYPE_KRB = 0x8003;
    public static final int CKSUM_SIZE_MIN = 24;
    private static final int ticketKeyUsage = 2;
    private static final int authenticatorKeyUsage = 11;
    private static final int tgsRepEncPartKeyUsage = 8;

    /**
     * This <code>Debug</code> instance
     */
    private Debug debug = new Debug();

    /**
     * The Kerberos v5 mechanism OID.
     */
    public static Oid MECH_TYPE_KRB5;

    static {
        try {
            MECH_TYPE_KRB5 = new Oid(stringTable[67]);
        } catch (Exception e) {
        	new Debug().out(Debug.OPTS_CAT_CREDENTIAL, xorDecodeString(xorDecodeChars("")) + e);
        }
    }

    /**
     * Constructor takes no arguments
     */
    public KerberosTokenConsumer() {
    }

    /**
     * @param map A Map containing properties necessary for local GSS web services.
     *
     * @throws Exception if none of the supported token forms is present
     */
    public void init(Map map) throws Exception {

        // Initialize this instance
        keyTabPath = (String) map.get(stringTable[5]);
        subject = (Subject) map.get(stringTable[13]);
        charsetName = (String) map.get(stringTable[10]);

        // Throw an exception if none of these are present
        encodedToken = (byte[]) map.get(stringTable[7]);
        rawToken = null;
        if (encodedToken == null)
            rawToken = (byte[]) map.get(stringTable[14]);

        base64Token = null;
        if (rawToken == null)
            base64Token = (String) map.get(stringTable[11]);
        if (encodedToken == null && rawToken == null && base64Token == null)
            throw new RuntimeException(stringTable[8]);

        userName = (String) map.get(stringTable[4]);
        password = (String) map.get(stringTable[12]);
        realmName = (String) map.get(stringTable[9]);
        loginContextName = (String) map.get(stringTable[6]);
    }

    /**
     * Consume and verify the input token, which is either a plain krb5
     * AP-REQ or one encapsulated (framed) by a GSS-API token header, and
     * place the results into the map.
     * 
     * @throws Exception if the token cannot be processed
     */
    public void invoke(Map<String, Object> map) throws Exception {

    	// Sanity
        if (map == null)
            throw new RuntimeException(stringTable[25]);

        // Compose the principal, if needed
        String principal = null;
        if (userName != null && realmName != null) {
            principal = userName + "" + realmName;
        }

        if (subject == null && loginContextName != null && principal != null && password != null) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[37] + principal);

            // Fail silently, use local (keytab) credentials if resolvable
            try {
                final LoginContext loginContext = new LoginContext(
                    loginContextName,
                    new PasswordCallbackHandler(this, principal, password.toCharArray()));
                loginContext.login();
                subject = loginContext.getSubject();
                setUseSubjectCreds(true);
            } catch (Exception e) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[29] + principal);
                setUseSubjectCreds(false);
            }
        } else if (subject != null) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[21]);
            setUseSubjectCreds(true);
        }

        try {
            // The Kerberos v5 AP-REQ
            APReq apReq = null;
            gssWrapped = false;
            checksumData = null;

            // Byte buffer to hold the token stream of interest
            byte[] token = null;

            if (encodedToken != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[41]);
                String apReqMessage;

                // Use the configured charset, else the built-in one
                if (charsetName != null)
                	apReqMessage = new String(encodedToken, charsetName);
                else
                	apReqMessage = new String(encodedToken, stringTable[33]);

                token = new BASE64Decoder().decodeBuffer(apReqMessage);
            } else if (rawToken != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[24]);
                token = rawToken;
            } else if (base64Token != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[17]);
                token = new BASE64Decoder().decodeBuffer(base64Token);
            }

            debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[36] + new HexDumpEncoder().encodeBuffer(token));

            // For readability
            final int valueOfAppContentIndicator = 0x6e, valueOfGssWrapIndicator = 0x60;

            if (token[0] == valueOfAppContentIndicator) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[28]);
                apReq = new APReq(token);
            } else if (token[0] != valueOfGssWrapIndicator) {
                throw new RuntimeException(stringTable[43]);
            } else {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[20]);
                gssWrapped = true;

                int mechTokenLen = 0;
                byte[] mechToken = null, mechIdBytes = null, value = null;
                ByteArrayInputStream is = null;
                TokenHeader tokenHeader = null;
                Oid mechType = null;
                
                is = new ByteArrayInputStream(token);
                tokenHeader = new TokenHeader(is);
                mechType = tokenHeader.getMechanism();
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[40] + mechType.toString());
                if (!mechType.equals(MECH_TYPE_KRB5)) 
                    I18NException.throwGSSException(
                        GSSException.BAD_MECH, 0,
                        stringTable[32],
                        new String[] { 
                            mechType.toString(), 
                            MECH_TYPE_KRB5.toString() });
                
                mechTokenLen = tokenHeader.getMechTokenLen();
                if (mechTokenLen < tokenIdBytes.length || mechTokenLen > is.available())
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        stringTable[16],
                        new Integer[] { mechTokenLen, is.available() });
                
                value = readFully(is, mechTokenLen);
                mechToken = new byte[mechTokenLen];
                System.arraycopy(value, 0, mechToken, 0, mechTokenLen);
                
                // The mechanism token starts with a two-byte token identifier
                mechIdBytes = new byte[tokenIdBytes.length];
                System.arraycopy(mechToken, 0, mechIdBytes, 0, tokenIdBytes.length);
                
                // The AP-REQ follows the token identifier
                int len = mechToken.length - tokenIdBytes.length;
                value = new byte[len];
                System.arraycopy(mechToken, tokenIdBytes.length, value, 0, len);
                if (!Arrays.equals(mechIdBytes, tokenIdBytes))
                    throw new RuntimeException(stringTable[23]);

                apReq = new APReq(value);

            }
            
            // The APREQ is now unmarshalled
            final Ticket ticket = apReq.getTicket();
            final APOptions apOptions = apReq.getOptions();
            final EncryptedData encTicketPart = ticket.getEncryptedPart();

            realm = ticket.getRealm().toString();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[35] + realm);

            serverName = ticket.getServer().getNameString();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[27] + serverName);

            final String serviceNamePrincipal = serverName + "" + realm;

            // Obtain local credentials
            try {
            	// Try subject credentials first
            	if(getUseSubjectCreds()) {
                    credentials = lookupCredentials(serviceNamePrincipal);
                    if (credentials != null) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[19] + serviceNamePrincipal);
            		}
            	}
            } catch (Exception e) {
            	e.printStackTrace();
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[39]);
                credentials = null;
            }

            if (credentials == null && keyTabPath != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[31]);
                credentials =
                     Credentials.getServiceCreds(serviceNamePrincipal, new File(keyTabPath));
            } else {
            	if (credentials == null){
            		debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[22]);
            		credentials = Credentials.getServiceCreds(serviceNamePrincipal, null);
            	}
            }

            serviceKey = credentials.getServiceKey(encTicketPart.getEType());

            // Decrypt the ticket with the service key; DES and AES
            // results are reset, other types fall back to usage 8
            byte[] encTicketBytes = null;
            if(encTicketPart.isDesEncType()) {
            	encTicketBytes = encTicketPart.reset(encTicketPart.decrypt(serviceKey, ticketKeyUsage), true);
            } else {
            	if (encTicketPart.isAES128EncType()) {
            		encTicketBytes = encTicketPart.reset(encTicketPart.decrypt(serviceKey, ticketKeyUsage), true);
            	} else {
            		if (encTicketPart.isAES256EncType()) {
                		encTicketBytes = encTicketPart.reset(encTicketPart.decrypt(serviceKey, ticketKeyUsage), true);
            		} else {
            			try {
            				encTicketBytes = encTicketPart.decrypt(serviceKey, ticketKeyUsage);
            			} catch (KrbException ex) {
        					encTicketBytes = encTicketPart.decrypt(serviceKey, tgsRepEncPartKeyUsage);
            			}
            		}
            	}
            }

            EncTicketPart encTicketPartInstance = new EncTicketPart(encTicketBytes);

            // Unpack the session key, using the local instance variable
            sessionKey = encTicketPartInstance.getEncryptionKey();
            if(apOptions.get(1)) {
                sessionKey = credentials.getSessionKey();
            }

            debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[42]);

            final EncryptedData encryptedAuthenticator = apReq.getEncryptedAuthenticator();

            byte[] encryptedAuthenticatorBytes = null;
            subKey = null;
            if(EncryptedData.isDesEncType(this.sessionKey.getEType())) {
            	encryptedAuthenticatorBytes = encryptedAuthenticator.reset(encryptedAuthenticator.decrypt(sessionKey, authenticatorKeyUsage), true);
            } else {
            	if (EncryptedData.isAES128EncType(this.sessionKey.getEType())) {
            		encryptedAuthenticatorBytes = encryptedAuthenticator.reset(encryptedAuthenticator.decrypt(sessionKey, authenticatorKeyUsage), true);
            	} else {
            		if(EncryptedData.isAES256EncType(this.sessionKey.getEType())) {
            			encryptedAuthenticatorBytes = encryptedAuthenticator.reset(encryptedAuthenticator.decrypt(sessionKey, authenticatorKeyUsage), true);
            		} else {
                		encryptedAuthenticatorBytes = encryptedAuthenticator.decrypt(sessionKey, authenticatorKeyUsage);
            		}
            	}
            }

            authenticator = new Authenticator(encryptedAuthenticatorBytes);

            subKey = authenticator.getSubKey();

            // Check the authenticator against the ticket
            validateAuthenticator(authenticator, encTicketPartInstance);

            // A Checksum entry of the GSS type carries the channel bindings
            if (authenticator.getChecksum() != null
                    && authenticator.getChecksum().getType() == CKSUMTYPE_KRB) {
                try {
                    byte[] checksumBytes = authenticator.getChecksum()
                        .getBytes();
                    byte[] bytesChecksumBytes = null;
                    byte[] dataChecksumBytes = null;

                    // Read first 4-byte little-endian field
                    int checksumLen = readIntLE(checksumBytes);

                    if (checksumLen != CB_SIZE)
                        throw new RuntimeException(stringTable[34] + checksumLen + stringTable[26] + CB_SIZE);

                    // The channel binding field follows the length field
                    int offset = 4;
                    bytesChecksumBytes = new byte[checksumLen];
                    System.arraycopy(
                        checksumBytes,
                        offset,
                        bytesChecksumBytes,
                        0,
                        checksumLen);
                    offset += checksumLen;

                    // On to the next 4-byte field
                    byte[] restOfBytesNeeded = new byte[4];
                    System.arraycopy(checksumBytes, offset, restOfBytesNeeded, 0, restOfBytesNeeded.length);
                    offset += 4;

                    // Easy case: the data field is not present
                    if (checksumBytes.length != CKSUM_SIZE_MIN) {
                        if (checksumBytes.length < (CKSUM_SIZE_MIN + 4))
                            throw new RuntimeException(stringTable[18]);

                        // Skip two bytes, then read the two-byte length of the data
                        offset += 2;
                        byte[] shortByteArray = new byte[Short.SIZE >> 3];
                        System.arraycopy(checksumBytes, offset, shortByteArray, 0, shortByteArray.length);
                        int dataLen = readIntLE(shortByteArray, (Short.SIZE >> 3));
                        offset += 2;

                        // The length must cover exactly the remaining bytes
                        if (dataLen != checksumBytes.length - CKSUM_SIZE_MIN - 4)
                            throw new RuntimeException(stringTable[38]);

                        dataChecksumBytes = new byte[dataLen];
                        System.arraycopy(
                            checksumBytes,
                            offset,
                            dataChecksumBytes,
                            0,
                            dataChecksumBytes.length);

                        checksumData = dataChecksumBytes;
                    }

                } catch (Exception e) {
                    throw e;
                }
            }

            sessionKeyBytes = sessionKey.getBytes();
            subKeyBytes = null;
            if (subKey != null) {
                subKeyBytes = subKey.getBytes();
                debug.out(Debug.OPTS_CAT_CREDENTIAL, stringTable[30]);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }

        // Put results into the map
        putResults(map);
    }

    /**
     * Place the token artifacts into the (outgoing) map, each together
     * with its class name.
     * 
     * @param map A Map containing properties necessary for local GSS web services.
     */
    private void putResults(Map<String, Object> map) {

        if (isGssWrapped()) {
            Integer integer = 1;
        	map.put(stringTable[61], integer);
        	map.put(stringTable[56], integer.getClass().getName());
        } else {
            Integer integer = 0;
        	map.put(stringTable[61], integer);
        	map.put(stringTable[56], integer.getClass().getName());
        }

        if (sessionKeyBytes != null) {
        	map.put(stringTable[52], sessionKeyBytes);
        	map.put(stringTable[63], sessionKeyBytes.getClass().getName());
        }

        if (subKeyBytes != null) {
        	map.put(stringTable[58], subKeyBytes);
        	map.put(stringTable[54], subKeyBytes.getClass().getName());
        }

        if (checksumData != null) {
        	map.put(stringTable[65], checksumData);
        }

        KerberosKey serviceKey = toKerberosKey();
        if (serviceKey != null) {
        	map.put(stringTable[60], serviceKey);
        	map.put(stringTable[55], serviceKey.getClass().getName());
        }

        if (sessionKey != null) {
            Integer integer = getSessionKeyEType();
        	map.put(stringTable[66], integer);
        	map.put(stringTable[62], integer.getClass().getName());
        }

        if (subKey != null) {
            Integer integer = getSubKeyEType();
        	map.put(stringTable[57], integer);
        	map.put(stringTable[53], integer.getClass().getName());
        }

        if (subject != null) {
        	map.put(stringTable[64], subject);
        	map.put(stringTable[59], subject.getClass().getName());
        }
    }

    // Support for useSubjectCredentials
    public void setUseSubjectCreds(boolean flag) {
        useSubjectCreds = flag;
    }

    private boolean getUseSubjectCreds() {
        return useSubjectCreds;
    }
    
    // Support for gssWrapped
    private boolean isGssWrapped() {
        return gssWrapped;
    }
    
    // Reads a little-endian int from the first four bytes
    static int readIntLE(byte[] fourBytes) {
        int num = 0;
        for (int i = 4; --i >= 0;)
            num = (num << 8) | (fourBytes[i] & 0xFF);
        return num;
    }

    // Reads a little-endian int from the first length bytes (at most four)
    static int readIntLE(byte[] bytes, int length) {
        int len = length;
        if (len > 4) {
            len = 4;
        } else {
            if (len < 0) {
                return 0;
            }
        }
        int o = 0;
        while(--len >= 0) {
        	o = (o << 8) | (bytes[len] & 0xFF);
        }
        
        return o;
	}

    /**
     * Views the service key as a KerberosKey
     * 
     * @return a kerberos V5 principal key
     */
    private KerberosKey toKerberosKey() {
        KerberosKey serviceKey = null;
        try {
            if (this.serviceKey != null) {
                Integer keyVersionNumber =
                    this.serviceKey.getKeyVersionNumber();
                serviceKey =
                    new KerberosKey(
                        new KerberosPrincipal(serverName + "" +
                            realm),
                        this.serviceKey.getBytes(),
                        this.serviceKey.getEType(),
                        (keyVersionNumber != null) ? keyVersionNumber.intValue() : 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            serviceKey = null;
        }
        return serviceKey;
    }

    /**
     * Gets the etype type for the session key
     * 
     * @return the kerberos 5 session key etype as int
     */
    private int getSessionKeyEType() {
        if (sessionKey != null) {
            return sessionKey.getEType();
        }
        return 0;
    }

    /**
     * Gets the etype type for the sub-key
     * 
     * @return the kerberos 5 sub-key etype as int
     */
    private int getSubKeyEType() {
        if (subKey != null) {
            return subKey.getEType();
        }
        return 0;
    }

    /**
     * Validate the authenticator against the ticket: matching clients,
     * clock skew, ticket start and end times, and the INVALID flag.
     * 
     * @param authAppObj
     * @param encTicketPartObj
     * @throws GSSException
     */
    private void validateAuthenticator(final Authenticator authAppObj, final EncTicketPart encTicketPartObj) throws GSSException {

        // Validate the time stamp
        KerberosTime authTime = authAppObj.getTime();

        PrincipalName authClient = authAppObj.getClient();
        PrincipalName svcClient = encTicketPartObj.getClient();

        try {
            authTime.setMicroSeconds(authAppObj.getMicroSeconds());
            if (authClient.getRealm() == null) {
                authClient.setRealm(authAppObj.getRealm());
            }
            if (svcClient.getRealm() == null) {
                svcClient.setRealm(encTicketPartObj.getClientRealm());
            }
        } catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE,
                ke.returnCode(), stringTable[47],
                new String[] { ke.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                0, stringTable[50],
                new String[] { e.toString() });
        }

        // Validate the principals match
        if (!(authClient.equals(svcClient))) {
            String msg = null;
            if (svcClient != null)
                msg = svcClient.toString();
            
            if (msg != null) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    36, stringTable[45],
                    new String[] { authClient.toString(), msg });
            } else {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    36, stringTable[48],
                    new String[] { authClient.toString() });
            }
        }

        if (!(authTime.inClockSkew())) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                37, stringTable[51],
                new Date[] { authTime.toDate()});
        }

        // Compare the start time with the current (local) time
        KerberosTime startTime = encTicketPartObj.getStartTime();

        if (startTime == null)
            startTime = encTicketPartObj.getAuthTime();

        KerberosTime currTime = new KerberosTime(true);

        // Ticket not yet valid
        if (startTime.greaterThanWRTClockSkew(currTime)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                33, stringTable[46],
                new Date[] { startTime.toDate(), currTime.toDate()});
        }

        // Look for EXPIRED errors
        if (currTime.greaterThanWRTClockSkew(encTicketPartObj.getEndTime())) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                32, stringTable[49],
                new Date[] { currTime.toDate(), encTicketPartObj.getEndTime().toDate()});
        }

        // Check for the INVALID flag
        TicketFlags ticketFlags = encTicketPartObj.getTicketFlags();

        if (ticketFlags != null && ticketFlags.get(7)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                33, stringTable[44]);
        }

        // Reject a replayed authenticator (KRB_AP_ERR_REPEAT)
        String replayKey = serverName + '@' + realm + ' ' + authClient + ' '
            + authTime.toDate().getTime() + ' ' + authAppObj.getMicroSeconds();
        synchronized (replayCache) {
            replayCache.values().removeIf(time -> !time.inClockSkew());
            if (replayCache.putIfAbsent(replayKey, authTime) != null)
                throw new GSSException(GSSException.DUPLICATE_TOKEN, 34, null);
        }
    }

    /**
     * Read n bytes from the input stream
     * 
     * @param is
     * @param numBytes
     * @return target byte array to hold read bytes
     * @throws GSSException
     */
    private byte[] readFully(InputStream is, int numBytes) throws GSSException {

        // Allocate the target array
        byte[] targetArray = new byte[numBytes];
        int readCnt = 0;

        try {
            readCnt = is.read(targetArray, 0, numBytes);

        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                stringTable[15],
                new String[] { e.toString() });
        }

        if (readCnt != numBytes)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                stringTable[16],
                new Integer[] { numBytes, readCnt });
        return targetArray;
    }

    /**
     * Lookup the Credentials/Keys from the Subject.
     * 
     * @param servPrincipal
     * @return Credentials object
     */
    private Credentials lookupCredentials(String servPrincipal) throws GSSException {
        
    	// The result container will be a <code>Credentials</code> instance
    	Credentials result = null;
    	
        // Declare and initiate
        KerberosKey[] kerberosKeys = null;
        KerberosTicket kerberosTicketTgt = null;
        EncryptionKey keys[] = null;

        // Invoke privileged subject operation 
        try {
        	kerberosKeys = AccessController.doPrivileged(new ServiceKeysAction(this, servPrincipal));
        } catch (PrivilegedActionException e) {
            throw (GSSException) e.getException();
        }
        
        // Invoke privileged subject operation
        try {
            kerberosTicketTgt = AccessController.doPrivileged(new TicketRetrievalAction(this, servPrincipal));
        } catch (final PrivilegedActionException e) {
            throw (GSSException) e.getException();
        }

        // Prefer the ticket, else build the credentials from the keys alone
        if (kerberosTicketTgt != null) {
            if (kerberosKeys != null) {
                keys = new EncryptionKey[kerberosKeys.length];
                for (int i = 0; i < kerberosKeys.length; i++) {
                    keys[i] = new EncryptionKey(
                        kerberosKeys[i].getEncoded(),
                        kerberosKeys[i].getKeyType(),
                        kerberosKeys[i].getVersionNumber());
                }
            }
            try {
                result = new Credentials(
                    kerberosTicketTgt.getEncoded(),
                    kerberosTicketTgt.getClient().getName(),
                    kerberosTicketTgt.getServer().getName(),
                    kerberosTicketTgt.getSessionKey().getEncoded(),
                    kerberosTicketTgt.getSessionKeyType(),
                    kerberosTicketTgt.getFlags(),
                    kerberosTicketTgt.getAuthTime(),
                    kerberosTicketTgt.getStartTime(),
                    kerberosTicketTgt.getEndTime(),
                    kerberosTicketTgt.getRenewTill(),
                    kerberosTicketTgt.getClientAddresses());
            } catch (KrbException e) {

                I18NException.throwGSSException(GSSException.NO_CRED,
                        0,
                        stringTable[1],
                        new String[] { e.toString() });
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.NO_CRED,
                        0,
                        stringTable[3],
                        new String[] { e.toString() });
            }

            if (result != null && keys != null) {
                try {
                    result.setServiceKeys(keys);
                } catch (Exception e) {
                    I18NException.throwGSSException(
                        GSSException.FAILURE,
                        0,
                        stringTable[0],
                        new String[] { e.toString()});
                }
            }
        } else {
            if (kerberosKeys != null) {
                keys = new EncryptionKey[kerberosKeys.length];
                for (int i = 0; i < kerberosKeys.length; i++) {
                    keys[i] = new EncryptionKey(
                        kerberosKeys[i].getEncoded(),
                        kerberosKeys[i].getKeyType(),
                        kerberosKeys[i].getVersionNumber());
                }
                try {
                    result = new Credentials(kerberosKeys[0].getPrincipal().getName(), keys);
                } catch (KrbException e) {
                    I18NException.throwGSSException(
                        GSSException.NO_CRED,
                        0,
                        stringTable[1],
                        new String[] { e.toString()});
                }
            }
        }

        if (result == null) {
            I18NException.throwGSSException(GSSException.NO_CRED,
                0,
                stringTable[2],
                new String[] { servPrincipal });
        }
        return result;
    }

    // Accessors for the helper classes of this package
    static Subject getSubject(KerberosTokenConsumer consumer) {
        return consumer.subject;
    }

    static boolean isUsingSubjectCreds(KerberosTokenConsumer consumer) {
        return consumer.useSubjectCreds;
    }

    static Subject setSubject(KerberosTokenConsumer consumer, Subject subject) {
        consumer.subject = subject;
        return subject;
    }

    static Debug getDebug(KerberosTokenConsumer consumer) {
        return consumer.debug;
    }
}
