/*
 * Wraps a Kerberos PrincipalName as a GSS-API name element. There are three ways to build one:
 * from a string plus name-type OID, from a byte array, or from an existing PrincipalName. A byte
 * array is either an exported-name token (a 4-byte length prefix) or text that is decoded to a
 * string first. The string path runs initName, which validates the type and records nameType, and
 * then resolveName. resolveName canonicalizes host-based service names and finds their realm from
 * configuration. It appends the configured default realm to user names that have no '@'. It then
 * checks realm permission before it builds principalName. The static fields charset, krb5MechOid
 * and nameTypes are set once in the static block and shared by all instances; export also
 * reassigns charset on each call.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.util.PlatformCheck;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.Provider;

import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5NameElement
  implements GSSNameSpi {
  /**
   * Stays null until a constructor resolves or decodes a name. equals, export, toString and
   * getRealm each test for null before using it.
   */
  private PrincipalName principalName = null;
  private Debug debug = new Debug();
  /**
   * Set only by initName. Elements built from an export token or from a PrincipalName leave it
   * null, so isAnonymousName returns false for them and getStringNameType returns null.
   */
  private Oid nameType = null;
  private static Oid krb5MechOid = null;
  /**
   * Static and reassigned by every export call, so all instances share whichever charset was
   * chosen last.
   */
  private static Charset charset;
  /**
   * getNameTypes returns this array itself, and initName accepts only the OIDs it contains.
   */
  private static final Oid[] nameTypes;
  private static final String[] strings = { decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
    decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")) };
  static {

    // A failure here is only logged, so whichever of charset or krb5MechOid had not been assigned
    // stays null. In that case the last nameTypes entry is null.
    try
    {
      charset = Charset.forName(strings[33]);
      krb5MechOid = new Oid(strings[34]);
    } catch (Exception e) {
      new Debug().out(Debug.OPTS_CAT_CREDENTIAL, 
        decodeString(toCharArrayXor("")) + e);
    }

    nameTypes = new Oid[] { GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_USER_NAME, GSSName.NT_MACHINE_UID_NAME, GSSName.NT_STRING_UID_NAME, GSSName.NT_EXPORT_NAME, GSSName.NT_ANONYMOUS, GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743, krb5MechOid };
  }
  public Provider getProvider() {
    return Krb5MechFactory.getKrb5Provider();
  }
  /**
   * Returns false, not an exception, for other mechanisms' names, for anonymous names on either
   * side, and when either principal is missing. Otherwise it delegates to PrincipalName.equals.
   */
  public boolean equals(GSSNameSpi name)
    throws GSSException
  {
    if ((name == null) || (!(name instanceof Krb5NameElement)) || (isAnonymousName()) || (name.isAnonymousName()))
    {
      return false;
    }
    Krb5NameElement other = (Krb5NameElement)name;

    if ((principalName != null) && (other.principalName != null)) {
      return principalName.equals(other.principalName);
    }
    return false;
  }
  /**
   * The output is a 4-byte big-endian length followed by the encoded principal string. For
   * example, a string that encodes to 20 bytes gives 00 00 00 14 and then those 20 bytes, 24 bytes
   * in all. A missing principal yields an empty array, with no header at all.
   */
  public byte[] export() throws GSSException
  {
    if (principalName == null) {
      return new byte[0];
    }
    try
    {
      String str = principalName.toString();
      // The platform check runs on every call, so the charset can differ between platforms but is
      // fixed within one.
      if (PlatformCheck.usesAlternateCharset())
        charset = Charset.forName(strings[21]);
      else {
        charset = Charset.forName(strings[33]);
      }
      byte[] n = str.getBytes(charset);
      int len = n.length;
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      // The most significant byte is written first, matching the order in which decodeExportName
      // rebuilds the length.
      bout.write(len >>> 24 & 0xFF);
      bout.write(len >>> 16 & 0xFF);
      bout.write(len >>> 8 & 0xFF);
      bout.write(len >>> 0 & 0xFF);
      bout.write(n, 0, len);
      return bout.toByteArray();
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[32], 
        new String[] { e.toString() });
    }

    return null;
  }

  public Oid getMechanism()
  {
    return Krb5MechFactory.getKrb5Mechanism();
  }

  @Override
  public String toString()
  {
    String name = null;

    if (principalName != null) {
      name = principalName.toString();
    }

    return name;
  }

  public boolean isAnonymousName()
  {
    if ((nameType != null) && 
      (nameType.equals(GSSName.NT_ANONYMOUS))) {
      return true;
    }
    return false;
  }

  static Oid[] getNameTypes()
  {
    return nameTypes;
  }

  /**
   * Reads the 4-byte big-endian length, checks that the buffer holds that many bytes after the
   * header, and copies them out. Bytes past the declared length are ignored. For example, 00 00 00
   * 05 followed by five bytes needs a buffer of at least 9 bytes.
   */
  private PrincipalName decodeExportName(byte[] buf) throws GSSException {
    int i = 0;

    // A buffer shorter than 4 bytes cannot hold the length header.
    if (buf.length < 4 + i) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[22], 
        new Integer[] { buf.length });
    }

    // After this line i is 4, so the payload starts at offset 4.
    int len = ((buf[(i++)] & 0xFF) << 24) + ((buf[(i++)] & 0xFF) << 16) + ((buf[(i++)] & 0xFF) << 8) + ((buf[(i++)] & 0xFF) << 0);

    if (buf.length < len + i) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[22], 
        new Integer[] { buf.length });
    }

    byte[] b = new byte[len];
    System.arraycopy(buf, i, b, 0, len);

    String princ = null;
    try {
      if (PlatformCheck.usesAlternateCharset()) {
        princ = new String(b, strings[21]);
      } else {
        princ = new String(b, strings[23]);
      }
    } catch (Exception e) {
      // On any decoding failure the platform default charset is used instead.
      princ = new String(b);
    }

    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[20] + 
      princ);
    try
    {
      return new PrincipalName(princ);
    } catch (KrbException e) {
      I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), strings[5], 
        new String[] { e.toString() });
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[17], 
        new String[] { e.toString() });
    }

    return null;
  }

  /**
   * str must be non-null. A null type defaults to NT_USER_NAME, and a type outside getNameTypes()
   * is rejected with BAD_NAMETYPE before any field is set.
   */
  private void initName(String str, Oid type)
    throws GSSException
  {
    if (str == null) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[24]);
    }

    Oid oidType = type;
    if (oidType == null)
      oidType = GSSName.NT_USER_NAME;
    else if (!oidType.containedIn(getNameTypes())) {
      I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[25], 
        new String[] { oidType.toString() });
    }

    nameType = oidType;
    resolveName(str, oidType);
  }

  Krb5NameElement(String name, Oid type)
    throws GSSException
  {
    initName(name, type);
  }

  /**
   * Only NT_EXPORT_NAME skips initName, so an element built that way keeps nameType null. Any
   * other type is decoded to text and resolved like a string name.
   */
  Krb5NameElement(byte[] name, Oid type)
    throws GSSException
  {
    if (name == null) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[24]);
    }
    if ((type != null) && (type.equals(GSSName.NT_EXPORT_NAME))) {
      principalName = decodeExportName(name);
      return;
    }
    String str = null;
    try {
      if (PlatformCheck.usesAlternateCharset()) {
        str = new String(name, strings[21]);
      } else {
        str = new String(name, strings[23]);
      }
    } catch (UnsupportedEncodingException e) {
      str = new String(name);
    }
    initName(str, type);
  }

  /**
   * Takes the principal as given, with no name resolution, no permission check and no nameType.
   */
  Krb5NameElement(PrincipalName p)
    throws GSSException
  {
    if (p == null) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[24]);
    }

    principalName = p;
  }

  /**
   * Builds two strings: name, which becomes principalName, and permName, which is used only for
   * the realm permission check. It also picks the Kerberos name-type code that both strings are
   * parsed with.
   */
  private void resolveName(String str, Oid type) throws GSSException {
    String name = str;
    // name used for the realm permission check, without the appended realm
    String permName = str;
    int krbNameType;
    if ((type.equals(GSSName.NT_HOSTBASED_SERVICE)) || (type.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)))
    {
      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[19] + name);
      // canonicalizeHost returns "instance@host" with the host in lower case; an input without '@'
      // gets the local host name.
      name = canonicalizeHost(name);
      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[13] + name);
      int pos = name.indexOf('@');
      if (pos == -1) {
        String value = strings[9];
        I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[3], 
          new String[] { value, name });
      }
      String servicePrincipal = name.replace('@', '/');
      String host = name.substring(pos + 1);
      // Strips a trailing port, so "h1.dom.test:88" becomes "h1.dom.test". Because the test is pos
      // > 0, a colon at index 0 is not treated as a port separator.
      pos = host.lastIndexOf(':');
      if (pos > 0) {
        host = host.substring(0, pos);
      }
      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[15] + host);

      Config config = null;
      try {
        config = Config.getInstance();
      } catch (KrbException e) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, strings[11], 
          new String[] { e.toString() });
      }

      String defaultRealm = config.getDefault(host, strings[6]);
      if (defaultRealm == null) {
        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[18]);
        int point;
        // Falls back to the domain suffix with its leading dot, so "h1.dom.test" becomes
        // ".dom.test". If configuration still gives nothing, the realm is that suffix without the
        // dot in upper case, "DOM.TEST". A host with no dot uses a configured default instead.
        if ((point = host.indexOf('.')) != -1) {
          host = host.substring(point);
        } else {
          host = null;
        }

        if (host != null) {
          debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[12] + host);
          defaultRealm = config.getDefault(host, strings[6]);
          if (defaultRealm == null) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[8]);
            
            defaultRealm = host.substring(1).toUpperCase();
          }
        } else {
          debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[2]);
          defaultRealm = config.getDefault(strings[14], strings[10]);
        }
      }
      // Last resort before failing with BAD_NAME is the library-wide default realm.
      if (defaultRealm == null) {
        defaultRealm = getDefaultRealm();
      }

      if (defaultRealm == null) {
        I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[4], 
          new String[] { servicePrincipal });
      }
      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[16] + defaultRealm);

      // The permission check uses the service principal without the realm that is appended on the
      // next line.
      permName = servicePrincipal;
      name = servicePrincipal + "" + defaultRealm;

      // Code 3 is the host-based service type; nameTypeForOid and oidForNameType use the same
      // value.
      krbNameType = 3;
    }
    else
    {
      if (type.equals(GSSName.NT_USER_NAME)) {
        Config config = null;
        try {
          config = Config.getInstance();
        } catch (Exception e) {
          I18NException.throwGSSException(GSSException.FAILURE, 0, strings[11], 
            new String[] { e.toString() });
        }

        // The '@' test looks at the caller's original string, and only then is the configured
        // default realm appended.
        if (str.indexOf('@') == -1) {
          String defaultRealm = config.getDefault(strings[14], strings[10]);
          name = name + "" + defaultRealm;
        }

        krbNameType = PrincipalName.KRB_NT_PRINCIPAL;
      } else {
        // Other accepted types go through nameTypeForOid: the Kerberos mechanism OID gives
        // KRB_NT_PRINCIPAL, and the rest give 0.
        krbNameType = nameTypeForOid(type);
      }
    }

    try {
      // This runs before principalName is assigned, so a denied check leaves the element without a
      // principal and the constructor fails.
      checkRealmPermission(new PrincipalName(permName, krbNameType));
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[17], 
        new String[] { e.toString() });
    }
    try
    {
      principalName = new PrincipalName(name, krbNameType);
    } catch (KrbException e) {
      I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), strings[5], 
        new String[] { e.toString() });
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[17], 
        new String[] { e.toString() });
    }

    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[7] + 
      principalName.toString());
  }

  /**
   * Checks only when the principal's realm was deduced, AUTODEDUCEREALM is false and a security
   * manager is installed. A denial becomes a plain FAILURE, and the SecurityException's detail is
   * dropped.
   */
  private void checkRealmPermission(PrincipalName pName) throws GSSException {
    if ((pName.isRealmDeduced()) && 
      (!Realm.AUTODEDUCEREALM)) {
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
        try {
          sm.checkPermission(new ServicePermission("" + pName.getRealmAsString(), ""));
        }
        catch (SecurityException e) {
          throw new GSSException(GSSException.FAILURE);
        }
      }
    }
  }

  public Oid getStringNameType()
  {
    return nameType;
  }

  /**
   * Maps Kerberos name-type codes back to OIDs: 0 and 1 give NT_USER_NAME, 3 gives
   * NT_HOSTBASED_SERVICE, and 2 or any other code throws BAD_NAMETYPE.
   */
  private static Oid oidForNameType(int krbNameType) throws GSSException
  {
    Oid result = null;
    switch (krbNameType) {
    case 0:
    case 1:
      result = GSSName.NT_USER_NAME;
      break;
    case 3:
      result = GSSName.NT_HOSTBASED_SERVICE;
      break;
    case 2:
    default:
      I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[0], 
        new Integer[] { krbNameType });
    }

    return result;
  }

  /**
   * Unrecognized OIDs fall through to 0 rather than throwing.
   */
  private static int nameTypeForOid(Oid type)
    throws GSSException
  {
    int result = 0;
    if ((type.equals(GSSName.NT_USER_NAME)) || (type.equals(krb5MechOid)))
    {
      result = PrincipalName.KRB_NT_PRINCIPAL;
    }
    else if ((type.equals(GSSName.NT_HOSTBASED_SERVICE)) || (type.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)))
    {
      result = 3;
    }

    return result;
  }

  private String canonicalizeHost(String host) throws GSSException {
    try {
      String atSign = "@";
      int pos;
      String hostPart;
      String instance;
      if ((pos = host.indexOf('@')) == -1)
      {
        hostPart = InetAddress.getLocalHost().getHostName();
        instance = host;
      } else {
        if (host.startsWith(atSign)) {
          I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[30], 
            new String[] { host, atSign });
        }

        if (host.endsWith(atSign)) {
          I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[30], 
            new String[] { host, atSign });
        }

        // Reached only after a leading '@' has been rejected, so pos - 1 indexes the character
        // before the separator.
        if (host.charAt(pos - 1) == '\\') {
          I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[26], 
            new String[] { host, atSign });
        }
        if (host.indexOf('@', pos + 1) != -1) {
          I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[28], 
            new String[] { host, atSign });
        }

        hostPart = host.substring(pos + 1);
        instance = host.substring(0, pos);
      }

      Config cfg = Config.getInstance();
      String dnsName = null;
      if (cfg.useDNS_Realm())
      {
        try
        {
          InetAddress address = InetAddress.getByName(hostPart);
          // Looking the name up again from its textual address makes getHostName perform a reverse
          // lookup.
          InetAddress addressCanon = InetAddress.getByName(address.getHostAddress());
          dnsName = addressCanon.getHostName();
          debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[31] + dnsName);
        } catch (Exception ignore) {
          dnsName = null;
          debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[27]);
        }

        if (dnsName != null) {
          hostPart = dnsName;
        }
      }
      return instance + atSign + hostPart.toLowerCase();
    }
    catch (GSSException e) {
      throw e;
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[29], 
        new String[] { e.toString() });
    }

    return null;
  }

  /**
   * Prefers the principal's own realm and falls back to the default realm. It can still return
   * null.
   */
  String getRealm()
  {
    String result = null;

    if (principalName != null) {
      result = principalName.getRealmString();
    }
    if (result == null) {
      result = getDefaultRealm();
    }

    return result;
  }

  PrincipalName getPrincipal()
  {
    return principalName;
  }

  static String getPrincipalString(String user)
    throws GSSException
  {
    return parsePrincipal(user).toString();
  }

  /**
   * The string is always parsed as a host-based service, so it goes through host canonicalization
   * and realm lookup. A null argument is replaced by a fixed default.
   */
  static PrincipalName parsePrincipal(String user)
    throws GSSException
  {
    String principal = user;
    if (principal == null) {
      principal = strings[1];
    }
    Krb5NameElement ele = new Krb5NameElement(principal, GSSName.NT_HOSTBASED_SERVICE);

    return ele.getPrincipal();
  }

  /**
   * Returns null instead of throwing when the configuration cannot be loaded or it has no default
   * realm.
   */
  static String getDefaultRealm()
  {
    String result = null;
    Config cfg = null;
    try {
      cfg = Config.getInstance();
    } catch (KrbException e) {
      return null;
    }
    try {
      result = cfg.getDefaultRealm();
    }
    catch (KrbException e) {
    }
    return result;
  }

  // First stage of decoding an obfuscated string constant: single characters get an extra mask.
  private static char[] toCharArrayXor(String str) {
    // Only a one-character string gets this extra XOR with 0x4C; longer strings are returned
    // unchanged as a char array.
    char[] chars = str.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x4C;
    }
    return chars;
  }

  // Second stage of decoding an obfuscated string constant: every character is masked with a rotating key.
  private static String decodeString(char[] chars)
  {
    int i = 0;
    while (i < chars.length) {
      int r;
      // Each index i is XORed with the key chosen by i % 5; for example, index 7 uses 87. Applying
      // the same sequence again restores the input.
      switch (i % 5) {
      case 0:
        r = 49;
        break;
      case 1:
        r = 67;
        break;
      case 2:
        r = 87;
        break;
      case 3:
        r = 118;
        break;
      default:
        r = 76;
      }
      chars[i] = (char)(chars[i] ^ r);
      i++;
    }
    return new String(chars).intern();
  }
}
