/*
 * Checks whether installed packages are signed by certificates whose SHA-256 fingerprints appear
 * in a caller-supplied allowlist. Certificates are read through PackageManager and hashed by
 * sha256Hex into 64-character uppercase hex. matchesAllowlist then compares them after both sides
 * pass through normalizeSha256 and isValidSha256Hex. verifyCallingUid checks every package sharing
 * a UID, while verifyTargetPackage checks one named package; both report a VerificationResult with
 * a reason string. The object keeps no state between calls.
 */
package io.lorvorio.core.security

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.security.MessageDigest

/**
 * Verifies the signing certificates of the calling app and the target app against an allowlist of SHA-256 certificate fingerprints.
 */
object SigningVerifier {

    /**
     * Outcome of a check; observedSha256 is empty when no certificates were read or the check
     * stopped before reading them.
     */
    data class VerificationResult(
        val trusted: Boolean,
        val packageName: String?,
        val observedSha256: Set<String>,
        val reason: String,
    )

    /**
     * Verifies that the package(s) associated with a given UID have certificates matching the allowlist.
     */
    fun verifyCallingUid(
        context: Context,
        uid: Int,
        allowlist: Set<String>,
        packageName: String? = null,
    ): VerificationResult {
        /**
         * A UID can map to several packages when they share a user ID, so the array may hold more
         * than one name.
         */
        val packages = context.packageManager.getPackagesForUid(uid)
        if (packages.isNullOrEmpty()) {
            return VerificationResult(
                trusted = false,
                packageName = null,
                observedSha256 = emptySet(),
                reason = "No package registered for UID $uid",
            )
        }

        /**
         * An expected package that the UID does not own fails before any certificate is read, and
         * the result names the UID's first package instead.
         */
        if (packageName != null && packageName !in packages) {
            return VerificationResult(
                trusted = false,
                packageName = packages.first(),
                observedSha256 = emptySet(),
                reason = "Expected $packageName for UID $uid",
            )
        }

        /**
         * Falls back to the first package when none was expected; only this package's fingerprints
         * are returned on success.
         */
        val trustedPackage = packageName ?: packages.first()
        var trustedObserved: Set<String> = emptySet()
        /**
         * Every package under the UID must pass, and the first failure returns at once, so
         * packages after it are not checked.
         */
        for (candidate in packages) {
            val observed = getPackageSigningSha256(context, candidate)
            if (!matchesAllowlist(observed, allowlist)) {
                return VerificationResult(
                    trusted = false,
                    packageName = candidate,
                    observedSha256 = observed,
                    reason = "Untrusted certificate for $candidate",
                )
            }
            if (candidate == trustedPackage) {
                trustedObserved = observed
            }
        }

        return VerificationResult(
            trusted = true,
            packageName = trustedPackage,
            observedSha256 = trustedObserved,
            reason = "Verified",
        )
    }

    /**
     * Returns the set of uppercase SHA-256 fingerprints of this app's signing certificates.
     * Returns an empty set if signing information cannot be extracted.
     */
    fun getAppSigningSha256(context: Context): Set<String> {
        return getPackageSigningSha256(context, context.packageName)
    }

    /**
     * Returns the set of uppercase SHA-256 fingerprints for an installed package.
     */
    fun getPackageSigningSha256(context: Context, packageName: String): Set<String> {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            )
            // A package without signing info or signers yields an empty set, which
            // matchesAllowlist always rejects.
            val signingInfo = packageInfo.signingInfo ?: return emptySet()

            val certs: Array<Signature> = signingInfo.apkContentsSigners ?: return emptySet()

            // Each signer becomes one fingerprint, and identical certificates collapse into one
            // set entry.
            certs.map { signature ->
                sha256Hex(signature.toByteArray())
            }.toSet()
        } catch (e: Throwable) {
            // Any failure, including a package that is not installed, yields an empty set instead
            // of an exception.
            emptySet()
        }
    }

    fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each byte prints as two uppercase hex digits, so a 32-byte digest gives 64 characters;
        // byte 0x0A becomes "0A".
        return digest.digest(bytes).joinToString("") { "%02X".format(it) }
    }

    /**
     * Returns true if every normalized fingerprint in [observed] is valid and present in [allowlist].
     */
    fun matchesAllowlist(observed: Set<String>, allowlist: Set<String>): Boolean {
        // Allowlist entries that fail validation after normalizing are dropped without failing the
        // check.
        val trustedAllowlist = allowlist
            .map(::normalizeSha256)
            .filter(::isValidSha256Hex)
            .toSet()
        // An empty usable allowlist or an empty observed set never matches.
        if (trustedAllowlist.isEmpty() || observed.isEmpty()) return false

        val observedHashes = observed
            .map(::normalizeSha256)
            .toSet()
        // Unlike allowlist entries, one malformed observed fingerprint rejects the whole set.
        if (observedHashes.any { !isValidSha256Hex(it) }) return false

        // All signers must be allowlisted; a single certificate outside the list fails the check.
        return observedHashes.all { it in trustedAllowlist }
    }

    /**
     * Verifies that [packageName] is signed with a certificate in the allowlist.
     */
    fun verifyTargetPackage(
        context: Context,
        packageName: String,
        allowlist: Set<String>,
    ): VerificationResult {
        val observed = getPackageSigningSha256(context, packageName)
        // Handled separately so the reason tells a missing package apart from a certificate
        // mismatch.
        if (observed.isEmpty()) {
            return VerificationResult(
                trusted = false,
                packageName = packageName,
                observedSha256 = emptySet(),
                reason = "Package not installed or missing signing info",
            )
        }
        val trusted = matchesAllowlist(observed, allowlist)
        return VerificationResult(
            trusted = trusted,
            packageName = packageName,
            observedSha256 = observed,
            reason = if (trusted) "Verified" else "Certificate mismatch for $packageName",
        )
    }

    fun isValidSha256Hex(value: String): Boolean {
        return value.length == 64 && value.all { it in '0'..'9' || it in 'A'..'F' }
    }

    /**
     * Example: "ab:cd ef" becomes "ABCDEF", so colon-separated fingerprints compare equal to plain
     * hex.
     */
    fun normalizeSha256(value: String): String =
        value.replace(":", "").replace(" ", "").trim().uppercase()
}
