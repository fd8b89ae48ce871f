/*
 * Implements GSSManager by handing mechanism lookup and provider ordering to a MechanismRegistry
 * built in each constructor. The name, credential and context objects it creates receive this
 * manager, so they can call back into the createNameSpi, createMechCredential and
 * createMechContext methods. Each of those fetches the MechanismFactory for a mechanism OID and
 * reports BAD_MECH when none is registered. Mechanism OIDs are parsed once at class load, and two
 * static helpers read system properties under a privileged action.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSManagerImpl extends GSSManager {
	/**
	 * Set once per constructor and never reassigned; every mechanism query and provider change
	 * goes through it.
	 */
	private MechanismRegistry registry = null;
	/**
	 * Public, static and non-final; these fields stay null if their parse in the static block
	 * fails.
	 */
	public static Oid MECH_TYPE_KRB5;
	public static Oid MECH_TYPE_KRB5_RFC1510;
	public static Oid MECH_TYPE_SPKM1;
	public static Oid MECH_TYPE_SPKM2;
	public static Oid MECH_TYPE_SPNEGO;

	private static final String[] strings = {
		/*0*/	decodeString(decodeChars("")),
		/*1*/	decodeString(decodeChars("")),
		/*2*/	decodeString(decodeChars("")),
		/*3*/	decodeString(decodeChars("")),
		/*4*/	decodeString(decodeChars("")),
		/*5*/	decodeString(decodeChars("")),
		/*6*/	decodeString(decodeChars("")),
		/*7*/	decodeString(decodeChars("")),
		/*8*/	decodeString(decodeChars("")) };

	static {
		// Parsed in the order listed, so a failure leaves that field and every later one null. For
		// example, if SPKM1 fails, SPKM2 and SPNEGO stay null while both Kerberos OIDs are set.
		// The error is printed only if the credential category is enabled.
		try {
			MECH_TYPE_KRB5 = new Oid(strings[4]);
			MECH_TYPE_KRB5_RFC1510 = new Oid(strings[6]);
			MECH_TYPE_SPKM1 = new Oid(strings[8]);
			MECH_TYPE_SPKM2 = new Oid(strings[5]);
			MECH_TYPE_SPNEGO = new Oid(strings[7]);
		} catch (Exception e) {
			new Debug().out(Debug.OPTS_CAT_CREDENTIAL,
					decodeString(decodeChars("")) + e);
		}
	}

	public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";
	public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN = GSS_PROVIDER_PROPERTY_PREFIX
			.length();

	public GSSManagerImpl(int mappingScheme) throws GSSException {
		registry = new MechanismRegistry(mappingScheme);
	}

	public GSSManagerImpl() throws GSSException {
		// -1 is passed as the mapping scheme; how it is interpreted is up to MechanismRegistry.
		registry = new MechanismRegistry(-1);
	}
  
	public Oid[] getMechs() {
		return registry.getMechs();
	}

	public Oid[] getMechsForName(Oid nameType) {
		return registry.getMechsForName(nameType);
	}

	public Oid[] getNamesForMech(Oid mech) throws GSSException {
		return registry.getNamesForMech(mech);
	}

	public GSSName createName(String nameStr, Oid nameType) throws GSSException {
		// Each createName overload passes this manager, so the new name can build mechanism
		// elements later through createNameSpi.
		return new GSSNameImpl(this, nameStr, nameType);
	}

	public GSSName createName(byte[] name, Oid nameType) throws GSSException {
		return new GSSNameImpl(this, name, nameType);
	}

	public GSSName createName(String nameStr, Oid nameType, Oid mech)
			throws GSSException {
		return new GSSNameImpl(this, nameStr, nameType, mech);
	}

	public GSSName createName(byte[] name, Oid nameType, Oid mech)
			throws GSSException {
		return new GSSNameImpl(this, name, nameType, mech);
	}

	public GSSCredential createCredential(int usage) throws GSSException {
		return new GSSCredentialImpl(this, usage);
	}

	public GSSCredential createCredential(GSSName name, int lifetime, Oid mech,
			int usage) throws GSSException {
		return new GSSCredentialImpl(this, name, lifetime, mech, usage);
	}

	public GSSCredential createCredential(GSSName name, int lifetime,
			Oid mechs[], int usage) throws GSSException {
		return new GSSCredentialImpl(this, name, lifetime, mechs, usage);
	}

	public GSSContext createContext(GSSName peer, Oid mech,
			GSSCredential cred, int lifetime) throws GSSException {
		return new GSSContextImpl(this, peer, mech, cred, lifetime);
	}

	public GSSContext createContext(GSSCredential myCred) throws GSSException {
		return new GSSContextImpl(this, myCred);
	}

	public GSSContext createContext(byte[] interProcessToken)
			throws GSSException {
		return new GSSContextImpl(this, interProcessToken);
	}

	public void addProviderAtFront(Provider p, Oid mech)
			throws GSSException {
		registry.addProviderAtFront(p, mech);
	}

	public void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
		registry.addProviderAtEnd(p, mech);
	}

	/**
	 * A missing property means true. Otherwise Boolean.parseBoolean applies, so any text other
	 * than a case-insensitive "true" gives false.
	 */
	public static boolean useSubjectCredsOnly() {
		String result = AccessController
				.doPrivileged(new SubjectCredsAction());

		if (result == null)
			return true;
		else
			return Boolean.parseBoolean(result);
	}


	/**
	 * Returns null if the KRB5 OID could not be parsed at class load.
	 */
	static final Oid getKrb5MechType() {
		return MECH_TYPE_KRB5;
	}

	MechanismFactory getMechanismFactory(Oid mech) {
		return registry.getMechanismFactory(mech);
	}

	GSSNameSpi createNameSpi(String printableName, Oid nameType, Oid mech)
		throws GSSException
	{
		MechanismFactory factory = getMechanismFactory(mech);
		// When no factory is registered, BAD_MECH is raised with message key strings[2] and the
		// OID's text as its argument.
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH,
					0, strings[2],
					new String[] {mech.toString()});
		return factory.getNameElement(printableName, nameType);
	}

	GSSNameSpi createNameSpi(byte[] externalName, Oid nameType, Oid mech)
		throws GSSException
	{
		MechanismFactory factory = getMechanismFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH,
					0, strings[2],
					new String[] {mech.toString()});
		return factory.getNameElement(externalName, nameType);
	}

	public GSSCredentialSpi createMechCredential(GSSNameSpi name,
			 int initLifetime, int acceptLifetime, int usage, Oid mech)
		throws GSSException
	{
		MechanismFactory factory = getMechanismFactory(mech);

		// Credential failures use message key strings[0]; context failures use strings[1].
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH,
					0, strings[0],
					new String[] {mech.toString()});
		return factory.getCredentialElement(name, initLifetime, acceptLifetime,
				usage);
	}

	/**
	 * The createMechContext overloads differ only in the factory method they call: one for an
	 * initiator with a peer, one for an acceptor credential, one with a parent context, and one
	 * rebuilt from an inter-process token.
	 */
	public GSSContextSpi createMechContext(GSSNameSpi peer, GSSCredentialSpi cred,
		 int lifetime, Oid mech) throws GSSException
	{
		MechanismFactory factory = getMechanismFactory(mech);

		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH,
					0, strings[1],
					new String[] {mech.toString()});
		return factory
				.getMechanismContext(peer, cred, lifetime);
	}

	public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mech)
			throws GSSException {
		MechanismFactory factory = getMechanismFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH,
					0, strings[1],
					new String[] {mech.toString()});
		return factory.getMechanismContext(myCred);
	}

	public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mech,
			GSSContext parentContext) throws GSSException 
	{
		MechanismFactory factory = getMechanismFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH,
					0, strings[1],
					new String[] {mech.toString()});
		return factory
				.getMechanismContext(myCred, parentContext);
	}

	public GSSContextSpi createMechContext(byte[] interProcessToken, Oid mech)
			throws GSSException
	{
		MechanismFactory factory = getMechanismFactory(mech);
		if (factory == null)
			I18NException.throwGSSException(GSSException.BAD_MECH,
					0, strings[1],
					new String[] {mech.toString()});
		return factory.getMechanismContext(interProcessToken);
	}

	/**
	 * Wraps an already-created mechanism name element in a GSSNameImpl bound to this manager.
	 */
	public GSSNameImpl createName(GSSNameSpi expSpi)
			throws GSSException {
		return new GSSNameImpl(this, expSpi);
	}

	GSSCredentialImpl createCredentialImpl(GSSCredentialSpi cred)
			throws GSSException {
		return new GSSCredentialImpl(this, cred);
	}

 	public static boolean useAllCreds() {
		String result = AccessController
				.doPrivileged(new AllCredsAction());

		// True only when the property is present and equals strings[3], ignoring case; a missing
		// or different value gives false.
		return ((result != null) && strings[3].equalsIgnoreCase(result));
	}

	// Single-character strings get an extra XOR on their only character.
	private static char[] decodeChars(String s) {
		char[] ret = s.toCharArray();
		if (ret.length == 1) {
			ret[0] ^= 0x68;
		}
		return ret;
	}

	/**
	 * Applies the same in-place, position-modulo-5 XOR as Debug, but with its own five keys, and
	 * interns the result.
	 */
	private static String decodeString(char[] ca) {
		char[] ret = ca;
		for (int i = 0; i < ret.length; i++) {
			switch (i % 5) {
				case 0:	ret[i] ^= 18; break;
				case 1:	ret[i] ^= 44; break;
				case 2:	ret[i] ^= 1; break;
				case 3:	ret[i] ^= 115; break;
				default: ret[i] ^= 104;
			}
		}
		return new String(ret).intern();
	}
}
