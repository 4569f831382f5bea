/*
 * Holds a fixed catalog of rule presets and merges chosen preset IDs with user rules into one set
 * of exclusion rules. Each preset lists app package names, domains and IP CIDRs. resolve puts
 * manual rules first and appends each selected preset's contributions after them. reconcile first
 * removes the previous selection's contributions from stored text separated by newlines, commas or
 * semicolons, so only user entries remain, and then calls resolve with the new selection. Every
 * value is trimmed and lower-cased and kept once, in first-seen order, and EffectiveRules turns
 * the result into mode strings and newline-joined text.
 */
package com.ixrolio.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class NoVpnPrimaryPresetCatalog {

    /**
     * find trims and lower-cases IDs before matching, so these lower-case values are the canonical
     * form that ends up in EffectiveRules.selectedPresetIds.
     */
    static final String ID_ALL_RUSSIAN = "ru";
    static final String ID_GOVERNMENT = "gov";
    static final String ID_VK = "vk";
    static final String ID_TIKTOK = "tiktok";
    static final String ID_YANDEX = "yandex";
    static final String ID_OZON = "ozon";
    static final String ID_WILDBERRIES = "wb";

    /**
     * Each preset passes package names, then domains, then IP CIDRs. This order is the one
     * presets() returns and the one the ID_ALL_RUSSIAN expansion appends in. The lists are
     * normalized once, at class load, by preset().
     */
    private static final List<Preset> PRESETS = Collections.unmodifiableList(list(
            preset(ID_ALL_RUSSIAN, "Все российские сервисы", "RU",
                    values(),
                    values("ru", "xn--p1ai"),
                    values()),
            preset(ID_GOVERNMENT, "Сервисы госорганов РФ", "GOV",
                    values(
                            "ru.rostel",
                            "ru.gosuslugi.auto",
                            "ru.gosuslugi.pos",
                            "ru.sigma.gisgkh"
                    ),
                    values(
                            "gosuslugi.ru",
                            "gov.ru",
                            "government.ru",
                            "kremlin.ru",
                            "mos.ru",
                            "nalog.ru",
                            "nalog.gov.ru",
                            "pfr.gov.ru",
                            "rosreestr.gov.ru",
                            "sfr.gov.ru",
                            "xn--b1aew.xn--p1ai"
                    ),
                    values()),
            preset(ID_VK, "VK", "VK",
                    values(
                            "com.vk.im",
                            "com.vk.vkvideo",
                            "com.vkontakte.android",
                            "ru.mail.mailapp",
                            "ru.ok.android"
                    ),
                    values(
                            "imgsmail.ru",
                            "mail.ru",
                            "mycdn.me",
                            "ok.ru",
                            "userapi.com",
                            "vk-cdn.net",
                            "vk.com",
                            "vk.ru",
                            "vkuseraudio.net",
                            "vkuserlive.net",
                            "vkuserphoto.ru",
                            "vkuservideo.net",
                            "vkvideo.ru",
                            "vkontakte.ru"
                    ),
                    values()),
            preset(ID_TIKTOK, "TikTok", "TT",
                    values(
                            "com.ss.android.ugc.aweme",
                            "com.ss.android.ugc.aweme.lite",
                            "com.ss.android.ugc.trill",
                            "com.zhiliaoapp.musically"
                    ),
                    values(
                            "byteoversea.com",
                            "ibytedtos.com",
                            "ibyteimg.com",
                            "muscdn.com",
                            "musical.ly",
                            "tiktok.com",
                            "tiktokcdn.com",
                            "tiktokcdn-eu.com",
                            "tiktokcdn-us.com",
                            "tiktokv.com"
                    ),
                    values()),
            preset(ID_YANDEX, "Сервисы Яндекса", "YA",
                    values(
                            "com.yandex.browser",
                            "com.yandex.mobile.drive",
                            "ru.kinopoisk",
                            "ru.yandex.disk",
                            "ru.yandex.mail",
                            "ru.yandex.music",
                            "ru.yandex.searchplugin",
                            "ru.yandex.taxi",
                            "ru.yandex.yandexmaps"
                    ),
                    values(
                            "kinopoisk.ru",
                            "ya.ru",
                            "yandex.com",
                            "yandex.net",
                            "yandex.ru",
                            "yandex-team.ru",
                            "yandexbank.ru",
                            "yandexcloud.net",
                            "yandexcloud.ru",
                            "yandexgo.com",
                            "yastatic.net"
                    ),
                    values(
                            "77.88.8.1/32",
                            "77.88.8.8/32",
                            "2a02:6b8::feed:0ff/128",
                            "2a02:6b8:0:1::feed:0ff/128"
                    )),
            preset(ID_OZON, "Ozon", "OZ",
                    values("ru.ozon.app.android"),
                    values(
                            "ozon.com",
                            "ozon.ru",
                            "ozone.ru",
                            "ozonbank.ru",
                            "ozoncdn.com",
                            "ozonfresh.ru",
                            "ozonstatic.ru",
                            "ozontravel.ru",
                            "ozonusercontent.com",
                            "ozstatic.by"
                    ),
                    values()),
            preset(ID_WILDBERRIES, "Wildberries", "WB",
                    values("com.wildberries.ru"),
                    values(
                            "wb-bank.ru",
                            "wb.ru",
                            "wbbasket.ru",
                            "wbstatic.net",
                            "wbstatic.ru",
                            "wbx.ru",
                            "wildberries.by",
                            "wildberries.ru"
                    ),
                    values())
    ));

    /**
     * Keys are the already-normalized preset IDs. If two presets shared an ID, the later one would
     * win here while both stayed in PRESETS.
     */
    private static final Map<String, Preset> BY_ID;
    static {
        Map<String, Preset> map = new LinkedHashMap<>();
        for (Preset preset : PRESETS) {
            map.put(preset.id, preset);
        }
        BY_ID = Collections.unmodifiableMap(map);
    }

    private NoVpnPrimaryPresetCatalog() {}

    /**
     * Returns the same unmodifiable list to every caller.
     */
    static List<Preset> presets() {
        return PRESETS;
    }

    /**
     * Returns null for a null or unknown ID. For example, " VK " finds the ID_VK preset because
     * the key is trimmed and lower-cased before the lookup.
     */
    static Preset find(String id) {
        String key = id == null ? null : id.trim().toLowerCase(Locale.ROOT);
        return key == null ? null : BY_ID.get(key);
    }

    /**
     * Keeps only IDs that name a preset, in canonical form, without repeats and in first-seen
     * order. For example, ["VK", "vk", "bogus", "gov"] yields {vk, gov}. Null elements are dropped
     * by find, a null collection gives an empty set, and the returned set is unmodifiable.
     */
    static Set<String> selectedIds(Collection<String> ids) {
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        if (ids == null) return Collections.unmodifiableSet(selected);
        for (String id : ids) {
            Preset preset = find(id);
            if (preset != null) selected.add(preset.id);
        }
        return Collections.unmodifiableSet(selected);
    }

    /** Legacy excluded packages are only carried over when the legacy app mode was 1. */
    static List<String> legacyActiveManualPackages(int legacyAppMode, String legacyPackages) {
        // Any mode other than 1 gives an empty list. For mode 1 the text is split and normalized,
        // so "Com.A, com.a;com.b" becomes [com.a, com.b].
        if (legacyAppMode != 1) return Collections.emptyList();
        return immutable(normalized(splitRules(legacyPackages)));
    }

    /** Compute effective rules; rule collections are returned as immutable copies. */
    static EffectiveRules resolve(Collection<String> selectedIds,
                                  Collection<String> manualPackages,
                                  Collection<String> advancedSiteRules) {
        // The set starts with the manual entries, so they keep their positions. Preset values are
        // appended after them, and a value the user already entered is not added a second time.
        Contributions contributions = contributions(selectedIds);
        LinkedHashSet<String> packages = normalized(manualPackages);
        packages.addAll(contributions.packages);
        // Site rules hold domains and CIDRs in one list. For example, manual [Example.com] with
        // ID_YANDEX selected gives example.com, then that preset's domains, then its four CIDRs.
        LinkedHashSet<String> sites = normalized(advancedSiteRules);
        sites.addAll(contributions.domains);
        sites.addAll(contributions.ipCidrs);
        // selectedPresetIds holds the canonical selection, not the ID_ALL_RUSSIAN expansion, so
        // selecting "ru" alone stays {ru} even though other presets' rules are included.
        return new EffectiveRules(immutable(packages), immutable(sites),
                contributions.selectedIds);
    }

    /**
     * Removes the previous selection's preset contributions from the stored rules, keeping manual
     * additions, and then resolves the result against the new selection.
     */
    static EffectiveRules reconcile(Collection<String> previousSelectedIds,
                                    Collection<String> selectedIds,
                                    String currentActivePackageExclusions,
                                    String currentAdvancedSiteRules) {
        // Contributions are computed from the previous selection, including the ID_ALL_RUSSIAN
        // expansion, so every value that selection could have added is recognized here.
        Contributions contributions = contributions(previousSelectedIds);
        LinkedHashSet<String> manualPackages =
                normalized(splitRules(currentActivePackageExclusions));
        // Removal compares normalized values. A user entry equal to a value of a previously
        // selected preset is removed as well, and it returns only if a newly selected preset
        // contributes it.
        manualPackages.removeAll(contributions.packages);
        LinkedHashSet<String> advancedRules =
                normalized(splitRules(currentAdvancedSiteRules));
        // For example, with previous selection {vk} and stored text "vk.com\nmy.site", the
        // advanced rules shrink to [my.site] before the new selection is applied.
        advancedRules.removeAll(contributions.domains);
        advancedRules.removeAll(contributions.ipCidrs);
        // resolve normalizes these sets again, which leaves them unchanged because they are
        // already normalized.
        return resolve(selectedIds, manualPackages, advancedRules);
    }

    /**
     * Returns the canonical selected IDs together with three sets without repeats. Unknown IDs are
     * dropped by selectedIds before any lookup.
     */
    private static Contributions contributions(Collection<String> rawSelectedIds) {
        Set<String> selectedIds = selectedIds(rawSelectedIds);
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        LinkedHashSet<String> domains = new LinkedHashSet<>();
        LinkedHashSet<String> ipCidrs = new LinkedHashSet<>();

        // The All-Russian preset also pulls in every other preset except TikTok.
        for (String id : selectedIds) add(BY_ID.get(id), packages, domains, ipCidrs);
        // This runs after the loop over explicit selections, so explicitly chosen presets keep
        // their earlier position. The ID_TIKTOK exclusion applies only to the expansion: selecting
        // both "ru" and "tiktok" still includes the ID_TIKTOK values through the first loop.
        if (selectedIds.contains(ID_ALL_RUSSIAN)) {
            for (Preset preset : PRESETS) {
                if (!ID_ALL_RUSSIAN.equals(preset.id)
                        && !ID_TIKTOK.equals(preset.id)) {
                    add(preset, packages, domains, ipCidrs);
                }
            }
        }
        return new Contributions(packages, domains, ipCidrs, selectedIds);
    }

    private static void add(Preset preset, Set<String> packages,
                            Set<String> domains, Set<String> ipCidrs) {
        // Skips an ID that maps to no preset.
        if (preset == null) return;
        packages.addAll(preset.packageNames);
        domains.addAll(preset.domains);
        ipCidrs.addAll(preset.ipCidrs);
    }

    /**
     * Trims, lower-cases and removes repeats from each list, then freezes it, so the constants may
     * be written in any case. Title and badge are stored as given.
     */
    private static Preset preset(String id, String title, String badge,
                                 List<String> packages, List<String> domains,
                                 List<String> ipCidrs) {
        return new Preset(id, title, badge,
                immutable(normalized(packages)),
                immutable(normalized(domains)),
                immutable(normalized(ipCidrs)));
    }

    /**
     * Wraps the varargs array as a fixed-size list. A call with no arguments yields an empty list.
     */
    private static List<String> values(String... values) {
        return values == null ? Collections.<String>emptyList() : Arrays.asList(values);
    }

    /**
     * Splits on any run of CR, LF, comma or semicolon, and blank input gives an empty list. Pieces
     * that are empty or only spaces, such as the leading "" from ", a", are dropped later by
     * normalized.
     */
    private static List<String> splitRules(String raw) {
        if (raw == null || raw.trim().isEmpty()) return Collections.emptyList();
        return Arrays.asList(raw.split("[\\r\\n,;]+"));
    }

    /**
     * Skips a null collection and any null or blank element. For example, [" A ", "a", null, " "]
     * becomes {a}.
     */
    private static LinkedHashSet<String> normalized(Collection<String> values) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (values == null) return normalized;
        for (String value : values) {
            if (value == null) continue;
            String trimmed = value.trim().toLowerCase(Locale.ROOT);
            if (!trimmed.isEmpty()) normalized.add(trimmed);
        }
        return normalized;
    }

    /**
     * Copies into a new list before wrapping it, so later changes to the source set do not show
     * through.
     */
    private static List<String> immutable(Collection<String> source) {
        return Collections.unmodifiableList(new ArrayList<>(source));
    }

    /**
     * Returns a mutable ArrayList; PRESETS wraps it as unmodifiable.
     */
    private static List<Preset> list(Preset... presets) {
        List<Preset> list = new ArrayList<>();
        list.addAll(Arrays.asList(presets));
        return list;
    }

    /**
     * One catalog entry. Its three lists are normalized and unmodifiable, and they are built once,
     * at class load.
     */
    static final class Preset {
        final String id;
        final String label;
        final String badge;
        final List<String> packageNames;
        final List<String> domains;
        final List<String> ipCidrs;

        private Preset(String id, String label, String badge,
                       List<String> packageNames, List<String> domains,
                       List<String> ipCidrs) {
            this.id = id;
            this.label = label;
            this.badge = badge;
            this.packageNames = packageNames;
            this.domains = domains;
            this.ipCidrs = ipCidrs;
        }

        /** The preset's domains followed by its IP CIDRs. */
        List<String> siteRules() {
            List<String> rules = new ArrayList<>(domains);
            rules.addAll(ipCidrs);
            return Collections.unmodifiableList(rules);
        }
    }

    /**
     * Result of resolve. Both lists are unmodifiable copies, and the set is the canonical
     * selection without the ID_ALL_RUSSIAN expansion.
     */
    static final class EffectiveRules {
        final List<String> packageNames;
        final List<String> siteRules;
        final Set<String> selectedPresetIds;

        private EffectiveRules(List<String> packageNames, List<String> siteRules,
                               Set<String> selectedPresetIds) {
            this.packageNames = packageNames;
            this.siteRules = siteRules;
            this.selectedPresetIds = selectedPresetIds;
        }

        /**
         * Returns "exclude" as soon as any package rule exists and "all" otherwise; siteMode
         * follows the same rule for site rules.
         */
        String appMode() {
            return packageNames.isEmpty() ? "all" : "exclude";
        }

        String siteMode() {
            return siteRules.isEmpty() ? "all" : "exclude";
        }

        String appRules() {
            return join(packageNames);
        }

        String sites() {
            return join(siteRules);
        }

        /**
         * Joins values with a single '\n' and no trailing separator, and an empty list gives "".
         * The output is a form splitRules reads back, so text produced by appRules() or sites()
         * can be fed to reconcile.
         */
        private static String join(List<String> values) {
            StringBuilder builder = new StringBuilder();
            for (String value : values) {
                if (builder.length() > 0) builder.append('\n');
                builder.append(value);
            }
            return builder.toString();
        }
    }

    /**
     * Intermediate result of contributions. The sets are mutable LinkedHashSets, used only to add
     * to and remove from the rule sets.
     */
    private static final class Contributions {
        final Set<String> packages;
        final Set<String> domains;
        final Set<String> ipCidrs;
        final Set<String> selectedIds;

        private Contributions(Set<String> packages, Set<String> domains,
                              Set<String> ipCidrs, Set<String> selectedIds) {
            this.packages = packages;
            this.domains = domains;
            this.ipCidrs = ipCidrs;
            this.selectedIds = selectedIds;
        }
    }
}
