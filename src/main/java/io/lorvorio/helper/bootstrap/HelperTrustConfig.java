/*
 * Decides which dialer package is trusted by checking its signing certificate digest against an
 * allow-list. The allow-list string is split, normalized and filtered down to well-formed SHA-256
 * hex. SigningVerifier then checks each candidate package against that set.
 */
package io.lorvorio.helper.bootstrap;

import android.content.Context;

import io.lorvorio.core.security.SigningVerifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public abstract class HelperTrustConfig {
    // Allowed dialer signing digests, separated by commas, semicolons or newlines.
    public static final Set<String> getAllowedDialerSha256(Context context) {
        // A limit of -1 keeps trailing empty pieces, so each piece must pass the validity check
        // below before it is kept.
        String[] parts = "4FFA478C2E968CAEFFA6E2719E4B577F96F99A947BED1CF18D4113EBB507DF0C".split("[,;\n]", -1);
        List<String> normalized = new ArrayList<>(parts.length);
        for (String part : parts) {
            normalized.add(SigningVerifier.INSTANCE.normalizeSha256(part));
        }
        List<String> valid = new ArrayList<>();
        for (String digest : normalized) {
            if (SigningVerifier.INSTANCE.isValidSha256Hex(digest)) {
                valid.add(digest);
            }
        }
        // Converting to a set collapses digests that are equal after normalizing.
        return CollectionsKt.toSet(valid);
    }

    public static final String resolveTrustedDialerPackage(Context context) {
        Set<String> allowedSha256 = getAllowedDialerSha256(context);
        Iterable<String> candidates = CollectionsKt.listOf("io.lorvorio.dialer");
        String trustedPackage = null;
        Iterator<String> iterator = candidates.iterator();

        while(iterator.hasNext()) {
            String candidate = iterator.next();
            if (SigningVerifier.INSTANCE.verifyTargetPackage(context, candidate, allowedSha256).getTrusted()) {
                trustedPackage = candidate;
                break;
            }
        }

        // Null means no candidate's signature matched an allowed digest.
        return trustedPackage;
    }
}
