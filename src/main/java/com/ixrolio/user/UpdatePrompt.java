package com.ixrolio.user;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Drives the activity's AppUpdateGate: check on resume, announce a new version once in a dialog,
 * and the settings row with download, progress, install and the reasons an install fails.
 */
final class UpdatePrompt {
    /** Tag of the settings row that follows the gate's state. */
    static final String ROW_TAG = "settings.update";

    private UpdatePrompt() {}

    static void attach(UserReleaseActivity a, AppUpdateGate gate) {
        gate.setListener(() -> changed(a, gate));
    }

    /** On resume: the current session's token, then a check off the main thread. */
    static void resume(UserReleaseActivity a, AppUpdateGate gate) {
        gate.setSession(a.session().identity.token);
        gate.checkInBackground();
    }

    private static void changed(UserReleaseActivity a, AppUpdateGate gate) {
        if (a.isDestroyed()) return;
        View row = a.stage.findViewWithTag(ROW_TAG);
        if (row instanceof LinearLayout) render(a, gate, (LinearLayout) row);
        if (gate.state() == AppUpdateGate.AVAILABLE && gate.shouldAnnounce()) {
            gate.markAnnounced();
            offer(a, gate);
        }
    }

    /** The settings row for the gate's current state. */
    static void render(UserReleaseActivity a, AppUpdateGate gate, LinearLayout row) {
        row.removeAllViews();
        if (gate == null) return;
        if (!gate.hasUpdate()) {
            row.addView(a.text(a.loc("Новых версий нет"), 14, Color.LTGRAY));
            row.addView(a.button(a.loc("Проверить обновления"), v -> gate.checkInBackground()));
            return;
        }
        describe(a, gate, row);
        switch (gate.state()) {
            case AppUpdateGate.DOWNLOADING:
                row.addView(a.text(a.loc("Загрузка…") + " " + gate.progressPercent() + "%", 14, Color.WHITE));
                row.addView(a.button(a.loc("Отменить"), v -> gate.cancelDownload()));
                break;
            case AppUpdateGate.READY:
                row.addView(a.button(a.loc("Установить"), v -> install(a, gate)));
                break;
            case AppUpdateGate.FAILED:
                row.addView(a.text(message(a, gate.errorText()), 14, Color.rgb(255, 120, 110)));
                row.addView(a.button(a.loc("Повторить"), v -> gate.startDownload()));
                break;
            default:
                row.addView(a.button(a.loc("Скачать") + " (" + megabytes(gate.sizeBytes()) + " "
                        + a.loc("МБ") + ")", v -> gate.startDownload()));
                break;
        }
    }

    private static void describe(UserReleaseActivity a, AppUpdateGate gate, LinearLayout into) {
        String title = gate.title().isEmpty() ? a.loc("Доступна новая версия") : gate.title();
        into.addView(a.text(title + " " + gate.versionName(), 16, Color.WHITE));
        for (String line : gate.changelog()) into.addView(a.text("• " + line, 14, Color.LTGRAY));
    }

    /** Announces a new version once; a mandatory one offers no "later". */
    private static void offer(UserReleaseActivity a, AppUpdateGate gate) {
        Dialog dialog = new Dialog(a, R.style.OxDialog);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = a.dp(24);
        col.setPadding(pad, pad, pad, pad);
        col.addView(a.text(a.loc("Доступно обновление"), 20, Color.WHITE));
        describe(a, gate, col);
        col.addView(a.button(a.loc("Скачать"), v -> {
            dialog.dismiss();
            gate.startDownload();
        }));
        if (!gate.mandatory()) col.addView(a.button(a.loc("Позже"), v -> dialog.dismiss()));
        dialog.setCancelable(!gate.mandatory());
        dialog.setContentView(col);
        dialog.show();
    }

    private static void install(UserReleaseActivity a, AppUpdateGate gate) {
        gate.installNow(detail -> {
            a.toasts.show(a.loc("Обновление не установлено"), message(a, detail), "warning");
            if (gate.needsInstallPermission()) {
                try {
                    a.startActivity(gate.installPermissionIntent());
                } catch (RuntimeException ignored) {
                    // No settings screen for unknown sources on this device.
                }
            }
        });
    }

    /** The user's text for a gate/installer reason; AppUpdateInstallGuard's own texts are translated as they are. */
    static String message(UserReleaseActivity a, String detail) {
        if ("download_failed".equals(detail)) {
            return a.loc("Не удалось загрузить обновление. Проверьте связь и попробуйте снова.");
        }
        if ("needs_permission".equals(detail)) {
            return a.loc("Разрешите установку обновлений из этого приложения.");
        }
        if (detail == null || detail.isEmpty() || "install_failed".equals(detail)) {
            return a.loc("Установка не удалась.");
        }
        return a.loc(detail);
    }

    private static String megabytes(long bytes) {
        return String.format(java.util.Locale.ROOT, "%.1f", bytes / (1024.0 * 1024.0));
    }
}
