/*
 * Holds one credential element per mechanism, in the order they were added, and answers the
 * GSSCredential queries by combining the elements or picking one. Construction adds each requested
 * mechanism through add, which asks the manager for the element; a null mechanism means Kerberos
 * V5. After dispose the map is null, and every query, add included, throws NO_CRED through
 * elements().
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A credential made of one element for each of its mechanisms.
 */
public class GSSCredentialImpl implements GSSCredential {
    private final GSSManagerImpl manager;
    /**
     * LinkedHashMap keeps insertion order, which getName relies on for the first element and
     * getMechs for its array order.
     */
    private Map<Oid, GSSCredentialSpi> elements = new LinkedHashMap<Oid, GSSCredentialSpi>();

    GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
        // Default credential: no name, the default lifetime and the default mechanism.
        this(manager, null, DEFAULT_LIFETIME, (Oid) null, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid mech, int usage)
        throws GSSException {
        this(manager, name, lifetime, new Oid[] {mech}, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid[] mechs, int usage)
        throws GSSException {
        this.manager = manager;
        // A null array becomes a single null entry, which add maps to the default mechanism. An
        // empty array adds nothing and leaves a credential with no elements.
        if (mechs == null)
            mechs = new Oid[] {null};
        for (Oid mech : mechs)
            add(name, lifetime, lifetime, mech, usage);
    }

    /**
     * Wraps an element made elsewhere, such as a delegated credential, keyed by the mechanism the
     * element reports.
     */
    GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi cred) {
        this.manager = manager;
        elements.put(cred.getMechanism(), cred);
    }

    public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage)
        throws GSSException {
        if (mech == null)
            mech = GSSManagerImpl.getKrb5MechType();
        if (mech == null)
            throw new GSSException(GSSException.BAD_MECH);
        // Only one element per mechanism; this check comes before any element is created.
        if (elements().containsKey(mech))
            throw new GSSException(GSSException.DUPLICATE_ELEMENT);
        GSSNameSpi nameSpi = null;
        if (name != null)
            nameSpi = ((GSSNameImpl) name.canonicalize(mech)).getMechName(mech);
        elements.put(mech,
                manager.createMechCredential(nameSpi, initLifetime, acceptLifetime, usage, mech));
    }

    public void dispose() throws GSSException {
        if (elements != null) {
            // If one element's dispose throws, the rest stay undisposed and the map stays set.
            for (GSSCredentialSpi element : elements.values())
                element.dispose();
            elements = null;
        }
    }

    public GSSName getName() throws GSSException {
        // The name of the first element added; with no elements, the iterator throws
        // NoSuchElementException.
        return manager.createName(elements().values().iterator().next().getName());
    }

    public GSSName getName(Oid mech) throws GSSException {
        return manager.createName(getElement(mech).getName());
    }

    public int getRemainingLifetime() throws GSSException {
        // Starts at INDEFINITE_LIFETIME and takes the minimum over the lifetimes each element can
        // use. For example, an INITIATE_ONLY element with 300 and an INITIATE_AND_ACCEPT element
        // with 600 to initiate and 100 to accept give 100.
        int lifetime = INDEFINITE_LIFETIME;
        for (GSSCredentialSpi element : elements().values()) {
            if (element.getUsage() != ACCEPT_ONLY)
                lifetime = Math.min(lifetime, element.getInitLifetime());
            if (element.getUsage() != INITIATE_ONLY)
                lifetime = Math.min(lifetime, element.getAcceptLifetime());
        }
        return lifetime;
    }

    public int getRemainingInitLifetime(Oid mech) throws GSSException {
        return getElement(mech).getInitLifetime();
    }

    public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        return getElement(mech).getAcceptLifetime();
    }

    public int getUsage() throws GSSException {
        // An element counts toward initiate unless it is ACCEPT_ONLY, and toward accept unless it
        // is INITIATE_ONLY. One INITIATE_ONLY and one ACCEPT_ONLY element together give
        // INITIATE_AND_ACCEPT; no elements at all give ACCEPT_ONLY.
        boolean initiate = false, accept = false;
        for (GSSCredentialSpi element : elements().values()) {
            initiate |= element.getUsage() != ACCEPT_ONLY;
            accept |= element.getUsage() != INITIATE_ONLY;
        }
        return (initiate && accept) ? INITIATE_AND_ACCEPT : initiate ? INITIATE_ONLY : ACCEPT_ONLY;
    }

    public int getUsage(Oid mech) throws GSSException {
        return getElement(mech).getUsage();
    }

    public Oid[] getMechs() throws GSSException {
        return elements().keySet().toArray(new Oid[0]);
    }

    // The element of one mechanism
    GSSCredentialSpi getElement(Oid mech) throws GSSException {
        // A mechanism the credential lacks throws BAD_MECH rather than returning null.
        GSSCredentialSpi element = elements().get(mech);
        if (element == null)
            throw new GSSException(GSSException.BAD_MECH);
        return element;
    }

    private Map<Oid, GSSCredentialSpi> elements() throws GSSException {
        if (elements == null)
            throw new GSSException(GSSException.NO_CRED);
        return elements;
    }
}
