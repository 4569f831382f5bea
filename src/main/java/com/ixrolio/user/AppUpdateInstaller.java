/*
 * Installs a downloaded update archive for this same app through the platform PackageInstaller,
 * after checking it with AppUpdateInstallGuard. inspect reads package name, signer fingerprints
 * and version code from both the installed app and the archive, and hands them to the guard.
 * install refuses anything but INSTALL, checks the unknown-sources permission, registers a
 * one-shot status receiver, streams the file into an installer session and commits it. The caller
 * hears the outcome through Callback: synchronously on early refusal or failure, or later from the
 * status broadcast.
 */
package com.ixrolio.user;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class AppUpdateInstaller {

    interface Callback {
        void onResult(boolean success, @NonNull String message);
    }

    /**
     * Action of the status broadcast; the PendingIntent and the receiver filter must use the same
     * string.
     */
    static final String ACTION_STATUS = "com.ixrolio.user.UPDATE_INSTALL_STATUS";

    private final Context context;

    AppUpdateInstaller(@NonNull Context context) {
        // Holding the application context keeps the receiver registration and the package manager
        // tied to the app rather than to a short-lived screen.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns lowercase SHA-256 fingerprints of the package's certificates, each 64 hex characters
     * without separators. Null info or missing signatures give an empty set, which the guard
     * treats as unreadable for an archive.
     */
    @NonNull
    static Set<String> signaturesOf(@Nullable PackageInfo packageInfo) {
        HashSet<String> out = new HashSet<>();
        if (packageInfo == null) {
            return out;
        }
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
            // With several signers the current APK signers are used; with one signer, its
            // certificate history is used, so earlier certificates of a rotated key are also
            // included.
            signatures = packageInfo.signingInfo.hasMultipleSigners()
                    ? packageInfo.signingInfo.getApkContentsSigners()
                    : packageInfo.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = packageInfo.signatures;
        }
        if (signatures == null) {
            return out;
        }
        for (Signature signature : signatures) {
            if (signature == null) {
                continue;
            }
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                StringBuilder fingerprint = new StringBuilder();
                for (byte part : digest) {
                    fingerprint.append(String.format(Locale.ROOT, "%02x", part));
                }
                out.add(fingerprint.toString());
            } catch (Exception ignored) {
                // Битый сертификат просто не попадёт в отпечаток.
            }
        }
        return out;
    }

    @Nullable
    private PackageInfo archiveInfo(@NonNull File file) {
        // Signing details are only filled in when the matching flag is requested; API 28 and later
        // use the newer signing-certificate flag.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        return context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
    }

    @Nullable
    private PackageInfo ownInfo() {
        try {
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (Exception ex) {
            return null;
        }
    }

    private static int versionOf(@Nullable PackageInfo packageInfo) {
        if (packageInfo == null) {
            // A missing package yields version 0.
            return 0;
        }
        // On API 28 and later the long version code is narrowed to int before comparison.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
    }

    /** Можно ли ставить файл — и если нет, то почему. */
    @NonNull
    AppUpdateInstallGuard.Verdict inspect(@NonNull File file) {
        PackageInfo own = ownInfo();
        PackageInfo archive = archiveInfo(file);
        // Without the installed app's own info nothing can be compared, so the archive is reported
        // unreadable. A null archive instead falls through, and the guard returns UNREADABLE for
        // its null package name.
        if (own == null) {
            return AppUpdateInstallGuard.Verdict.UNREADABLE;
        }
        return AppUpdateInstallGuard.verdict(
                context.getPackageName(),
                signaturesOf(own),
                versionOf(own),
                archive == null ? null : archive.packageName,
                signaturesOf(archive),
                versionOf(archive)
        );
    }

    /**
     * Before API 26 there is no per-app permission to install packages, so installing is assumed
     * allowed.
     */
    boolean canInstall() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /** Экран, где пользователь разрешает устанавливать из этого источника. */
    @NonNull
    static Intent unknownSourcesSettings(@NonNull Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        return intent;
    }

    void install(@NonNull File file, @NonNull Callback callback) {
        AppUpdateInstallGuard.Verdict verdict = inspect(file);
        // A rejected archive is deleted, and the caller gets the guard's explanation.
        if (verdict != AppUpdateInstallGuard.Verdict.INSTALL) {
            // Такое обновление всё равно не встанет.
            file.delete();
            callback.onResult(false, AppUpdateInstallGuard.explain(verdict));
            return;
        }
        if (!canInstall()) {
            // A fixed marker rather than user text, letting the caller tell a missing permission
            // apart from other failures.
            callback.onResult(false, "needs_permission");
            return;
        }

        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // Handles the single status broadcast for this session and removes itself on the first
        // delivery.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent statusIntent) {
                int status = statusIntent.getIntExtra(
                        PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE
                );
                try {
                    // Unregistered via the application context, the same context the receiver was
                    // registered on.
                    receiverContext.getApplicationContext().unregisterReceiver(this);
                } catch (Exception ignored) {
                    // Уже снят.
                }
                // Success here means the system confirmation screen was opened, not that
                // installation finished.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // Пользователь подтвердит установку на экране Android.
                    @SuppressWarnings("deprecation")
                    Intent confirm = statusIntent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        // Starting an activity from the receiver's non-activity context requires a
                        // new task.
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        receiverContext.startActivity(confirm);
                    }
                    callback.onResult(true, "");
                } else if (status == PackageInstaller.STATUS_SUCCESS) {
                    callback.onResult(true, "");
                } else {
                    String message = statusIntent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    callback.onResult(false, message != null ? message : "install_failed");
                }
            }
        };
        // Registered before commit so the status broadcast cannot arrive before anyone listens; on
        // API 33 and later it is limited to this app.
        IntentFilter filter = new IntentFilter(ACTION_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        PackageInstaller.Session session = null;
        try {
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            // On API 31 and later the system may install an update of the same package without
            // asking the user; otherwise the pending-action path above shows the confirmation
            // screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Не требовать подтверждения пользователя, если система это позволяет.
                params.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                );
            }
            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            // The session stream is opened with the file size as its declared length.
            try (FileInputStream input = new FileInputStream(file);
                    OutputStream output = session.openWrite("orbitavpn", 0, file.length())) {
                // The archive is copied in 128 KiB chunks until read returns no more bytes.
                byte[] buffer = new byte[131072];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                // fsync flushes the written bytes to the session before commit.
                session.fsync(output);
            }
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The installer adds status extras to the broadcast intent, which requires a
                // mutable PendingIntent on API 31 and later.
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // Using the session id as the request code keeps the PendingIntents of different
            // sessions apart.
            PendingIntent pending = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    new Intent(ACTION_STATUS).setPackage(context.getPackageName()),
                    flags
            );
            session.commit(pending.getIntentSender());
        } catch (Exception ex) {
            // On any failure the session is abandoned and the receiver removed, since no status
            // broadcast will follow. A null exception message is reported as the text "null".
            if (session != null) {
                session.abandon();
            }
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ignored) {
                // Сбой уходит наружу через callback ниже.
            }
            callback.onResult(false, String.valueOf(ex.getMessage()));
        } finally {
            // The session handle is closed in every case, after either commit or abandon.
            if (session != null) {
                session.close();
            }
        }
    }
}
