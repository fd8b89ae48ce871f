/*
 * Holds a Kerberos time as epoch milliseconds and compares it against now or another time, using a
 * skew that is read from Config on every comparison.
 */
package com.ibm.security.krb5.internal;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;

/**
 * KerberosTime ::= GeneralizedTime (UTC, whole seconds), to which an
 * authenticator adds its microseconds. Times are compared within the clock
 * skew of krb5.conf (clockskew in libdefaults, in seconds; 300 by default).
 */
public class KerberosTime {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'");
    private static final long DEFAULT_SKEW = 300;

    private long millis;

    public KerberosTime(boolean initToNow) {
        // false gives the epoch, 0 milliseconds.
        millis = initToNow ? System.currentTimeMillis() : 0;
    }

    public KerberosTime(ASN1Encodable der) {
        // The pattern accepts only whole seconds with a Z suffix, so a time with fractional
        // seconds fails to parse.
        millis = LocalDateTime.parse(ASN1GeneralizedTime.getInstance(der).getTimeString(), FORMAT)
            .toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    public void setMicroSeconds(int usec) {
        // Replaces the millisecond part with usec/1000: 1500 ms with usec 250999 gives 1000 + 250
        // = 1250 ms.
        millis = millis - millis % 1000 + usec / 1000;
    }

    public boolean inClockSkew() {
        // True when the time lies within the skew on either side of now.
        return Math.abs(millis - System.currentTimeMillis()) <= clockSkew();
    }

    public boolean greaterThanWRTClockSkew(KerberosTime time) {
        // True only when this time is later than the other by more than the skew.
        return millis - time.millis > clockSkew();
    }

    public Date toDate() {
        return new Date(millis);
    }

    /**
     * A missing file, a missing setting or a value that is not a number all fall back to 300
     * seconds; the result is in milliseconds.
     */
    private static long clockSkew() {
        long skew = DEFAULT_SKEW;
        try {
            skew = Long.parseLong(Config.getInstance().getDefault("clockskew", "libdefaults"));
        } catch (Exception e) {
            // no krb5.conf or no clockskew in it
        }
        return skew * 1000;
    }
}
