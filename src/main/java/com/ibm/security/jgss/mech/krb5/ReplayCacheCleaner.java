/*
 * Background thread that empties the buckets of replay caches that have gone idle.
 * ReplayCache.isReplay reports each cache's last reference time through recordTime; after each
 * sleep of intervalMillis the thread compares every recorded time with the wall clock and, when it
 * is at least one interval old, clears and nulls all buckets of that cache while holding the
 * cache's monitor. Recorded names are never removed, so each cache once reported is checked on
 * every pass.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.util.Enumeration;
import java.util.Hashtable;

class ReplayCacheCleaner extends Thread {
    long intervalMillis;
    Hashtable timestamps;
    boolean disabled;
    private static String[] strings;
    
    ReplayCacheCleaner(final int intervalSeconds) {
        timestamps = new Hashtable();
        // The seconds are multiplied as an int before widening, so 600 seconds gives 600,000 ms.
        intervalMillis = intervalSeconds * 1000;
    }
    
    public synchronized void recordTime(final String cacheName, final long time) {
        timestamps.put(cacheName, new Long(time));
    }
    
    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(intervalMillis);
            }
            catch (InterruptedException ex) {}
            ReplayCache.getDebug().out(Debug.OPTS_CAT_CONTEXT, ReplayCacheCleaner.strings[0]);
            final long currentTime = System.currentTimeMillis();
            final Enumeration names = timestamps.keys();
            while (names.hasMoreElements()) {
                final String name = (String)names.nextElement();
                // Caches are found by name in ReplayCache's shared map, the same key used by
                // recordTime.
                final ReplayCache rc = (ReplayCache)ReplayCache.getCaches().get(name);
                synchronized (rc) {
                    // empty every bucket of a cache that has been idle for a full interval
                    final long timeDiff = currentTime - (Long)timestamps.get(name);
                    if (timeDiff >= intervalMillis) {
                        ReplayCache.getDebug().out(Debug.OPTS_CAT_CONTEXT, ReplayCacheCleaner.strings[1]);
                        for (int i = 0; i < ReplayCache.getBuckets(rc).length; ++i) {
                            if (ReplayCache.getBuckets(rc)[i] != null) {
                                ReplayCache.getBuckets(rc)[i].clear();
                                ReplayCache.getBuckets(rc)[i] = null;
                            }
                        }
                    }
                }
            }
        }
    }
    
    // decodes an obfuscated string constant with a repeating five-character XOR key
    private static String decodeString(final char[] asc) {
        for (int i = 0, j = asc.length; i < j; ++i) {
            switch (i % 5) {
                case 0: {
                    asc[i] ^= 'A';
                    break;
                }
                case 1: {
                    asc[i] ^= '\u0011';
                    break;
                }
                case 2: {
                    asc[i] ^= '(';
                    break;
                }
                case 3: {
                    asc[i] ^= '&';
                    break;
                }
                default: {
                    asc[i] ^= 'K';
                    break;
                }
            }
        }
        return new String(asc).intern();
    }
    
    static {
        ReplayCacheCleaner.strings = new String[] { decodeString("".toCharArray()), decodeString("".toCharArray()) };
    }
}
