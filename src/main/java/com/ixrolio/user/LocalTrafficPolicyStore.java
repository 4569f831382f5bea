/*
 * Keeps the rule-set files and preference records for a local traffic policy: a site-bypass rule
 * file, an allowlist, and one active adblock artifact taken from a downloaded current copy, an
 * older previous copy, a bundled asset or an empty asset. prepare writes these working files and a
 * salted signature, and returns a PolicyState. markApplied then copies the working files to
 * generation-numbered backups and records them as applied. rollbackToApplied restores those
 * backups, or falls back to an empty applied state. stageVerifiedCandidate and
 * promoteVerifiedCandidate move a downloaded artifact into the current slot. Files are written
 * through a temporary file and a rename, and are used only when their size and SHA-256 match
 * stored values.
 */
package com.ixrolio.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.system.Os;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds only static members. Its synchronized methods lock on the class, so prepare, loadApplied,
 * markApplied, rollbackToApplied and the candidate operations never interleave with each other.
 */
final class LocalTrafficPolicyStore {
    /**
     * The names below are resolved inside rulesetDirectory. site-bypass.json and
     * adblock-active.srs are the working files that both prepared and applied states are checked
     * against.
     */
    static final String SITE_BYPASS_FILE = "site-bypass.json";
    static final String ADBLOCK_BUNDLED_FILE = "adblock-bundled.srs";
    static final String ADBLOCK_EMPTY_FILE = "adblock-empty.srs";
    static final String ADBLOCK_ACTIVE_FILE = "adblock-active.srs";
    static final String ADBLOCK_CANDIDATE_FILE = "adblock-candidate.srs";
    static final String ADBLOCK_CURRENT_FILE = "adblock-current.srs";
    static final String ADBLOCK_PREVIOUS_FILE = "adblock-previous.srs";
    static final String ADBLOCK_ALLOWLIST_FILE = "adblock-allowlist.json";
    /**
     * Used when the adBlockerEnabled preference has never been written.
     */
    static final boolean ADBLOCK_ENABLED_BY_DEFAULT = true;
    /**
     * Holds the user's exception text, which writeAdblockAllowlist normalizes into the allowlist
     * file.
     */
    static final String PREF_ADBLOCK_EXCEPTIONS = "adblockExceptions";
    static final String RULESET_DIRECTORY = "rulesets";

    /**
     * A rule source with no rules. It is written when the allowlist is inactive and when a safe
     * empty site file is needed.
     */
    private static final String EMPTY_SOURCE = "{\"version\":4,\"rules\":[]}\n";
    private static final String ASSET_FILTER = "adblock/orbita-adblock-balanced.srs";
    private static final String ASSET_EMPTY = "adblock/orbita-adblock-empty.srs";
    /**
     * The bundled artifact is accepted only when this manifest and the local one agree on its hash
     * and size.
     */
    private static final String ASSET_MANIFEST = "adblock/manifest.json";
    private static final String ASSET_LOCAL_MANIFEST = "adblock/local-assets.json";
    /**
     * The signature of the last prepared state; prepare bumps the generation whenever it differs
     * from the new signature.
     */
    private static final String PREF_SIGNATURE = "localPolicySignature";
    /**
     * A random salt created once and stored, so that the same inputs keep producing the same
     * signature across calls.
     */
    private static final String PREF_SIGNATURE_SALT = "localPolicySignatureSalt";
    private static final String PREF_GENERATION = "localPolicyGeneration";
    /**
     * The variant currently copied into the active file, or "unavailable" when the chosen source
     * failed verification.
     */
    private static final String PREF_ACTIVE_VARIANT = "localPolicyAdblockVariant";
    /**
     * The signature and variant recorded by markApplied or by writeSafeEmptyAppliedState, as
     * opposed to the prepared ones.
     */
    private static final String PREF_APPLIED_SIGNATURE = "localPolicyAppliedSignature";
    private static final String PREF_APPLIED_VARIANT = "localPolicyAppliedAdblockVariant";

    private LocalTrafficPolicyStore() {
    }

    /**
     * Intent extras take precedence over stored settings. With no intent, the stored mode index,
     * rules and enable flag are used. The allowed flag always comes from settings, so an intent
     * cannot grant adblock by itself.
     */
    static PolicyState prepare(Context context, Intent intent) throws IOException {
        if (context == null) throw new IOException("Application context is missing");
        SharedPreferences settings = context.getSharedPreferences("ixrolio-user", Context.MODE_PRIVATE);
        final String mode;
        final String rules;
        final boolean adblockRequested;
        final boolean adblockAllowed = isAdblockAllowed(settings);
        if (intent != null) {
            // Only a trimmed, exact "exclude" keeps that mode. For example, " exclude " becomes
            // "exclude", but "Exclude" or a missing extra becomes "all".
            mode = "exclude".equals(safe(intent.getStringExtra("siteTunnelMode"), "all")) ? "exclude" : "all";
            rules = safe(intent.getStringExtra("siteTunnelRules"), "");
            adblockRequested = intent.getBooleanExtra("adBlocker", false);
        } else {
            // The stored integer is mapped to a mode name, and any name other than "exclude"
            // becomes "all".
            mode = "exclude".equals(HeadlessConnectPolicy.tunnelModeForIndex(settings.getInt("siteTunnelMode", 0))) ? "exclude" : "all";
            rules = settings.getString("siteTunnelRules", "");
            adblockRequested = isAdblockEnabled(settings);
        }
        return prepare(context, settings, mode, rules, adblockRequested, adblockAllowed);
    }

    /**
     * Returns the last applied state without rewriting the site or adblock files, and throws if
     * the working files no longer match the applied record. The result has both changed flags
     * false and empty site rules, so its rule counts read as zero.
     */
    static synchronized PolicyState loadApplied(Context context) throws IOException {
        if (context == null) throw new IOException("Application context is missing");
        SharedPreferences settings = context.getSharedPreferences("ixrolio-user", Context.MODE_PRIVATE);
        File directory = rulesetDirectory(context);
        File siteFile = new File(directory, SITE_BYPASS_FILE);
        File adblockFile = new File(directory, ADBLOCK_ACTIVE_FILE);
        try {
            // The allowlist follows the current exception text and the current enable and allow
            // flags, even though the other files stay as applied.
            writeAdblockAllowlist(directory, settings, isAdblockEnabled(settings) && isAdblockAllowed(settings));
        } catch (IOException ignored) {
            // A failed allowlist refresh does not prevent loading the applied policy.
        }
        String appliedSignature = settings.getString(PREF_APPLIED_SIGNATURE, "");
        String siteSha = settings.getString("localPolicyAppliedSiteSha256", "");
        long siteSize = settings.getLong("localPolicyAppliedSiteSizeBytes", 0L);
        String adblockSha = settings.getString("localPolicyAppliedAdblockSha256", "");
        long adblockSize = settings.getLong("localPolicyAppliedAdblockSizeBytes", 0L);
        // An empty applied signature means nothing has been applied yet. The working files are
        // checked, not the generation-named backups.
        if (appliedSignature.isEmpty() || !verifiedFile(siteFile, siteSize, siteSha)
                || !verifiedFile(adblockFile, adblockSize, adblockSha)) {
            throw new IOException("Applied local policy failed integrity verification");
        }
        boolean adblockAllowed = isAdblockAllowed(settings);
        boolean adblockEffective = settings.getBoolean("localPolicyAppliedAdblockEffective", false);
        // adblockRequested here reads the current preference, while adblockEffective comes from
        // what was recorded when the state was applied.
        return new PolicyState(
                appliedSignature,
                settings.getString(PREF_APPLIED_VARIANT, "applied"),
                siteSha,
                siteSize,
                adblockSha,
                adblockSize,
                settings.getLong("localPolicyAppliedGeneration", 0L),
                false,
                false,
                settings.getString("localPolicyAppliedSiteMode", "all"),
                DomainRuleNormalizer.Result.empty(),
                isAdblockEnabled(settings),
                adblockAllowed,
                adblockEffective,
                true,
                settings.getString("localPolicyAppliedAdblockFilterVersion", "unknown"),
                settings.getInt("localPolicyAppliedAdblockRuleCount", 0));
    }

    /**
     * When active, the exception text is normalized into rule JSON; otherwise the empty source is
     * written so that no exceptions apply. The file is left untouched if its bytes already match.
     */
    private static void writeAdblockAllowlist(File directory, SharedPreferences settings, boolean active)
            throws IOException {
        String source = active
                ? DomainRuleNormalizer.normalize(settings.getString(PREF_ADBLOCK_EXCEPTIONS, "")).sourceJson()
                : EMPTY_SOURCE;
        writeUtf8IfChanged(new File(directory, ADBLOCK_ALLOWLIST_FILE), source);
    }

    /**
     * Returns false for null settings. When the key is missing it returns the default, true.
     */
    static boolean isAdblockEnabled(SharedPreferences settings) {
        return settings != null && settings.getBoolean("adBlockerEnabled", ADBLOCK_ENABLED_BY_DEFAULT);
    }

    /**
     * The order of checks is: the admin flag, then an explicit stored adblockAllowed value, then
     * the plan name. For example, with no admin flag, no stored key and effectivePlanCode
     * "Premium", the case-insensitive match returns true. prepare stores adblockAllowed, so after
     * the first prepare that stored value decides before the plan is looked at.
     */
    static boolean isAdblockAllowed(SharedPreferences settings) {
        if (settings == null) return false;
        if (settings.getBoolean("accountAdmin", false)) return true;
        if (settings.contains("adblockAllowed")) return settings.getBoolean("adblockAllowed", false);
        String plan = settings.getString("effectivePlanCode", settings.getString("accountPlan", ""));
        return "family".equalsIgnoreCase(plan) || "premium".equalsIgnoreCase(plan);
    }

    /**
     * The site file and allowlist are written first. Then the bundled and empty assets are
     * restored, a fallback applied state is ensured, an adblock source is chosen and copied into
     * the active file, and a signature is computed. Preferences are saved with apply(), so the
     * write is asynchronous.
     */
    private static synchronized PolicyState prepare(Context context, SharedPreferences settings,
                                                    String siteMode, String siteRulesText,
                                                    boolean adblockRequested, boolean adblockAllowed)
            throws IOException {
        File root = new File(context.getFilesDir(), "libbox");
        File directory = new File(root, RULESET_DIRECTORY);
        // A directory that cannot be created aborts the call before any file is written.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create local policy directory");
        }
        // Site rules are parsed only in "exclude" mode. In "all" mode the site file still gets the
        // JSON of an empty result.
        DomainRuleNormalizer.Result siteRules = DomainRuleNormalizer.Result.empty();
        if ("exclude".equals(siteMode)) {
            siteRules = DomainRuleNormalizer.normalize(siteRulesText);
        }
        File siteFile = new File(directory, SITE_BYPASS_FILE);
        writeUtf8IfChanged(siteFile, siteRules.sourceJson());
        writeAdblockAllowlist(directory, settings, adblockRequested && adblockAllowed);

        // If either manifest is unreadable or they disagree, the metadata carries empty hashes and
        // zero sizes. Both ensureAsset calls then fail verification and return false.
        ManifestMetadata metadata = readBundledManifest(context);
        File bundledFile = new File(directory, ADBLOCK_BUNDLED_FILE);
        File emptyFile = new File(directory, ADBLOCK_EMPTY_FILE);
        // The asset is copied out of the APK only when the file on disk does not already verify
        // against the manifest.
        boolean bundledReady = ensureAsset(context, ASSET_FILTER, bundledFile,
                metadata.bundledSizeBytes, metadata.bundledSha256);
        boolean emptyReady = ensureAsset(context, ASSET_EMPTY, emptyFile,
                metadata.emptySizeBytes, metadata.emptySha256);
        // A fallback applied state needs the empty artifact, so nothing is bootstrapped while that
        // artifact is missing.
        if (emptyReady) {
            ensureBootstrapAppliedState(context, settings, directory, emptyFile, metadata);
        }

        File currentFile = new File(directory, ADBLOCK_CURRENT_FILE);
        String currentSha = settings.getString("adblockCurrentSha256", "");
        long currentSize = settings.getLong("adblockCurrentSizeBytes", 0L);
        // A downloaded slot counts as ready only if it is marked verified and its file still
        // matches the recorded size and hash.
        boolean currentReady = verifiedCurrent(
                settings.getBoolean("adblockCurrentVerified", false),
                currentFile, currentSize, currentSha);
        File previousFile = new File(directory, ADBLOCK_PREVIOUS_FILE);
        boolean previousReady = verifiedCurrent(
                settings.getBoolean("adblockPreviousVerified", false),
                previousFile,
                settings.getLong("adblockPreviousSizeBytes", 0L),
                settings.getString("adblockPreviousSha256", ""));
        // A slot marked verified whose file no longer matches loses its flag. For the current
        // slot, the stored manifest ETag entry is removed as well.
        if (settings.getBoolean("adblockCurrentVerified", false) && !currentReady) {
            settings.edit().putBoolean("adblockCurrentVerified", false)
                    .remove("adblockUpdateManifestEtag").apply();
        }
        if (settings.getBoolean("adblockPreviousVerified", false) && !previousReady) {
            settings.edit().putBoolean("adblockPreviousVerified", false).apply();
        }
        String currentVersion = settings.getString("adblockCurrentVersion", "");
        String previousVersion = settings.getString("adblockPreviousVersion", "");

        // Adblock is effective only if it is requested, allowed, and at least one non-empty source
        // verified.
        boolean adblockEnabled = adblockRequested && adblockAllowed
                && (currentReady || previousReady || bundledReady);
        final String adblockVariant;
        final File filterFile;
        final long activeAdblockSize;
        final String activeAdblockSha;
        // Priority is current, then previous, then bundled, and empty when adblock is off. For
        // example, if current fails its hash check but previous verified with version "v2", the
        // variant is "previous:v2" and the previous hash and size are expected.
        if (!adblockEnabled) {
            adblockVariant = "empty";
            filterFile = emptyFile;
            activeAdblockSize = metadata.emptySizeBytes;
            activeAdblockSha = metadata.emptySha256;
        } else if (currentReady) {
            adblockVariant = "current:" + currentVersion;
            filterFile = currentFile;
            activeAdblockSize = currentSize;
            activeAdblockSha = currentSha;
        } else if (previousReady) {
            adblockVariant = "previous:" + previousVersion;
            filterFile = previousFile;
            activeAdblockSize = settings.getLong("adblockPreviousSizeBytes", 0L);
            activeAdblockSha = settings.getString("adblockPreviousSha256", "");
        } else {
            adblockVariant = "bundled";
            filterFile = bundledFile;
            activeAdblockSize = metadata.bundledSizeBytes;
            activeAdblockSha = metadata.bundledSha256;
        }
        // The filter version and rule count are replaced with those of the ready downloaded slot,
        // even when adblock is off, because the filter version feeds the signature. The bundled
        // and empty hashes are kept.
        if (currentReady || previousReady) {
            metadata = new ManifestMetadata(
                    safe(currentReady ? currentVersion : previousVersion, metadata.filterVersion),
                    settings.getInt(currentReady ? "adblockCurrentRuleCount" : "adblockPreviousRuleCount",
                            metadata.ruleCount),
                    "AdGuard DNS Filter", metadata.bundledSha256, metadata.bundledSizeBytes,
                    metadata.emptySha256, metadata.emptySizeBytes);
        }

        File activeFile = new File(directory, ADBLOCK_ACTIVE_FILE);
        // The hash is taken after the write above, so it describes the bytes actually on disk.
        String siteSha = sha256File(siteFile);
        long siteSize = siteFile.length();
        String salt = settings.getString(PREF_SIGNATURE_SALT, "");
        // A new salt is saved through the editor below. Later calls reuse it.
        if (salt.isEmpty()) {
            salt = UUID.randomUUID().toString();
        }
        // The signature covers the salt, a schema number, the mode, the adblock flag, the filter
        // version and the canonical site rules. It does not cover the artifact bytes or variant,
        // so those are compared separately in adblockChanged and in markApplied.
        String signature = sha256("salt=" + salt
                + "\nschema=1\nmode=" + siteMode + "\nadblock=" + adblockEnabled
                + "\nfilter=" + metadata.filterVersion + "\n" + siteRules.canonicalSignatureInput());
        long generation = settings.getLong(PREF_GENERATION, 0L);
        String previousSignature = settings.getString(PREF_SIGNATURE, "");
        if (!signature.equals(previousSignature)) {
            // The generation bumps only when the signature differs from the last prepared one. For
            // example, 41 becomes 42, and Long.MAX_VALUE wraps to 1 instead of overflowing to a
            // negative number.
            generation = generation == Long.MAX_VALUE ? 1 : generation + 1;
        }

        // The chosen artifact is compared against the applied record, not against the previous
        // prepare, so this stays true until markApplied records the artifact.
        boolean adblockChanged = !activeAdblockSha.equalsIgnoreCase(
                settings.getString("localPolicyAppliedAdblockSha256", ""))
                || activeAdblockSize != settings.getLong("localPolicyAppliedAdblockSizeBytes", 0L)
                || !adblockVariant.equals(settings.getString(PREF_APPLIED_VARIANT, ""));
        // Source and active file are both checked against the chosen hash. The empty variant
        // relies on the manifest metadata for its hash.
        boolean sourceReady = verifiedFile(filterFile, activeAdblockSize, activeAdblockSha);
        boolean activeVerified = sourceReady
                && verifiedFile(activeFile, activeAdblockSize, activeAdblockSha);
        boolean copied = false;
        // The active file is recopied when it fails verification, or when the recorded variant
        // differs even though the bytes already match.
        if (sourceReady && (!activeVerified
                || !adblockVariant.equals(settings.getString(PREF_ACTIVE_VARIANT, "")))) {
            copyAtomically(filterFile, activeFile);
            copied = true;
        }
        // If the source did not verify, the active file is left as it was and the stored variant
        // becomes "unavailable".
        boolean activeReady = sourceReady && verifiedFile(activeFile, activeAdblockSize, activeAdblockSha);
        // changed means the signature differs from the applied signature or the active file was
        // just rewritten.
        boolean changed = !signature.equals(settings.getString(PREF_APPLIED_SIGNATURE, "")) || copied;
        // Storing adblockAllowed here makes later isAdblockAllowed calls return this value before
        // any plan-name check.
        SharedPreferences.Editor editor = settings.edit()
                .putString(PREF_SIGNATURE, signature)
                .putString(PREF_SIGNATURE_SALT, salt)
                .putLong(PREF_GENERATION, generation)
                .putString(PREF_ACTIVE_VARIANT, activeReady ? adblockVariant : "unavailable")
                .putString("localPolicyApplyStatus", changed ? "prepared" : "unchanged")
                .putBoolean("localPolicyChanged", changed)
                .putBoolean("localPolicySplitDns", true)
                .putBoolean("localPolicySniff", true)
                .putString("localPolicySiteMode", siteMode)
                .putInt("localPolicyDomainCount", siteRules.domains.size())
                .putInt("localPolicySuffixCount", siteRules.domainSuffixes.size())
                .putInt("localPolicyIpCidrCount", siteRules.ipCidrs.size())
                .putInt("localPolicyRejectedCount", siteRules.rejectedCount)
                .putBoolean("adblockAllowed", adblockAllowed)
                .putBoolean("localPolicyAdblockRequested", adblockRequested)
                .putBoolean("localPolicyAdblockEffective", adblockEnabled && activeReady)
                .putString("localPolicyAdblockFilterVersion", metadata.filterVersion)
                .putString("localPolicyAdblockSource", metadata.source)
                .putInt("localPolicyAdblockRuleCount", metadata.ruleCount)
                .putBoolean("localPolicyAdblockAssetsReady", emptyReady && activeReady)
                .putBoolean("localPolicyAdblockBundledFallbackReady", bundledReady);
        // Stored index 2 is reset to 0 whenever the resolved mode is not "exclude".
        if (!"exclude".equals(siteMode) && settings.getInt("siteTunnelMode", 0) == 2) {
            editor.putInt("siteTunnelMode", 0);
        }
        editor.apply();
        // These prepared values are what markApplied later checks the working files against.
        return new PolicyState(signature, adblockVariant, siteSha, siteSize,
                activeAdblockSha, activeAdblockSize, generation,
                changed, adblockChanged,
                siteMode, siteRules, adblockRequested, adblockAllowed,
                adblockEnabled && activeReady, emptyReady && activeReady,
                metadata.filterVersion, metadata.ruleCount);
    }

    /**
     * An existing applied record is kept only if it has a signature and both backups have valid
     * names and still verify. Otherwise an empty applied state replaces it. This runs on every
     * prepare where the empty asset is ready.
     */
    private static void ensureBootstrapAppliedState(Context context, SharedPreferences settings,
                                                    File directory, File emptyFile,
                                                    ManifestMetadata metadata) throws IOException {
        File currentSite = safeAppliedBackup(directory,
                settings.getString("localPolicyAppliedSiteFile", ""), "site", ".json");
        File currentAdblock = safeAppliedBackup(directory,
                settings.getString("localPolicyAppliedAdblockFile", ""), "adblock", ".srs");
        if (!settings.getString(PREF_APPLIED_SIGNATURE, "").isEmpty()
                && currentSite != null && currentAdblock != null
                && verifiedFile(currentSite,
                settings.getLong("localPolicyAppliedSiteSizeBytes", 0L),
                settings.getString("localPolicyAppliedSiteSha256", ""))
                && verifiedFile(currentAdblock,
                settings.getLong("localPolicyAppliedAdblockSizeBytes", 0L),
                settings.getString("localPolicyAppliedAdblockSha256", ""))) {
            return;
        }
        writeSafeEmptyAppliedState(settings, directory, emptyFile, metadata,
                "bootstrap-safe", null, false);
    }

    /**
     * Records the empty artifact and an empty site file as the applied state under a new
     * generation. The preferences are committed synchronously, and only then are the old backups
     * deleted. Working files are not touched here; rollbackToApplied rewrites them before calling
     * this.
     */
    private static void writeSafeEmptyAppliedState(SharedPreferences settings, File directory,
                                                   File emptyFile, ManifestMetadata metadata,
                                                   String status, PolicyState failed,
                                                   boolean rejectFailedCandidate) throws IOException {
        // Throws before anything is written if the empty artifact does not match its manifest
        // entry.
        if (!verifiedFile(emptyFile, metadata.emptySizeBytes, metadata.emptySha256)) {
            throw new IOException("Safe empty adblock artifact is unavailable");
        }
        // A negative stored generation is clamped to 0. For example, a stored 9 gives generation
        // 10 and the files site-applied-10.json and adblock-applied-10.srs.
        long stored = Math.max(0, settings.getLong(PREF_GENERATION, 0L));
        long generation = stored == Long.MAX_VALUE ? 1 : stored + 1;
        String siteName = "site-applied-" + generation + ".json";
        String adblockName = "adblock-applied-" + generation + ".srs";
        File siteFile = new File(directory, siteName);
        File adblockFile = new File(directory, adblockName);
        // The old names are captured before the editor overwrites them, so they can be deleted
        // after the commit.
        File oldSite = safeAppliedBackup(directory,
                settings.getString("localPolicyAppliedSiteFile", ""), "site", ".json");
        File oldAdblock = safeAppliedBackup(directory,
                settings.getString("localPolicyAppliedAdblockFile", ""), "adblock", ".srs");
        // writeUtf8IfChanged skips the write if a file with this generation's name already holds
        // the empty source.
        writeUtf8IfChanged(siteFile, EMPTY_SOURCE);
        copyAtomically(emptyFile, adblockFile);
        // The fixed signature goes into both the prepared and the applied key. The next real
        // prepare produces a hex digest that differs from it, and so starts a new generation.
        SharedPreferences.Editor editor = settings.edit()
                .putString(PREF_SIGNATURE, "bootstrap-empty-v1")
                .putLong(PREF_GENERATION, generation)
                .putString(PREF_APPLIED_SIGNATURE, "bootstrap-empty-v1")
                .putString(PREF_APPLIED_VARIANT, "empty")
                .putString(PREF_ACTIVE_VARIANT, "empty")
                .putString("localPolicyAppliedSiteFile", siteName)
                .putString("localPolicyAppliedAdblockFile", adblockName)
                .putString("localPolicyAppliedSiteSha256", sha256File(siteFile))
                .putLong("localPolicyAppliedSiteSizeBytes", siteFile.length())
                .putString("localPolicyAppliedAdblockSha256", metadata.emptySha256)
                .putLong("localPolicyAppliedAdblockSizeBytes", metadata.emptySizeBytes)
                .putString("localPolicyAppliedSiteMode", "all")
                .putInt("localPolicyAppliedDomainCount", 0)
                .putInt("localPolicyAppliedSuffixCount", 0)
                .putInt("localPolicyAppliedIpCidrCount", 0)
                .putInt("localPolicyAppliedRejectedCount", 0)
                .putBoolean("localPolicyAppliedAdblockEffective", false)
                .putString("localPolicyAppliedAdblockFilterVersion", metadata.filterVersion)
                .putInt("localPolicyAppliedAdblockRuleCount", 0)
                .putLong("localPolicyAppliedGeneration", generation)
                .putString("localPolicyApplyStatus", safe(status, "safe-empty"))
                .putLong("localPolicyAppliedAtMs", System.currentTimeMillis())
                .putString("localPolicySiteMode", "all")
                .putInt("localPolicyDomainCount", 0)
                .putInt("localPolicySuffixCount", 0)
                .putInt("localPolicyIpCidrCount", 0)
                .putInt("localPolicyRejectedCount", 0)
                .putBoolean("localPolicyAdblockEffective", false);
        // The current slot is rejected only if the failed state used it and the stored current
        // hash and version still match. A newer artifact promoted after the failed state was
        // prepared stays marked verified.
        if (rejectFailedCandidate && failed != null
                && failed.activeAdblockVariant.startsWith("current:")
                && failed.activeAdblockSha.equalsIgnoreCase(
                settings.getString("adblockCurrentSha256", ""))
                && failed.activeAdblockVariant.substring("current:".length())
                .equals(settings.getString("adblockCurrentVersion", ""))) {
            editor.putBoolean("adblockCurrentVerified", false)
                    .putString("adblockCurrentRejectedSha256", failed.activeAdblockSha)
                    .putString("adblockCurrentRejectedVersion",
                            failed.activeAdblockVariant.substring("current:".length()))
                    .remove("adblockUpdateManifestEtag");
        }
        // If the commit fails, this throws before the old backups are deleted, so the files the
        // previous record names remain on disk.
        if (!editor.commit()) throw new IOException("Could not persist safe empty policy state");
        // Nothing is deleted when the old and new names are the same file.
        deleteObsoleteBackup(oldSite, siteFile);
        deleteObsoleteBackup(oldAdblock, adblockFile);
    }

    /**
     * Commits a prepared state as the applied one. Returns false if the working files no longer
     * match the state. With the same signature, the same adblock artifact and variant, and verified
     * backups, only the generation, status and time are updated. Otherwise the working files are
     * copied to generation-named backups, the preferences are committed, and only then are the old
     * backups removed.
     */
    static synchronized boolean markApplied(Context context, PolicyState state, String status) {
        if (context == null || state == null) return false;
        SharedPreferences settings = context.getSharedPreferences("ixrolio-user", Context.MODE_PRIVATE);
        File directory = rulesetDirectory(context);
        File site = new File(directory, SITE_BYPASS_FILE);
        File active = new File(directory, ADBLOCK_ACTIVE_FILE);
        try {
            // If prepare has rewritten the working files since this state was built, the hashes
            // differ and nothing is recorded.
            if (!verifiedFile(site, state.activeSiteSize, state.activeSiteSha)
                    || !verifiedFile(active, state.activeAdblockSize, state.activeAdblockSha)) {
                return false;
            }
            String currentSiteName = settings.getString("localPolicyAppliedSiteFile", "");
            String currentAdblockName = settings.getString("localPolicyAppliedAdblockFile", "");
            File currentSite = safeAppliedBackup(directory, currentSiteName, "site", ".json");
            File currentAdblock = safeAppliedBackup(directory, currentAdblockName, "adblock", ".srs");
            String currentSiteSha = settings.getString("localPolicyAppliedSiteSha256", "");
            long currentSiteSize = settings.getLong("localPolicyAppliedSiteSizeBytes", 0L);
            String currentAdblockSha = settings.getString("localPolicyAppliedAdblockSha256", "");
            long currentAdblockSize = settings.getLong("localPolicyAppliedAdblockSizeBytes", 0L);
            // The existing record is reusable only if both backup names pass the name pattern and
            // both files still verify.
            boolean currentReady = currentSite != null && currentAdblock != null
                    && verifiedFile(currentSite, currentSiteSize, currentSiteSha)
                    && verifiedFile(currentAdblock, currentAdblockSize, currentAdblockSha);
            // The signature leaves out the artifact's bytes and variant, so they are compared here.
            boolean sameAdblock = state.activeAdblockSha.equalsIgnoreCase(currentAdblockSha)
                    && state.activeAdblockSize == currentAdblockSize
                    && state.activeAdblockVariant.equals(settings.getString(PREF_APPLIED_VARIANT, ""));
            // The fast path saves with apply(), and it leaves the backup files and their hashes as
            // they are.
            if (state.signature.equals(settings.getString(PREF_APPLIED_SIGNATURE, "")) && sameAdblock
                    && currentReady) {
                settings.edit()
                        .putLong("localPolicyAppliedGeneration", state.generation)
                        .putString("localPolicyApplyStatus", safe(status, "applied"))
                        .putLong("localPolicyAppliedAtMs", System.currentTimeMillis())
                        .apply();
                return true;
            }

            // Backups are named by the state's generation. If that equals the current backup's
            // generation, the same files are overwritten and deleteObsoleteBackup leaves them in
            // place.
            String siteName = "site-applied-" + state.generation + ".json";
            String adblockName = "adblock-applied-" + state.generation + ".srs";
            File backupSite = new File(directory, siteName);
            File backupAdblock = new File(directory, adblockName);
            copyAtomically(site, backupSite);
            copyAtomically(active, backupAdblock);
            // The site hash recorded is read from the working file as it is now, not from the
            // state.
            String actualSiteSha = sha256File(site);
            // commit() is used so that the result is known before the old backups are deleted.
            boolean committed = settings.edit()
                    .putString(PREF_APPLIED_SIGNATURE, state.signature)
                    .putString(PREF_APPLIED_VARIANT, state.activeAdblockVariant)
                    .putString("localPolicyAppliedSiteFile", siteName)
                    .putString("localPolicyAppliedAdblockFile", adblockName)
                    .putString("localPolicyAppliedSiteSha256", actualSiteSha)
                    .putLong("localPolicyAppliedSiteSizeBytes", site.length())
                    .putString("localPolicyAppliedAdblockSha256", state.activeAdblockSha)
                    .putLong("localPolicyAppliedAdblockSizeBytes", state.activeAdblockSize)
                    .putString("localPolicyAppliedSiteMode", state.siteMode)
                    .putInt("localPolicyAppliedDomainCount", state.siteRules.domains.size())
                    .putInt("localPolicyAppliedSuffixCount", state.siteRules.domainSuffixes.size())
                    .putInt("localPolicyAppliedIpCidrCount", state.siteRules.ipCidrs.size())
                    .putInt("localPolicyAppliedRejectedCount", state.siteRules.rejectedCount)
                    .putBoolean("localPolicyAppliedAdblockEffective", state.adblockEffective)
                    .putString("localPolicyAppliedAdblockFilterVersion", state.filterVersion)
                    .putInt("localPolicyAppliedAdblockRuleCount", state.filterRuleCount)
                    .putLong("localPolicyAppliedGeneration", state.generation)
                    .putString("localPolicyApplyStatus", safe(status, "applied"))
                    .putLong("localPolicyAppliedAtMs", System.currentTimeMillis())
                    .commit();
            // On a failed commit, the new backups stay on disk and the preferences still name the
            // old ones.
            if (committed) {
                deleteObsoleteBackup(currentSite, backupSite);
                deleteObsoleteBackup(currentAdblock, backupAdblock);
            }
            return committed;
        } catch (IOException e) {
            AppLog.w(context, "LocalTrafficPolicy", "Could not commit applied local policy");
            return false;
        }
    }

    /**
     * Records a status and, when a state is given, its generation as pending. It touches no files,
     * is not synchronized, and saves asynchronously.
     */
    static void markStatus(Context context, PolicyState state, String status) {
        if (context == null) return;
        SharedPreferences.Editor editor = context.getSharedPreferences("ixrolio-user", Context.MODE_PRIVATE).edit()
                .putString("localPolicyApplyStatus", safe(status, "unknown"));
        if (state != null) editor.putLong("localPolicyPendingGeneration", state.generation);
        editor.apply();
    }

    /**
     * Has two paths. When the applied backups are missing or unverified, the working files and
     * applied record are rebuilt from the empty asset. Otherwise the backups are copied back over
     * the working files, and the visible policy counters are restored from the applied records.
     * Returns true on success and false on any failure.
     */
    static synchronized boolean rollbackToApplied(Context context, PolicyState failed,
                                                  String status, boolean rejectCurrentSource) {
        if (context == null) return false;
        SharedPreferences settings = context.getSharedPreferences("ixrolio-user", Context.MODE_PRIVATE);
        File directory = rulesetDirectory(context);
        File site = safeAppliedBackup(directory,
                settings.getString("localPolicyAppliedSiteFile", ""), "site", ".json");
        File adblock = safeAppliedBackup(directory,
                settings.getString("localPolicyAppliedAdblockFile", ""), "adblock", ".srs");
        long siteSize = settings.getLong("localPolicyAppliedSiteSizeBytes", 0L);
        String siteSha = settings.getString("localPolicyAppliedSiteSha256", "");
        long adblockSize = settings.getLong("localPolicyAppliedAdblockSizeBytes", 0L);
        String adblockSha = settings.getString("localPolicyAppliedAdblockSha256", "");
        if (site == null || adblock == null
                || !verifiedFile(site, siteSize, siteSha)
                || !verifiedFile(adblock, adblockSize, adblockSha)) {
            try {
                ManifestMetadata metadata = readBundledManifest(context);
                File emptyFile = new File(directory, ADBLOCK_EMPTY_FILE);
                // Without a verified empty artifact there is nothing to fall back to, so the call
                // returns false without writing.
                if (!ensureAsset(context, ASSET_EMPTY, emptyFile, metadata.emptySizeBytes,
                        metadata.emptySha256)) return false;
                // The working files are set to empty before the applied record is rewritten, so
                // the running policy and the record describe the same empty state.
                writeUtf8IfChanged(new File(directory, SITE_BYPASS_FILE), EMPTY_SOURCE);
                copyAtomically(emptyFile, new File(directory, ADBLOCK_ACTIVE_FILE));
                writeSafeEmptyAppliedState(settings, directory, emptyFile, metadata,
                        status, failed, rejectCurrentSource);
                return true;
            } catch (IOException ignored) {
                AppLog.w(context, "LocalTrafficPolicy", "Could not restore safe empty policy");
                return false;
            }
        }
        try {
            // The backups are copied, not moved, so they remain the applied record for later
            // rollbacks.
            copyAtomically(site, new File(directory, SITE_BYPASS_FILE));
            copyAtomically(adblock, new File(directory, ADBLOCK_ACTIVE_FILE));
            SharedPreferences.Editor editor = settings.edit()
                    .putString(PREF_ACTIVE_VARIANT, settings.getString(PREF_APPLIED_VARIANT, "applied"))
                    .putString("localPolicyApplyStatus", safe(status, "rolled-back"))
                    .putLong("localPolicyRollbackAtMs", System.currentTimeMillis())
                    .putString("localPolicySiteMode", settings.getString("localPolicyAppliedSiteMode", "all"))
                    .putInt("localPolicyDomainCount", settings.getInt("localPolicyAppliedDomainCount", 0))
                    .putInt("localPolicySuffixCount", settings.getInt("localPolicyAppliedSuffixCount", 0))
                    .putInt("localPolicyIpCidrCount", settings.getInt("localPolicyAppliedIpCidrCount", 0))
                    .putInt("localPolicyRejectedCount", settings.getInt("localPolicyAppliedRejectedCount", 0))
                    .putBoolean("localPolicyAdblockEffective", settings.getBoolean("localPolicyAppliedAdblockEffective", false))
                    .putString("localPolicyAdblockFilterVersion", settings.getString("localPolicyAppliedAdblockFilterVersion", "unknown"))
                    .putInt("localPolicyAdblockRuleCount", settings.getInt("localPolicyAppliedAdblockRuleCount", 0));
            // Unlike the safe-empty path, this also requires the failed variant to differ from the
            // applied one. Rolling back onto the same current artifact therefore never rejects it.
            if (rejectCurrentSource && failed != null
                    && failed.activeAdblockVariant.startsWith("current:")
                    && !failed.activeAdblockVariant.equals(settings.getString(PREF_APPLIED_VARIANT, ""))
                    && failed.activeAdblockSha.equalsIgnoreCase(settings.getString("adblockCurrentSha256", ""))
                    && failed.activeAdblockVariant.substring("current:".length())
                    .equals(settings.getString("adblockCurrentVersion", ""))) {
                editor.putBoolean("adblockCurrentVerified", false)
                        .putString("adblockCurrentRejectedSha256", failed.activeAdblockSha)
                        .putString("adblockCurrentRejectedVersion",
                                failed.activeAdblockVariant.substring("current:".length()))
                        .remove("adblockUpdateManifestEtag");
            }
            editor.apply();
            return true;
        } catch (IOException e) {
            AppLog.w(context, "LocalTrafficPolicy", "Could not roll back local policy");
            return false;
        }
    }

    /**
     * The bytes are checked against the given size and hash before anything touches disk. For
     * example, a declared size of 1200 with 1199 bytes throws immediately. A null or blank hash
     * becomes an empty string, which never equals a hex digest.
     */
    static synchronized File stageVerifiedCandidate(Context context, byte[] bytes, String sha, long size)
            throws IOException {
        if (context == null || bytes == null || bytes.length == 0) {
            throw new IOException("Verified adblock artifact is empty");
        }
        if (bytes.length != size || !safe(sha, "").equalsIgnoreCase(sha256Bytes(bytes))) {
            throw new IOException("Verified adblock artifact metadata mismatch");
        }
        File directory = rulesetDirectory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create local policy directory");
        }
        File candidate = new File(directory, ADBLOCK_CANDIDATE_FILE);
        // The candidate is written atomically and then re-read, so a mismatch on disk is caught
        // and the file is deleted.
        try (InputStream input = new ByteArrayInputStream(bytes)) {
            writeAtomically(input, candidate);
        }
        if (!verifiedFile(candidate, size, sha)) {
            //noinspection ResultOfMethodCallIgnored
            candidate.delete();
            throw new IOException("Staged adblock candidate failed integrity verification");
        }
        return candidate;
    }

    /**
     * The candidate must still verify before promotion. A verified, non-empty current copy is
     * first copied to the previous slot along with its metadata. Then the candidate replaces
     * current, is verified again, and is recorded, and the candidate file is deleted.
     */
    static synchronized void promoteVerifiedCandidate(Context context, String sha, long size,
                                                      String version, int ruleCount) throws IOException {
        if (context == null) throw new IOException("Application context is missing");
        File directory = rulesetDirectory(context);
        File candidate = new File(directory, ADBLOCK_CANDIDATE_FILE);
        // verifiedFile rejects a null or malformed hash, so the toLowerCase call below always gets
        // a non-null value.
        if (!verifiedFile(candidate, size, sha)) {
            throw new IOException("Adblock candidate changed before promotion");
        }
        File current = new File(directory, ADBLOCK_CURRENT_FILE);
        File previous = new File(directory, ADBLOCK_PREVIOUS_FILE);
        SharedPreferences settings = context.getSharedPreferences("ixrolio-user", Context.MODE_PRIVATE);
        if (settings.getBoolean("adblockCurrentVerified", false)
                && current.isFile() && current.length() > 0) {
            // The previous slot copies the current slot's stored hash, and prepare checks that
            // hash against the copied file before using it.
            copyAtomically(current, previous);
            settings.edit()
                    .putBoolean("adblockPreviousVerified", true)
                    .putString("adblockPreviousSha256", settings.getString("adblockCurrentSha256", ""))
                    .putLong("adblockPreviousSizeBytes", settings.getLong("adblockCurrentSizeBytes", 0L))
                    .putString("adblockPreviousVersion", settings.getString("adblockCurrentVersion", ""))
                    .putInt("adblockPreviousRuleCount", settings.getInt("adblockCurrentRuleCount", 0))
                    .apply();
        }
        // If the check below fails, the current record still holds the old hash, so the next
        // prepare finds the mismatch and clears the current flag.
        copyAtomically(candidate, current);
        if (!verifiedFile(current, size, sha)) {
            throw new IOException("Promoted adblock artifact failed integrity verification");
        }
        // The hash is stored in lowercase, a negative rule count is stored as 0, and any earlier
        // rejection markers are cleared for the new artifact.
        settings.edit()
                .putBoolean("adblockCurrentVerified", true)
                .putString("adblockCurrentSha256", sha.toLowerCase(Locale.ROOT))
                .putLong("adblockCurrentSizeBytes", size)
                .putString("adblockCurrentVersion", safe(version, "unknown"))
                .putInt("adblockCurrentRuleCount", Math.max(0, ruleCount))
                .remove("adblockCurrentRejectedSha256")
                .remove("adblockCurrentRejectedVersion")
                .apply();
        //noinspection ResultOfMethodCallIgnored
        candidate.delete();
    }

    /**
     * Deletes the staged candidate, if any, and ignores whether the delete succeeded.
     */
    static synchronized void discardCandidate(Context context) {
        if (context == null) return;
        //noinspection ResultOfMethodCallIgnored
        new File(rulesetDirectory(context), ADBLOCK_CANDIDATE_FILE).delete();
    }

    /**
     * Builds the same path prepare uses, without creating it.
     */
    static File rulesetDirectory(Context context) {
        return new File(new File(context.getFilesDir(), "libbox"), RULESET_DIRECTORY);
    }

    /**
     * Returns true at once if the output already verifies. Otherwise it replaces the output with
     * the asset's bytes and returns the verification result. Open or copy errors are logged and
     * give false.
     */
    private static boolean ensureAsset(Context context, String assetName, File output,
                                       long expectedSize, String expectedSha) {
        if (verifiedFile(output, expectedSize, expectedSha)) return true;
        try (InputStream input = context.getAssets().open(assetName)) {
            writeAtomically(input, output);
            return verifiedFile(output, expectedSize, expectedSha);
        } catch (IOException e) {
            AppLog.w(context, "LocalTrafficPolicy", "Bundled adblock asset unavailable: " + assetName);
            return false;
        }
    }

    /**
     * Both asset manifests must parse. The local one must declare schema version 1, and its
     * "balanced" hash and size must equal the main manifest's. Any other outcome, including a
     * parse exception, gives metadata that cannot verify. The empty artifact's hash and size come
     * only from the local manifest.
     */
    private static ManifestMetadata readBundledManifest(Context context) {
        try (InputStream manifestInput = context.getAssets().open(ASSET_MANIFEST);
             InputStream localInput = context.getAssets().open(ASSET_LOCAL_MANIFEST)) {
            JSONObject manifest = new JSONObject(new String(readAll(manifestInput),
                    StandardCharsets.UTF_8));
            JSONObject local = new JSONObject(new String(readAll(localInput), StandardCharsets.UTF_8));
            JSONObject bundled = local.optJSONObject("balanced");
            JSONObject empty = local.optJSONObject("empty");
            String manifestSha = safe(manifest.optString("sha256", ""), "");
            long manifestSize = manifest.optLong("sizeBytes", 0L);
            String localSha = bundled == null ? "" : bundled.optString("sha256", "");
            long localSize = bundled == null ? 0L : bundled.optLong("sizeBytes", 0L);
            if (local.optInt("schemaVersion", 0) != 1 || !manifestSha.equalsIgnoreCase(localSha)
                    || manifestSize != localSize) {
                return ManifestMetadata.unavailable();
            }
            return new ManifestMetadata(
                    safe(manifest.optString("filterVersion", "bundled"), "bundled"),
                    Math.max(0, manifest.optInt("ruleCount", 0)),
                    safe(manifest.optString("sourceProject", "AdGuard DNS Filter"), "AdGuard DNS Filter"),
                    localSha,
                    localSize,
                    empty == null ? "" : empty.optString("sha256", ""),
                    empty == null ? 0L : empty.optLong("sizeBytes", 0L));
        } catch (Exception ignored) {
            return ManifestMetadata.unavailable();
        }
    }

    /**
     * The sizes are compared first, and the bytes are read only when they are equal. An identical
     * file is left alone, so no rename happens. For example, a 30-byte file compared with a
     * 31-byte source is rewritten without being read.
     */
    private static void writeUtf8IfChanged(File output, String source) throws IOException {
        byte[] bytes = source.getBytes(StandardCharsets.UTF_8);
        if (output.isFile() && output.length() == bytes.length) {
            try (FileInputStream input = new FileInputStream(output)) {
                if (MessageDigest.isEqual(readAll(input), bytes)) return;
            }
        }
        try (InputStream input = new ByteArrayInputStream(bytes)) {
            writeAtomically(input, output);
        }
    }

    private static void copyAtomically(File source, File output) throws IOException {
        try (FileInputStream input = new FileInputStream(source)) {
            writeAtomically(input, output);
        }
    }

    /**
     * Data goes to "<name>.tmp" in the same directory and is synced to storage. Os.rename then
     * replaces the target in one step, so readers see either the old file or the new one.
     */
    private static void writeAtomically(InputStream input, File output) throws IOException {
        File parent = output.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("Could not create policy parent directory");
        }
        File temporary = new File(parent, output.getName() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temporary, false)) {
            byte[] buffer = new byte[32768];
            int read;
            // read returns -1 at end of stream, and zero-length reads write nothing.
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) stream.write(buffer, 0, read);
            }
            stream.flush();
            stream.getFD().sync();
        }
        try {
            // If the rename fails, the temporary file is deleted and the target keeps its old
            // contents.
            Os.rename(temporary.getAbsolutePath(), output.getAbsolutePath());
        } catch (ErrnoException e) {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            throw new IOException("Could not activate local policy file", e);
        }
    }

    /**
     * Reads the whole stream into memory until it ends.
     */
    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            if (read > 0) output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters. Each byte is masked to 0–255
     * first, so a byte of -1 prints as "ff".
     */
    private static String sha256(String value) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte item : digest) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
    }

    /**
     * A null array is hashed as an empty one.
     */
    static String sha256Bytes(byte[] bytes) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes == null ? new byte[0] : bytes);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte item : digest) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
    }

    /**
     * Streams the file through the digest, so large artifacts are not held in memory. Any failure,
     * including a missing file, becomes an IOException.
     */
    private static String sha256File(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte item : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IOException("Could not verify local adblock artifact", e);
        }
    }

    private static boolean verifiedCurrent(boolean marked, File file, long size, String sha) {
        return marked && verifiedFile(file, size, sha);
    }

    /**
     * Accepts only names of the form prefix-applied-digits-extension, and Pattern.quote makes the
     * dot literal. For example, "site-applied-12.json" passes, while "site-applied-.json" or
     * "../site-applied-1.json" gives null.
     */
    private static File safeAppliedBackup(File directory, String name, String prefix, String extension) {
        if (directory == null || name == null
                || !name.matches(prefix + "-applied-[0-9]+" + Pattern.quote(extension))) {
            return null;
        }
        return new File(directory, name);
    }

    /**
     * Nothing is deleted when either file is null or both name the same path.
     */
    private static void deleteObsoleteBackup(File previous, File current) {
        if (previous == null || current == null || previous.equals(current)) return;
        //noinspection ResultOfMethodCallIgnored
        previous.delete();
    }

    /**
     * The cheap checks run first: the file exists, the expected size is positive and matches, and
     * the hash is 64 hex characters. Only then is the file hashed, and case is ignored in the
     * comparison. A default size of 0 or a blank hash never verifies.
     */
    private static boolean verifiedFile(File file, long expectedSize, String expectedSha) {
        if (file == null || !file.isFile() || expectedSize <= 0 || file.length() != expectedSize
                || expectedSha == null || !expectedSha.matches("(?i)[a-f0-9]{64}")) {
            return false;
        }
        try {
            return expectedSha.equalsIgnoreCase(sha256File(file));
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Trims the value and returns the fallback for null or blank input. For example, "  v3 "
     * becomes "v3".
     */
    private static String safe(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * A snapshot from prepare or loadApplied that markApplied and rollbackToApplied compare
     * against the files and preferences.
     */
    static final class PolicyState {
        final String signature;
        /**
         * For example "current:v3", "previous:v3", "bundled" or "empty"; from loadApplied, the
         * recorded applied variant.
         */
        final String activeAdblockVariant;
        /**
         * The size and hash the site-bypass working file must still have for markApplied to accept
         * this state.
         */
        final String activeSiteSha;
        final long activeSiteSize;
        final String activeAdblockSha;
        final long activeAdblockSize;
        /**
         * The prepared generation; markApplied uses it to name the backup files.
         */
        final long generation;
        /**
         * True when the signature differs from the applied one or the active file was rewritten.
         */
        final boolean changed;
        /**
         * True when the chosen artifact's hash, size or variant differs from the applied record.
         */
        final boolean adblockChanged;
        final String siteMode;
        final DomainRuleNormalizer.Result siteRules;
        final boolean adblockRequested;
        final boolean adblockAllowed;
        /**
         * Adblock was enabled and the active file verified for that choice.
         */
        final boolean adblockEffective;
        /**
         * Both the empty artifact and the active file verified.
         */
        final boolean adblockRuleSetsReady;
        final String filterVersion;
        final int filterRuleCount;

        PolicyState(String signature, String activeAdblockVariant, String activeSiteSha,
                    long activeSiteSize, String activeAdblockSha, long activeAdblockSize,
                    long generation, boolean changed, boolean adblockChanged,
                    String siteMode, DomainRuleNormalizer.Result siteRules,
                    boolean adblockRequested, boolean adblockAllowed, boolean adblockEffective,
                    boolean adblockRuleSetsReady,
                    String filterVersion, int filterRuleCount) {
            this.signature = signature;
            this.activeAdblockVariant = activeAdblockVariant;
            this.activeSiteSha = activeSiteSha;
            this.activeSiteSize = activeSiteSize;
            this.activeAdblockSha = activeAdblockSha;
            this.activeAdblockSize = activeAdblockSize;
            this.generation = generation;
            this.changed = changed;
            this.adblockChanged = adblockChanged;
            this.siteMode = siteMode;
            this.siteRules = siteRules;
            this.adblockRequested = adblockRequested;
            this.adblockAllowed = adblockAllowed;
            this.adblockEffective = adblockEffective;
            this.adblockRuleSetsReady = adblockRuleSetsReady;
            this.filterVersion = filterVersion;
            this.filterRuleCount = filterRuleCount;
        }
    }

    /**
     * Describes the bundled and empty assets, and after prepare's override, the version and rule
     * count of a ready downloaded slot.
     */
    private static final class ManifestMetadata {
        final String filterVersion;
        final int ruleCount;
        final String source;
        final String bundledSha256;
        final long bundledSizeBytes;
        final String emptySha256;
        final long emptySizeBytes;

        ManifestMetadata(String filterVersion, int ruleCount, String source,
                         String bundledSha256, long bundledSizeBytes,
                         String emptySha256, long emptySizeBytes) {
            this.filterVersion = filterVersion;
            this.ruleCount = ruleCount;
            this.source = source;
            this.bundledSha256 = bundledSha256;
            this.bundledSizeBytes = bundledSizeBytes;
            this.emptySha256 = emptySha256;
            this.emptySizeBytes = emptySizeBytes;
        }

        /**
         * Empty hashes and zero sizes fail verifiedFile, so neither the bundled nor the empty
         * asset is accepted with this metadata.
         */
        static ManifestMetadata unavailable() {
            return new ManifestMetadata("bundled", 0, "AdGuard DNS Filter", "", 0L, "", 0L);
        }
    }
}
