package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 *
 * <p> Concrete implementation of the GSSName interface. Apart from the
 * methods defined in the interface, this class includes additional
 * methods for internal use so that individual mechanism names may be
 * acquired from this name.
 *
 */
public class GSSNameImpl implements GSSName {
    private String name = null;
    private Oid stringNameType = null;
    private Oid defaultMech = GSSManagerImpl.getKrb5MechType();
    private GSSNameSpi nameSpi = null;
    private GSSManagerImpl manager = null;
    private Hashtable<Oid, GSSNameSpi> mechSpis = new Hashtable<Oid, GSSNameSpi>(4);

    private static Charset charset = null;

    static byte[] header = new byte[] {0x04, 0x01};
    private Debug debug = new Debug();

    public static Oid NT_HOSTBASED_SERVICE_RFC2743 = null;

    private final static String [] messages = new String [] {
	unscramble(scrambledChars("")),
	unscramble(scrambledChars("")),
	unscramble(scrambledChars("")),
	unscramble(scrambledChars("")),
	unscramble(scrambledChars("")),
	unscramble(scrambledChars("")),
	unscramble(scrambledChars("")),
	unscramble(scrambledChars("")),
	unscramble(scrambledChars("")),
	unscramble(scrambledChars("")),
	unscramble(scrambledChars(""))
    };

    static {
        try {
            charset = Charset.forName(messages[7]);
            NT_HOSTBASED_SERVICE_RFC2743 =
                new Oid(messages[10]);
        } catch (Exception e) {
            Debug d = new Debug();
            d.out(Debug.OPTS_CAT_CREDENTIAL, unscramble(scrambledChars("")) + e);
        }
    }

    /**
     * Creates a concrete implementation of the GSSName interface
     * representing the supplied string with the given name type,
     * canonicalized for the default mechanism.
     */
    GSSNameImpl(GSSManagerImpl manager, String str, Oid mech)
        throws GSSException {
        this(manager, str, mech, null);
    }

    /**
     * Creates a concrete implementation of the GSSName interface
     * representing the supplied bytes with the given name type,
     * canonicalized for the default mechanism.
     */
    GSSNameImpl(GSSManagerImpl manager, byte[] bytes, Oid mech)
        throws GSSException {
        this(manager, bytes, mech, null);
    }

    /**
     * Creates a concrete implementation of the GSSName interface for
     * the supplied mechanism.
     *
     * @param str the name represented as a string
     * @param stringNameType an Oid specifying the type of the supplied
     *         name
     * @param mech an Oid specifying the mechanism that will process
     *             this name
     */
    GSSNameImpl(GSSManagerImpl manager,
                String str,
                Oid stringNameType,
                Oid mech) throws GSSException {

        if (str == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                        messages[5]);

        this.stringNameType = stringNameType;
        this.manager = manager;
        this.name = str;

        canonicalize(mech == null ? defaultMech : mech);
    }

    /**
     * Creates a concrete implementation of the GSSName interface for
     * the supplied mechanism.
     *
     * @param bytes the name represented as a byte array
     * @param stringNameType an Oid specifying the type of the supplied
     *         name
     * @param mech an Oid specifying the mechanism that will process
     *             this name
     */
    GSSNameImpl(GSSManagerImpl manager,
                byte[] bytes,
                Oid stringNameType,
                Oid mech) throws GSSException {

        if (bytes == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                        messages[5]);

        this.stringNameType = stringNameType;
        this.manager = manager;

        if (stringNameType != null && stringNameType.equals(NT_EXPORT_NAME)) {
            GSSNameSpi ns = importExportName(bytes);
            Oid mechOid = ns.getMechanism();
            name = ns.toString(); // set string representation of name
            mechSpis.put(mechOid, ns); // shortcut, add spi to cache
            nameSpi = ns;
            if (mech == null)
                mech = mechOid; // an exported name is for its own mechanism
        } else {
            // Decode the bytes with a platform-dependent charset,
            // falling back to the default charset.
            try {
		if(com.ibm.security.krb5.internal.util.PlatformCheck.usesAlternateCharset()) {
	        	charset = Charset.forName(messages[6]);
        	} else {
	        	charset = Charset.forName(messages[7]);
        	}
		name = new String(bytes, charset);
            } catch (Exception e) {
                name = new String(bytes);
            }
        }

        canonicalize(mech == null ? defaultMech : mech);
    }


    public boolean equals(GSSName other) throws GSSException {
        if (this == other) {
            return true;
        }

        if (other == null) {
            return false;
        }

        // An anonymous name shouldn't equal another anonymous name.
        if (isAnonymous()) {
            return false;
        }
        if (other.isAnonymous()) {
            return false;
        }

        if (!(other instanceof GSSNameImpl)) {
            return false;
        }

        // Compare the names as this name's mechanism holds them, without
        // adding an element to either name
        GSSNameImpl that = (GSSNameImpl) other;
        GSSNameSpi element = that.mechSpis.get(nameSpi.getMechanism());
        if (element == null)
            element = createMechSpi(that.name, that.stringNameType, nameSpi.getMechanism());
        return nameSpi.equals(element);
    }

    public boolean equals(Object another) {
        try {
            return equals((GSSName) another);
        } catch (Exception e) {
            return false;
        }
    }

    public int hashCode() {
        return describe().hashCode();
    }

    // string representation of name!
    private String describe() {
        int size = mechSpis.size();
        String result = "";
        if (size > 0) {
            result += size+"";
            Vector<String> v = new Vector<String>(size);
            for (Enumeration<GSSNameSpi> e = mechSpis.elements();e.hasMoreElements(); ) {
                GSSNameSpi ns = e.nextElement();
                v.add(ns.getMechanism()+""+ns.toString());
            }
            // sort the array out to force equal string repr for the same
            // set of names
            String comp[] = v.toArray(new String[0]);
            Arrays.sort(comp);
            for (int i=0;i<comp.length;i++) {
                result+=""+comp[i];
            }
        } else { // no name spi's
            if (stringNameType != null) {
                result += ""+name;
            } else {
                result += ""+name;
            }
        }
        return result;
    }


    /**
     * Canonicalizes this name for a particular mechanism type.
     *
     * @param type an Oid specifying the mechanism for which to canonicalize
     *        this name
     * @return a GSSName representing this name in the
     *        specified mechanism type
     * @throws GSSException
     */
    public GSSName canonicalize(Oid type) throws GSSException {
        if (type == null)
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                messages[8]);

        GSSNameSpi ms = mechSpis.get(type);
        if (ms == null) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, messages[9]);
            ms = createMechSpi(name, stringNameType, type); // try create one!
            mechSpis.put(type, ms); // add it to cache
            nameSpi = ms;
        }

        return new GSSNameImpl(manager, ms);
    }


    /**
     * Returns the exported flat buffer representation of this name.
     * @return byte array representing this name
     * @throws GSSException
     */
    public byte[] export() throws GSSException {
        if (!isMN()) {
            I18NException.throwGSSException(GSSException.NAME_NOT_MN, 0,
                                 messages[3]);
        }

        try {
            GSSNameSpi ns = mechSpis.elements().nextElement();

            Oid mech  = ns.getMechanism();
            byte[] mechOidBytes = mech.getDER();

            byte[] nameBytes = ns.export();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // write header bytes
            bytes.write(header, 0, header.length);

            // write mech oid stuff
            bytes.write(((mechOidBytes.length>>>8) & 0xff)); // writeshort
            bytes.write((mechOidBytes.length>>>0) & 0xff);
            bytes.write(mechOidBytes, 0, mechOidBytes.length);

            // write name size
            bytes.write(((nameBytes.length>>>24) & 0xff)); // writeInt
            bytes.write(((nameBytes.length>>>16) & 0xff));
            bytes.write(((nameBytes.length>>>8) & 0xff));
            bytes.write((nameBytes.length>>>0) & 0xff);

            bytes.write(nameBytes, 0, nameBytes.length);

            return bytes.toByteArray();
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                                messages[4],
                                new String[] {e.toString()});
            return null;
        }
    }



    /**
     * Returns the string representation of this name.
     * @return the string name representation
     */
    public String toString() {
        if (nameSpi != null) {
            return nameSpi.toString();
        } else {
            return name;
        }
    }

    /**
     * Returns the Oid of the name type of this name.
     * @return an Oid representing the string name type
     * @throws GSSException
     */
    public Oid getStringNameType() throws GSSException {
        if (nameSpi != null) { // has mechSpi already
            return nameSpi.getStringNameType();
        } else {
            return stringNameType;
        }
    }

    /**
     * Is this an anonymous name?
     * @return true if this is an anonymous name, false otherwise
     */
    public boolean isAnonymous() {
        if (stringNameType != null) {
            return stringNameType.equals(GSSName.NT_ANONYMOUS);
        } else if (nameSpi != null) { // has mechSpi already
            return nameSpi.isAnonymousName();
        }
        return false;
    }

    // is this a mechanism name (MN)?
    public boolean isMN() {
        return (mechSpis.size()==1);
    }

    // return the mechName
    public GSSNameSpi getMechName(Oid oid) {
        return mechSpis.get(oid);
    }


    /*
     * Parses an exported name token into an internal mechanism
     * representation.
     */
    private GSSNameSpi importExportName(byte[] bytes) throws GSSException {
        int octPos = 0;

        if (bytes.length < 2) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                messages[0],
                new Integer[] { bytes.length});
        }

        if (bytes[0] != header[0] || bytes[1] != header[1]) {
            String got = (""+Integer.toHexString(bytes[0])+
                "" +Integer.toHexString(bytes[1])+"");

            String expected = (""+Integer.toHexString(header[0])+
                "" +Integer.toHexString(header[1])+"");
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                messages[1],
                new String[] {got, expected});
        }
        octPos += 2;


        // parse mech oid length
        if (bytes.length < octPos + 2) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                messages[0],
                new Integer[] { bytes.length});
        }
        int mechOidLen = ((bytes[octPos]   & 0xff) << 8) +
                           ((bytes[octPos+1] & 0xff) << 0);
        octPos +=2;

        // parse mechanism oid
        if (bytes.length < octPos + mechOidLen) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                messages[0],
                new Integer[] { bytes.length});
        }
        byte[] mechOidBytes = new byte[mechOidLen];
        System.arraycopy(bytes, octPos, mechOidBytes, 0, mechOidBytes.length);
        octPos += mechOidLen;
        Oid mechOid = new Oid(mechOidBytes);
        if (mechOid == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                    messages[2]);
        }

        // parse id buffer
        if (bytes.length < octPos + 4) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                messages[0],
                new Integer[] { bytes.length});
        }
        int idSize = ((bytes[octPos]   & 0xff) << 24) +
                     ((bytes[octPos+1] & 0xff) << 16) +
                     ((bytes[octPos+2] & 0xff) << 8)  +
                     ((bytes[octPos+3] & 0xff) << 0);
        octPos+=4;

        if (idSize < 0 || bytes.length - octPos < idSize) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                messages[0],
                new Integer[] { bytes.length});
        }
        byte[] mechData = new byte[idSize];
        System.arraycopy(bytes, octPos, mechData, 0, mechData.length);
        return createSpi(mechData, mechOid);
    }

    private GSSNameSpi createSpi(byte[] data, Oid type)
        throws GSSException {
         return manager.createNameSpi(data, GSSName.NT_EXPORT_NAME, type);
    }

    private GSSNameSpi createMechSpi(String str, Oid type, Oid mech)
        throws GSSException {
        return manager.createNameSpi(str, type, mech);
    }


    /**
     * Creates a name wrapping the given mechanism name.
     */
    GSSNameImpl(GSSManagerImpl manager, GSSNameSpi ns) {
        this.manager = manager;
        Oid mech = ns.getMechanism();
        mechSpis.put(mech, ns); // add it to cache.
        nameSpi = ns;
        stringNameType = ns.getStringNameType();
        name = ns.toString();
    }


  // first decoding step: a single char is xored with "A"
  private static char[] scrambledChars(String unscrambled) {
    char [] chars=unscrambled.toCharArray();
    if (chars.length <2){
      if (chars.length !=0){
        chars[0] ^=(char)65;
      }
    }
    return chars;
  }

  // second decoding step: every char is xored with a five-value key
  private static String unscramble(char[] scrambled) {
    for (int i=0;i<scrambled.length;i++){
      switch(i%5){
        case 0:  scrambled[i] ^=(char)28;
                 break;
        case 1:  scrambled[i] ^=(char)108;
                 break;
        case 2:   scrambled[i] ^=(char)90;
                 break;
        case 3:   scrambled[i] ^=(char)6;
                 break;
        default:  scrambled[i] ^=(char)65;
      }
    }
    return new String(scrambled).intern();
  }

}
