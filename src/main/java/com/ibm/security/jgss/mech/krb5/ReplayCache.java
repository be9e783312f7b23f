/*
 * Decides whether a Kerberos authenticator has been seen before, per named cache, by storing
 * authenticators in a ring of time buckets that together span twice the configured clock skew.
 * getInstance returns the cache registered under an id in a shared static map, creating it on
 * first use. Callers must call setTime with the current time before isReplay, because isReplay
 * reads lastTime both to slide its window and to report activity to the cleaner. A static
 * initializer reads the clock skew from the Kerberos configuration and, unless a boolean system
 * property disables it, starts a daemon ReplayCacheCleaner that empties caches left idle.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.IOException;
import java.security.AccessController;
import java.util.Arrays;
import java.util.HashMap;

import org.ietf.jgss.GSSException;

class ReplayCache {
    private String name;
    private static final HashMap caches = new HashMap();
    private static Debug debug = new Debug();
    private static int clockSkew;
    private int currentBucket;
    private long baseTime;
    private long lastTime;
    private int bucketCount;
    private int purgeThreshold;
    private int bucketWidth;
    private HashMap[] buckets;
    private static ReplayCacheCleaner cleaner;
    private static String[] strings = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
    
    private ReplayCache(String id) {
        name = id;
        currentBucket = 0;
        purgeThreshold = 10000;
        bucketWidth = 5000;
        // enough buckets of bucketWidth ms to cover twice the clock skew, rounded up
        double numberOfBuckets = clockSkew * 2000.0 / bucketWidth + 2.0;
        bucketCount = clockSkew * 2000 / bucketWidth + 2;
        // Integer division truncates, so the double copy detects a remainder and adds one bucket;
        // with clockSkew 300 both give 122 buckets, while with 301 the int gives 122 and the
        // double 122.4, so 123 are used.
        if (numberOfBuckets > bucketCount) ++bucketCount;
        buckets = new HashMap[bucketCount];
        // Registering here is what lets a later getInstance with the same id return this same
        // instance instead of a new one.
        caches.put(name, this);
        ReplayCache.debug.out(Debug.OPTS_CAT_CONTEXT, ReplayCache.strings[4] + bucketCount);
    }
    
    static ReplayCache getInstance(final String id) throws GSSException {
        // A null id is rejected with GSSException.FAILURE before the map lookup.
        if (id == null) I18NException.throwGSSException(GSSException.FAILURE, 0, ReplayCache.strings[5]);
        ReplayCache instance = (ReplayCache)caches.get(id);
        if (instance == null) instance = new ReplayCache(id);
        return instance;
    }
    
    /**
     * This is the reference time for the window; it must be set before each isReplay call.
     */
    void setTime(final KerberosTime currentTime) {
        lastTime = currentTime.getTime();
    }
    
    /**
     * Returns true either when the authenticator time falls outside the window [baseTime, baseTime
     * + bucketCount * bucketWidth) or when a stored authenticator with an equal key has an
     * identical ASN.1 encoding; otherwise it stores the authenticator and returns false.
     */
    boolean isReplay(Authenticator auth) throws GSSException {
        if (auth == null) I18NException.throwGSSException(GSSException.FAILURE, 0, strings[14]);
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[16] + auth.getTime().getTime() + strings[15] + lastTime);
        // With the cleaner disabled nothing is recorded, so idle caches are never emptied in the
        // background.
        if (!cleaner.disabled) {
            registerWithCleaner();
        }
        // A zero baseTime marks a cache that has not yet been used; the window then starts
        // clockSkew seconds before lastTime, e.g. lastTime 1,000,000 ms with skew 300 gives
        // baseTime 700,000, and an authenticator at 712,345 lands in bucket 2.
        if (baseTime == 0L) {
            baseTime = lastTime - clockSkew * 1000;
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[13] + baseTime);
            currentBucket = 0;
            long firstDiff = auth.getTime().getTime() - baseTime;
            // Times before the window start or beyond its last bucket are reported as replays, so
            // they are rejected rather than stored.
            if (firstDiff < 0L || firstDiff / bucketWidth >= bucketCount) {
                return true;
            }
            int bucketInsert = (int)(firstDiff / bucketWidth);
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[12] + auth.getTime().getTime() + strings[11] + bucketInsert);
            buckets[bucketInsert] = new HashMap();
            buckets[bucketInsert].put(new AuthenticatorKey(this, auth), auth);
            return false;
        }
        // The window start moves with lastTime, and purgeDiff measures how far baseTime has fallen
        // behind it.
        long firstSkew = lastTime - clockSkew * 1000;
        long purgeDiff = firstSkew - baseTime;
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[10] + purgeDiff + strings[9] + purgeDiff / bucketWidth);
        // Buckets are dropped only once the lag reaches 10,000 ms; a lag of 12,000 ms with 5,000
        // ms buckets purges 2 buckets and advances baseTime by 10,000.
        if (purgeDiff >= purgeThreshold) {
            purgeBuckets((int)(purgeDiff / bucketWidth));
        }
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[8] + auth.getTime().getTime());
        long authDiff = auth.getTime().getTime() - baseTime;
        if (authDiff < 0L || authDiff / bucketWidth >= bucketCount) {
            return true;
        }
        // Offsets are relative to baseTime, but the ring has rotated by currentBucket; with 122
        // buckets, currentBucket 120 and authDiff 15,000, the offset 3 maps to index 1.
        int bucketInsert = ((int)(authDiff / bucketWidth) + currentBucket) % bucketCount;
        AuthenticatorKey ae = new AuthenticatorKey(this, auth);
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[7] + bucketInsert + strings[6] + authDiff);
        if (buckets[bucketInsert] == null) {
            buckets[bucketInsert] = new HashMap();
            buckets[bucketInsert].put(ae, auth);
            return false;
        }
        if (buckets[bucketInsert].containsKey(ae)) {
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[17] + ae);
            final Authenticator testAuth = (Authenticator)buckets[bucketInsert].get(ae);
            byte[] testAuthBytes = null;
            byte[] authBytes = null;
            try {
                testAuthBytes = testAuth.asn1Encode();
                authBytes = auth.asn1Encode();
            }
            catch (Asn1Exception asn1Exception) {}
            catch (IOException ex) {}
            // only an identical encoding counts as a replay
            if (Arrays.equals(testAuthBytes, authBytes)) {
                debug.out(Debug.OPTS_CAT_CONTEXT, strings[17] + ae);
                return true;
            }
            // A key match with a different encoding is not a replay, and the new authenticator is
            // not stored, so the earlier one stays in the bucket.
            return false;
        }
        buckets[bucketInsert].put(ae, auth);
        return false;
    }
    
    String getName() {
        return name;
    }
    
    /**
     * The cleaner compares this recorded time to the wall clock to judge whether the cache is
     * idle.
     */
    private void registerWithCleaner() {
        cleaner.recordTime(name, lastTime);
    }
    
    /**
     * Clears up to count buckets starting at currentBucket, never more than the whole ring. If
     * count covers the ring, the window restarts at lastTime minus the skew with currentBucket 0;
     * otherwise baseTime advances by whole buckets and currentBucket rotates by the same number,
     * keeping offsets consistent.
     */
    private void purgeBuckets(final int count) {
        int iterations = 0;
        if (count >= bucketCount) {
            iterations = bucketCount;
        }
        else {
            iterations = count;
        }
        for (int i = 0; i < iterations; ++i) {
            int bkt = (currentBucket + i) % bucketCount;
            if (buckets[bkt] != null) {
                debug.out(Debug.OPTS_CAT_CONTEXT, ReplayCache.strings[0] + bkt);
                buckets[bkt].clear();
                buckets[bkt] = null;
            }
        }
        if (count >= bucketCount) {
            baseTime = lastTime - clockSkew * 1000;
            currentBucket = 0;
            debug.out(Debug.OPTS_CAT_CONTEXT, ReplayCache.strings[2] + baseTime);
        }
        else {
            baseTime += bucketWidth * iterations;
            currentBucket = (currentBucket + iterations) % bucketCount;
            debug.out(Debug.OPTS_CAT_CONTEXT, ReplayCache.strings[1] + currentBucket + ReplayCache.strings[3] + baseTime);
        }
    }
    
    static Debug getDebug() {
        return debug;
    }
    
    static HashMap getCaches() {
        return caches;
    }
    
    /**
     * Hands out the array itself, not a copy, so the cleaner can clear and null entries in place.
     */
    static HashMap[] getBuckets(final ReplayCache rc) {
        return rc.buckets;
    }
    
    // single-character constants get an extra XOR before decoding
    private static char[] decodeChars(final String value) {
        char[] asc = value.toCharArray();
        if (asc.length == 1) {
            asc[0] ^= 'z';
        }
        return asc;
    }
    
    // decodes an obfuscated string constant with a repeating five-character XOR key
    private static String decodeString(final char[] asc) {
        for (int i = 0, j = asc.length; i < j; ++i) {
            switch (i % 5) {
                case 0: {
                    asc[i] ^= 'c';
                    break;
                }
                case 1: {
                    asc[i] ^= 'G';
                    break;
                }
                case 2: {
                    asc[i] ^= 'x';
                    break;
                }
                case 3: {
                    asc[i] ^= 'c';
                    break;
                }
                default: {
                    asc[i] ^= 'z';
                    break;
                }
            }
        }
        return new String(asc).intern();
    }
    
    static {
        try {
            final Config config = Config.getInstance();
            final String clockSkewName = decodeString(decodeChars(""));
            final String sectionName = decodeString(decodeChars(""));
            // Integer.MIN_VALUE signals that no value was configured; in that case, as on a
            // KrbException, the skew defaults to 300 seconds.
            if ((ReplayCache.clockSkew = config.getDefaultIntValue(clockSkewName, sectionName)) == Integer.MIN_VALUE) {
                ReplayCache.clockSkew = 300;
            }
        }
        catch (KrbException e) {
            ReplayCache.clockSkew = 300;
        }
        boolean disabled = false;
        try {
            // The flag is read inside a privileged block; any failure leaves the cleaner enabled.
            disabled = AccessController.doPrivileged(new SystemBooleanPropertyAction());
        }
        catch (Exception ex) {
            disabled = false;
        }
        // The cleaner is created even when disabled so isReplay can always read its disabled flag;
        // its interval is twice the skew, e.g. 600 seconds for a skew of 300.
        cleaner = new ReplayCacheCleaner(clockSkew * 2);
        if (!disabled) {
            // One priority step below the class-loading thread, and as a daemon it does not keep
            // the JVM running.
            cleaner.setPriority(Thread.currentThread().getPriority() - 1);
            cleaner.setDaemon(true);
            cleaner.start();
        }
        else {
            cleaner.disabled = true;
        }
    }
}
