/*
 * Keeps a list of mechanism, provider and factory entries in preference order. The list is built
 * from the installed security providers and changed by moving a provider to the front or the end.
 * A mechanism may appear once per provider. Lookups take its first entry, and the mechanism lists
 * drop repeats while keeping first-seen order. Each provider's properties are scanned for the
 * mechanism prefix, and every advertised factory class is loaded and instantiated as soon as it is
 * read.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms that providers advertise, in the order in which they are
 * preferred. A provider advertises a mechanism with the property
 * GSS_PROVIDER_PROPERTY_PREFIX + oid, whose value names its MechanismFactory.
 */
class MechanismRegistry {

    /**
     * One provider's offer of one mechanism, with a factory instance made when the entry was read.
     */
    private static final class Entry {
        final Oid mech;
        final Provider provider;
        final MechanismFactory factory;

        Entry(Oid mech, Provider provider, MechanismFactory factory) {
            this.mech = mech;
            this.provider = provider;
            this.factory = factory;
        }
    }

    /**
     * Earlier entries are preferred; the same mechanism from different providers may appear more
     * than once.
     */
    private final List<Entry> entries = new ArrayList<Entry>();

    // Whatever the mapping scheme, a mechanism maps to the first provider that
    // advertises it.
    MechanismRegistry(int mappingScheme) {
        // Security.getProviders returns providers in preference order, so an earlier provider's
        // entry comes first and wins lookups.
        for (Provider p : Security.getProviders())
            entries.addAll(advertised(p, null));
    }

    void addProviderAtFront(Provider p, Oid mech) throws GSSException {
        // p's entries move to the front, ahead of every other provider for those mechanisms. A
        // provider that does not advertise mech throws BAD_MECH and leaves the list unchanged.
        entries.addAll(0, replace(p, mech));
    }

    void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
        // Like addProviderAtFront, except that p ranks last, so it serves only mechanisms that no
        // earlier entry offers.
        entries.addAll(replace(p, mech));
    }

    Oid[] getMechs() {
        return mechs().toArray(new Oid[0]);
    }

    Oid[] getMechsForName(Oid nameType) {
        List<Oid> result = new ArrayList<Oid>();
        for (Oid mech : mechs()) {
            // Each mechanism is tested with the factory of its first entry.
            if (nameType.containedIn(getMechanismFactory(mech).getNameTypes()))
                result.add(mech);
        }
        return result.toArray(new Oid[0]);
    }

    Oid[] getNamesForMech(Oid mech) throws GSSException {
        MechanismFactory factory = getMechanismFactory(mech);
        // Null when no entry offers the mechanism.
        if (factory == null)
            throw new GSSException(GSSException.BAD_MECH);
        return factory.getNameTypes();
    }

    MechanismFactory getMechanismFactory(Oid mech) {
        for (Entry e : entries) {
            if (e.mech.equals(mech))
                return e.factory;
        }
        return null;
    }

    private Set<Oid> mechs() {
        Set<Oid> result = new LinkedHashSet<Oid>();
        for (Entry e : entries)
            result.add(e.mech);
        return result;
    }

    // The entries of p for mech (all of p's when mech is null), taken out of the list
    private List<Entry> replace(Provider p, Oid mech) throws GSSException {
        // Reading p's offers first means that a provider with nothing to offer fails before the
        // list is touched.
        List<Entry> added = advertised(p, mech);
        if (added.isEmpty())
            throw new GSSException(GSSException.BAD_MECH);
        for (Entry a : added)
            entries.removeIf(e -> e.provider.equals(p) && e.mech.equals(a.mech));
        return added;
    }

    private static List<Entry> advertised(Provider p, Oid mech) {
        List<Entry> result = new ArrayList<Entry>();
        for (String key : p.stringPropertyNames()) {
            if (!key.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX))
                continue;
            try {
                // The part of the key after the prefix is parsed as a dotted OID; a key whose
                // suffix is not one throws and is skipped.
                Oid oid = new Oid(key.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
                if (mech != null && !mech.equals(oid))
                    continue;
                // The factory class is loaded through the provider's class loader and built with
                // its no-argument constructor. Any failure to load, cast or construct skips that
                // key.
                Class<?> c = Class.forName(p.getProperty(key), true, p.getClass().getClassLoader());
                result.add(new Entry(oid, p,
                        (MechanismFactory) c.getDeclaredConstructor().newInstance()));
            } catch (Exception e) {
                // not a mechanism entry
            }
        }
        return result;
    }
}
