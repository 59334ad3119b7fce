/*
 * Issues short-lived random hex tokens and keeps them in a shared map with their expiry times.
 * Each issue first prunes expired entries. When the map is still full, it evicts the entry that
 * expires soonest, so the map stays at six entries or fewer when every issue goes through
 * issueInternalSecret. That method holds a lock on INSTANCE, so concurrent callers do not
 * interleave the prune, eviction and insert.
 */
package io.lorvorio.helper.bootstrap;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ShellLaunchSecurity {
    public static final ShellLaunchSecurity INSTANCE = new ShellLaunchSecurity();
    /**
     * Default lifetime of a token issued by issueInternalSecret: one minute.
     */
    private static final long TOKEN_TTL_MS = 60000L;
    private static final int MAX_PENDING_TOKENS = 6;
    public static final SecureRandom random = new SecureRandom();
    public static final ConcurrentHashMap<String, IssuedToken> pendingTokens = new ConcurrentHashMap<>();

    public static String issueInternalSecret() {
        long nowMs = System.currentTimeMillis();
        synchronized (INSTANCE) {
            return issueToken(TOKEN_TTL_MS, nowMs);
        }
    }

    public static String issueToken(long ttlMs, long nowMs) {
        pruneExpired(nowMs);
        // Checked after pruning, so a live token is evicted only when six tokens are still
        // unexpired.
        if (pendingTokens.size() >= MAX_PENDING_TOKENS) {
            // Evict the token that expires first.
            Iterator<Map.Entry<String, IssuedToken>> iterator = pendingTokens.entrySet().iterator();
            String oldestKey;
            if (!iterator.hasNext()) {
                oldestKey = null;
            } else {
                Map.Entry<String, IssuedToken> oldest = iterator.next();
                if (!iterator.hasNext()) {
                    oldestKey = oldest.getKey();
                } else {
                    long oldestExpiry = oldest.getValue().expiresAtMs;

                    while(true) {
                        Map.Entry<String, IssuedToken> candidate = iterator.next();
                        long candidateExpiry = candidate.getValue().expiresAtMs;
                        // The strict comparison keeps the first entry seen among entries with the
                        // same expiry.
                        if (Long.compare(oldestExpiry, candidateExpiry) > 0) {
                            oldest = candidate;
                            oldestExpiry = candidateExpiry;
                        }

                        if (!iterator.hasNext()) {
                            oldestKey = oldest.getKey();
                            break;
                        }
                    }
                }
            }

            if (oldestKey != null) {
                pendingTokens.remove(oldestKey);
            }
        }

        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Formatting a byte with %02x yields two digits even for negative values (for example,
            // -1 becomes "ff"), so each token is 64 hex characters.
            builder.append(String.format("%02x", b));
        }
        String token = builder.toString();
        // Lifetimes under one second are raised to one second: a ttlMs of 200 at nowMs 5000 stores
        // an expiry of 6000.
        long effectiveTtlMs = ttlMs < 1000L ? 1000L : ttlMs;
        pendingTokens.put(token, new IssuedToken(nowMs + effectiveTtlMs));
        return token;
    }

    public static void pruneExpired(long nowMs) {
        Iterator<Map.Entry<String, IssuedToken>> iterator = pendingTokens.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, IssuedToken> entry = iterator.next();
            long expiresAtMs = entry.getValue().expiresAtMs;
            // Only entries whose expiry is strictly before nowMs are removed, so a token that
            // expires exactly now is kept.
            if (Long.compare(expiresAtMs, nowMs) < 0) {
                iterator.remove();
            }
        }

    }

    /**
     * Equality and hashing use only the expiry time.
     */
    public static final class IssuedToken {
        public final long expiresAtMs;

        public IssuedToken(long expiresAtMs) {
            this.expiresAtMs = expiresAtMs;
        }

        public final String toString() {
            return "IssuedToken(expiresAtMs=" + this.expiresAtMs + ")";
        }

        public final int hashCode() {
            return Long.hashCode(this.expiresAtMs);
        }

        public final boolean equals(Object other) {
            if (this != other) {
                if (!(other instanceof IssuedToken)) {
                    return false;
                }

                IssuedToken token = (IssuedToken)other;
                if (this.expiresAtMs != token.expiresAtMs) {
                    return false;
                }
            }

            return true;
        }
    }
}
