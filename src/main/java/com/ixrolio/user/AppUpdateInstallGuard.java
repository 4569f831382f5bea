/*
 * Decides whether a downloaded update archive may replace the installed app, and turns a refusal
 * into a user-facing message. verdict compares package name, signer fingerprints and version code
 * in a fixed order and returns the first failing check. explain maps that result to text. Signer
 * sets are normalized before comparison, so differently formatted fingerprints of the same
 * certificate still match.
 */
package com.ixrolio.user;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public final class AppUpdateInstallGuard {

    /**
     * Outcome of verdict; INSTALL is the only value that permits installation.
     */
    public enum Verdict {
        INSTALL,
        FOREIGN_SIGNATURE,
        WRONG_PACKAGE,
        NOT_NEWER,
        UNREADABLE
    }

    private AppUpdateInstallGuard() {
    }

    /**
     * Решает, можно ли ставить архив поверх установленного приложения.
     */
    @NonNull
    public static Verdict verdict(@Nullable String ownPackage,
                                  @Nullable Set<String> ownSigners,
                                  int ownVersion,
                                  @Nullable String archivePackage,
                                  @Nullable Set<String> archiveSigners,
                                  int archiveVersion) {
        // Checks run in this order, so an archive that fails several of them reports only the
        // first failure.
        if (archivePackage == null || archivePackage.isEmpty() || archiveSigners == null
                || archiveSigners.isEmpty()) {
            return Verdict.UNREADABLE;
        }
        if (!archivePackage.equals(ownPackage)) {
            return Verdict.WRONG_PACKAGE;
        }
        // One shared fingerprint is enough; for example "AB:CD" and "abcd" both normalize to
        // "abcd" and match.
        if (!intersects(normalize(ownSigners), normalize(archiveSigners))) {
            return Verdict.FOREIGN_SIGNATURE;
        }
        // The archive's version must be strictly greater: own 41 with archive 41 gives NOT_NEWER,
        // while archive 42 gives INSTALL.
        if (archiveVersion <= ownVersion) {
            return Verdict.NOT_NEWER;
        }
        return Verdict.INSTALL;
    }

    /** Понятная пользователю причина отказа. */
    @NonNull
    public static String explain(@NonNull Verdict verdict) {
        switch (verdict) {
            case FOREIGN_SIGNATURE:
                return "Файл подписан другим ключом — установить его поверх приложения невозможно. "
                        + "Скачайте приложение заново с сайта.";
            case WRONG_PACKAGE:
                return "В обновлении оказалось другое приложение. Установка отменена.";
            case NOT_NEWER:
                return "Установленная версия не старше загруженной — обновляться не нужно.";
            case UNREADABLE:
                return "Файл обновления повреждён. Попробуйте загрузить ещё раз.";
            // INSTALL reaches this branch and yields an empty string, since it needs no
            // explanation.
            default:
                return "";
        }
    }

    @NonNull
    private static Set<String> normalize(@Nullable Set<String> signers) {
        TreeSet<String> out = new TreeSet<>();
        for (String value : signers) {
            if (value == null) {
                continue;
            }
            // Trimming, lowercasing with the ROOT locale and dropping colons makes " AB:CD " and
            // "abcd" compare equal.
            String cleaned = value.trim().toLowerCase(Locale.ROOT).replace(":", "");
            if (!cleaned.isEmpty()) {
                out.add(cleaned);
            }
        }
        return Collections.unmodifiableSet(out);
    }

    private static boolean intersects(@NonNull Set<String> first, @NonNull Set<String> second) {
        for (String candidate : first) {
            if (second.contains(candidate)) {
                return true;
            }
        }
        return false;
    }
}
