package com.ixrolio.user;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The settings screen (language, split tunnelling, DNS, battery, ad blocker, direct-first,
 * update, help). Every value lands in the "ixrolio-user" preferences under the keys that
 * LocalTrafficPolicyStore, DirectFirstPolicy and the service's connect extras read.
 */
final class SettingsScreen {
    /** Selected NoVpnPrimaryPresetCatalog ids, comma separated. */
    static final String PREF_PRESETS = "noVpnPrimaryPresets";
    /** Support chat. The first commit names no link; this one stands in for it. */
    static final String HELP_TELEGRAM = "https://t.me/support_stand_in_bot";
    private static final String SEPARATORS = "[\\r\\n,;]+";

    private final UserReleaseActivity a;
    private final SharedPreferences prefs;

    SettingsScreen(UserReleaseActivity activity) {
        a = activity;
        prefs = activity.prefs;
    }

    // ---------------------------------------------------------------- screen

    View build() {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = a.dp(16);
        col.setPadding(pad, pad, pad, pad);
        col.addView(a.text(a.loc("Настройки"), 22, Color.WHITE));

        header(col, "Язык");
        col.addView(picker(new String[] {"Русский", "English"}, prefs.getInt("selectedLanguage", 0) == 1 ? 1 : 0,
                i -> {
                    prefs.edit().putInt("selectedLanguage", i).apply();
                    a.main.post(this::rebuild);
                    return true;
                }));

        header(col, "Сайты без VPN");
        col.addView(picker(new String[] {"Все сайты через VPN", "Указанные сайты — без VPN"},
                prefs.getInt("siteTunnelMode", 0) == 1 ? 1 : 0,
                i -> {
                    prefs.edit().putInt("siteTunnelMode", i).apply();
                    return true;
                }));
        col.addView(rulesEditor("siteTunnelRules", "Домены, адреса или подсети — по одному в строке",
                "Сохранить сайты"));

        header(col, "Готовые наборы");
        Set<String> presets = selectedPresets();
        for (NoVpnPrimaryPresetCatalog.Preset preset : NoVpnPrimaryPresetCatalog.presets()) {
            CheckBox box = check(preset.label, presets.contains(preset.id));
            box.setOnCheckedChangeListener((v, on) -> togglePreset(preset.id, on));
            col.addView(box);
        }

        header(col, "Приложения без VPN");
        List<String> apps = activePackages();
        col.addView(a.text(a.loc("Выбрано приложений:") + " " + apps.size(), 14, Color.LTGRAY));
        col.addView(a.button(a.loc("Выбрать приложения"), v -> showAppPicker()));

        header(col, "DNS");
        col.addView(picker(new String[] {"Системный", "OxDNS", "Cloudflare", "Google", "Quad9", "Свой"},
                prefs.getInt("dnsPreset", 0),
                i -> {
                    prefs.edit().putInt("dnsPreset", i).apply();
                    a.main.post(this::rebuild);
                    return true;
                }));
        if ("custom".equals(HeadlessConnectPolicy.dnsPresetForIndex(prefs.getInt("dnsPreset", 0)))) {
            EditText dns = new EditText(a);
            dns.setHint(a.loc("Адрес DNS-сервера"));
            dns.setText(prefs.getString("customDns", ""));
            col.addView(dns);
            col.addView(a.button(a.loc("Сохранить DNS"), v -> {
                prefs.edit().putString("customDns", dns.getText().toString().trim()).apply();
                a.toasts.show(a.loc("Сохранено"), null, "success");
            }));
        }

        header(col, "Режим батареи");
        col.addView(picker(new String[] {"Сбалансированный", "Стабильность", "Экономия"},
                prefs.getInt("batteryProfile", 0),
                i -> {
                    prefs.edit().putInt("batteryProfile", i).apply();
                    return true;
                }));

        if (LocalTrafficPolicyStore.isAdblockAllowed(prefs)) {
            header(col, "Блокировка рекламы");
            CheckBox adblock = check("Блокировать рекламу", LocalTrafficPolicyStore.isAdblockEnabled(prefs));
            adblock.setOnCheckedChangeListener((v, on) -> {
                prefs.edit().putBoolean("adBlockerEnabled", on).apply();
                a.main.post(this::rebuild);
            });
            col.addView(adblock);
            if (LocalTrafficPolicyStore.isAdblockEnabled(prefs)) {
                col.addView(rulesEditor(LocalTrafficPolicyStore.PREF_ADBLOCK_EXCEPTIONS,
                        "Сайты, где реклама не блокируется", "Сохранить исключения"));
            }
        }

        header(col, "Подключение");
        col.addView(toggle("Сначала напрямую", "ruProxyFallbackEnabled"));
        col.addView(toggle("YouTube напрямую", "youtubeRuDirect"));
        col.addView(toggle("Экономия трафика", "trafficSaver"));

        header(col, "Обновление");
        LinearLayout update = new LinearLayout(a);
        update.setOrientation(LinearLayout.VERTICAL);
        update.setTag(UpdatePrompt.ROW_TAG);
        UpdatePrompt.render(a, a.updates, update);
        col.addView(update);

        header(col, "Помощь");
        Button telegram = a.button(a.loc("Написать в Telegram"), v -> openLink(HELP_TELEGRAM));
        telegram.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_telegram, 0, 0, 0);
        col.addView(telegram);
        col.addView(a.button(a.loc("Диагностика"), v -> DiagnosticsScreen.startDiagnostics(a)));
        col.addView(a.text(HomeScreen.versionText(a), 12, Color.GRAY));

        ScrollView scroll = new ScrollView(a);
        scroll.addView(col);
        return scroll;
    }

    /** Shows the screen again (new language, new state) and puts D-pad focus back where it was. */
    void rebuild() {
        List<View> before = RemoteFocusViews.focusables(a.stage);
        View focused = a.stage.findFocus();
        int oldIndex = before.indexOf(focused);
        String lastKey = RemoteFocusViews.key(focused);
        a.buildNav();
        a.show(build());
        if (oldIndex < 0) return;
        List<View> after = RemoteFocusViews.focusables(a.stage);
        int index = RemoteFocusPolicy.indexAfterRebuild(lastKey, oldIndex,
                RemoteFocusViews.keys(after));
        if (index >= 0) after.get(index).requestFocus();
    }

    private void header(LinearLayout col, String ru) {
        TextView t = a.text(a.loc(ru), 17, Color.WHITE);
        t.setPadding(0, a.dp(18), 0, a.dp(6));
        col.addView(t);
    }

    private CheckBox check(String ru, boolean checked) {
        CheckBox box = new CheckBox(a);
        box.setText(a.loc(ru));
        box.setTextColor(Color.WHITE);
        box.setChecked(checked);
        return box;
    }

    private CheckBox toggle(String ru, String key) {
        CheckBox box = check(ru, prefs.getBoolean(key, false));
        box.setOnCheckedChangeListener((v, on) -> prefs.edit().putBoolean(key, on).apply());
        return box;
    }

    // ---------------------------------------------------------------- single-choice lists

    interface Choice {
        /** Applies the chosen row; false puts the selection back. */
        boolean apply(int index);
    }

    /** Rows share their state arrays with every row's ChoiceRowClick. */
    private LinearLayout picker(String[] labels, int current, Choice choice) {
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        int[] selected = {Math.max(0, Math.min(labels.length - 1, current))};
        int[] previous = {selected[0]};
        int[] focus = {selected[0]};
        boolean[] busy = {false};
        LinearLayout[] rows = {list};
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            if (selected[0] != previous[0] && !choice.apply(selected[0])) selected[0] = previous[0];
            previous[0] = selected[0];
            for (int i = 0; i < list.getChildCount(); i++) {
                ((TextView) list.getChildAt(i)).setText((i == selected[0] ? "● " : "○ ") + a.loc(labels[i]));
            }
        };
        for (int i = 0; i < labels.length; i++) {
            TextView row = a.text("", 16, Color.WHITE);
            row.setPadding(a.dp(8), a.dp(10), a.dp(8), a.dp(10));
            row.setFocusable(true);
            row.setClickable(true);
            row.setOnClickListener(new ChoiceRowClick(
                    a, selected, i, previous, focus, busy, rows, render));
            list.addView(row);
        }
        render[0].run();
        return list;
    }

    /** Row click of a single-choice list. */
    static void onChoiceClick(UserReleaseActivity a, int[] selected, int row, int[] previous, int[] focus,
            boolean[] busy, LinearLayout[] rows, Runnable[] render, View clicked) {
        if (busy[0] || rows[0] == null || row < 0 || row >= rows[0].getChildCount()) return;
        boolean hadFocus = clicked != null && clicked.isFocused();
        focus[0] = row;
        if (selected[0] == row) return;
        previous[0] = selected[0];
        selected[0] = row;
        busy[0] = true;
        try {
            render[0].run();
        } finally {
            busy[0] = false;
        }
        // A D-pad user stays on the row they pressed when the list is still on screen.
        View target = rows[0].getChildAt(focus[0]);
        if (hadFocus && target != null && target.isAttachedToWindow() && !target.isFocused()) {
            target.requestFocus();
        }
    }

    // ---------------------------------------------------------------- rules

    /** A text field whose rules must all pass DomainRuleNormalizer before they are stored. */
    private LinearLayout rulesEditor(String key, String hint, String save) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        EditText field = new EditText(a);
        field.setHint(a.loc(hint));
        field.setText(prefs.getString(key, ""));
        field.setMinLines(2);
        TextView error = a.text("", 13, Color.rgb(255, 120, 110));
        error.setVisibility(View.GONE);
        box.addView(field);
        box.addView(error);
        box.addView(a.button(a.loc(save), v -> {
            String raw = field.getText().toString().trim();
            String problem = refusal(raw);
            if (problem != null) {
                error.setText(problem);
                error.setVisibility(View.VISIBLE);
                a.toasts.show(a.loc("Правила не сохранены"), problem, "warning");
                return;
            }
            error.setVisibility(View.GONE);
            prefs.edit().putString(key, raw).apply();
            a.toasts.show(a.loc("Сохранено"), null, "success");
        }));
        return box;
    }

    /** Why the text is refused, or null when every rule normalizes. */
    String refusal(String raw) {
        if (DomainRuleNormalizer.normalize(raw).rejectedCount == 0) return null;
        int accepted = 0;
        for (String token : raw.split(SEPARATORS)) {
            if (token.trim().isEmpty()) continue;
            if (DomainRuleNormalizer.normalize(token).rejectedCount > 0) {
                return a.loc("Правило не распознано:") + " " + token.trim();
            }
            accepted++;
        }
        return a.loc("Слишком много правил, можно не больше") + " " + DomainRuleNormalizer.MAX_RULES
                + " (" + accepted + ")";
    }

    // ---------------------------------------------------------------- presets and apps

    private Set<String> selectedPresets() {
        String raw = prefs.getString(PREF_PRESETS, "");
        return NoVpnPrimaryPresetCatalog.selectedIds(raw.isEmpty()
                ? Collections.emptyList() : Arrays.asList(raw.split(",")));
    }

    private List<String> activePackages() {
        return NoVpnPrimaryPresetCatalog.legacyActiveManualPackages(
                prefs.getInt("appTunnelMode", 0), prefs.getString("appTunnelRules", ""));
    }

    private void togglePreset(String id, boolean on) {
        Set<String> before = selectedPresets();
        Set<String> after = new LinkedHashSet<>(before);
        if (on) after.add(id); else after.remove(id);
        NoVpnPrimaryPresetCatalog.EffectiveRules rules = NoVpnPrimaryPresetCatalog.reconcile(
                before, after, String.join("\n", activePackages()), prefs.getString("siteTunnelRules", ""));
        int siteMode = rules.siteRules.isEmpty() ? 0 : on ? 1 : prefs.getInt("siteTunnelMode", 0);
        prefs.edit()
                .putString(PREF_PRESETS, String.join(",", rules.selectedPresetIds))
                .putString("appTunnelRules", rules.appRules())
                .putInt("appTunnelMode", modeIndex(rules.appMode()))
                .putString("siteTunnelRules", rules.sites())
                .putInt("siteTunnelMode", siteMode)
                .apply();
        a.main.post(this::rebuild);
    }

    private static int modeIndex(String mode) {
        return Math.max(0, Arrays.asList(HeadlessConnectPolicy.TUNNEL_MODE_VALUES).indexOf(mode));
    }

    private void setPackage(String packageName, boolean excluded) {
        LinkedHashSet<String> packages = new LinkedHashSet<>(activePackages());
        if (excluded) packages.add(packageName.toLowerCase(Locale.ROOT));
        else packages.remove(packageName.toLowerCase(Locale.ROOT));
        prefs.edit()
                .putString("appTunnelRules", String.join("\n", packages))
                .putInt("appTunnelMode", packages.isEmpty() ? 0 : 1)
                .apply();
    }

    /** Installed apps as the picker shows them: label → package, sorted by label. */
    Map<String, String> pickableApps() {
        PackageManager pm = a.getPackageManager();
        Set<String> launchers = new HashSet<>();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            if (info.activityInfo != null) launchers.add(info.activityInfo.packageName);
        }
        Map<String, String> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            if (app.packageName.equals(a.getPackageName())) continue;
            boolean system = AppPickerVisibilityPolicy.mergedSystem(false,
                    AppPickerVisibilityPolicy.isSystemPackage((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0,
                            (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0, false));
            boolean launcher = AppPickerVisibilityPolicy.mergedLauncher(launchers.contains(app.packageName),
                    pm.getLaunchIntentForPackage(app.packageName) != null);
            // Apps without a launcher entry that are part of the system are not offered.
            if (!AppPickerVisibilityPolicy.shouldDisplay(system && !launcher, false)) continue;
            CharSequence label = app.loadLabel(pm);
            CharSequence appLabel = app.nonLocalizedLabel;
            out.put(AppPickerVisibilityPolicy.preferredLabel(app.packageName,
                    label == null ? null : label.toString(), appLabel == null ? null : appLabel.toString())
                    + "\u0000" + app.packageName, app.packageName);
        }
        return out;
    }

    private void showAppPicker() {
        Dialog dialog = new Dialog(a, R.style.OxDialog);
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = a.dp(16);
        list.setPadding(pad, pad, pad, pad);
        list.addView(a.text(a.loc("Приложения без VPN"), 18, Color.WHITE));
        List<String> active = activePackages();
        for (Map.Entry<String, String> app : pickableApps().entrySet()) {
            String label = app.getKey().substring(0, app.getKey().indexOf('\u0000'));
            CheckBox box = new CheckBox(a);
            box.setText(label);
            box.setTextColor(Color.WHITE);
            box.setChecked(active.contains(app.getValue().toLowerCase(Locale.ROOT)));
            box.setOnCheckedChangeListener((v, on) -> setPackage(app.getValue(), on));
            list.addView(box);
        }
        list.addView(a.button(a.loc("Готово"), v -> dialog.dismiss()));
        ScrollView scroll = new ScrollView(a);
        scroll.addView(list);
        dialog.setContentView(scroll);
        dialog.setOnDismissListener(d -> rebuild());
        dialog.show();
    }

    // ---------------------------------------------------------------- help

    /** Opens a link (a t.me link in Telegram when it is installed); on a TV, TvHandoffPolicy's QR hand-off. */
    void openLink(String link) {
        if (WideLayoutViews.frame(a).television) {
            showHandoff(link);
            return;
        }
        String nativeLink = TelegramLink.toNativeScheme(link);
        if (nativeLink != null && open(nativeLink)) return;
        if (!open(link)) a.toasts.show(a.loc("Не удалось открыть ссылку"), link, "warning");
    }

    private boolean open(String uri) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            return false;
        }
    }

    /** TvHandoffPolicy's dialog: the link as a QR code for a phone, with its title and caption. */
    Dialog showHandoff(String link) {
        int kind = TvHandoffPolicy.kind(TvHandoffPolicy.KIND_AUTO, link);
        String payload = TvHandoffPolicy.payload(link);
        boolean fits = TvHandoffPolicy.qrFits(payload) && TvHandoffPolicy.scannable(payload);
        Dialog dialog = new Dialog(a, R.style.OxDialog);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = a.dp(24);
        col.setPadding(pad, pad, pad, pad);
        col.addView(a.text(a.loc(TvHandoffPolicy.title(kind)), 20, Color.WHITE));
        if (TvHandoffPolicy.showsQr(fits)) {
            ImageView qr = new ImageView(a);
            qr.setImageBitmap(qrBitmap(payload, a.dp(TvHandoffPolicy.QR_DP)));
            qr.setContentDescription(a.loc(TvHandoffPolicy.QR_LABEL));
            col.addView(qr, new LinearLayout.LayoutParams(a.dp(TvHandoffPolicy.QR_DP), a.dp(TvHandoffPolicy.QR_DP)));
        }
        col.addView(a.text(TvHandoffPolicy.address(link, kind), 16, Color.WHITE));
        col.addView(a.text(a.loc(TvHandoffPolicy.caption(kind, fits)), 14, Color.LTGRAY));
        Button done = a.button(a.loc(TvHandoffPolicy.DONE_LABEL), v -> dialog.dismiss());
        col.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(col);
        dialog.show();
        // Shown on a TV only: a full-width window whose content WideLayoutViews keeps in the column.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WideLayoutViews.narrow(dialog.getWindow(), WideLayoutViews.frame(a));
        done.requestFocus();
        return dialog;
    }

    /** zxing's QR matrix drawn black on white. */
    static Bitmap qrBitmap(String payload, int sizePx) {
        try {
            Map<EncodeHintType, Object> hints = new java.util.EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
