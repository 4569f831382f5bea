package com.ixrolio.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Разбор инлайн-разметки {@code news.body} на чистой Java.
 *
 * Возвращает только сам НОРМАЛИЗОВАННЫЙ текст и диапазоны разметки:
 * ссылки {@code [метка](url)}, роли {@code {роль|текст}} и стили
 * {@code **жирный**}, {@code *курсив*}, {@code __подчёркнутый__},
 * {@code ~~зачёркнутый~~}. Разметка не пересекает перевод строки.
 * Блочная разметка разбирается в {@link NewsDocument}.
 */
public final class NewsBodyMarkup {
    private NewsBodyMarkup() { }

    /** Максимальная длина подписи и URL ссылки. */
    private static final int MAX_LABEL = 200;
    private static final int MAX_URL = 500;

    /** Стили инлайн-разметки. */
    public static final class Style {
        public static final int BOLD = 1;
        public static final int ITALIC = 2;
        public static final int UNDERLINE = 3;
        public static final int STRIKE = 4;
        public static final int ROLE = 5;

        public final int kind;
        public final int start;
        public final int end;
        /** Имя роли для {@link #ROLE}, иначе пусто. */
        public final String role;

        Style(int kind, int start, int end, String role) {
            this.kind = kind;
            this.start = start;
            this.end = end;
            // A null role becomes "", so readers never see null.
            this.role = role == null ? "" : role;
        }
    }

    /**
     * Ссылка. Блочные кнопки ({@link NewsDocument#BUTTON}) берут url из
     * поля блока как есть и сюда не попадают.
     */
    public static final class Link {
        public final int start;
        public final int end;
        public final String url;

        Link(int start, int end, String url) {
            this.start = start;
            this.end = end;
            this.url = url;
        }
    }

    /** Результат разбора: нормализованный текст + span'ы. */
    public static final class Parsed {
        public final String text;
        public final List<Link> links;
        public final List<Style> styles;

        Parsed(String text, List<Link> links, List<Style> styles) {
            this.text = text;
            this.links = links;
            this.styles = styles;
        }
    }

    /** Допустимые роли для разметки {@code {роль|текст}}. */
    public static final List<String> ROLES = Collections.unmodifiableList(Arrays.asList(
            "акцент", "внимание", "тревога", "тише", "крупно", "мелко"));

    public static boolean isRole(String role) {
        return role != null && ROLES.contains(role);
    }

    /** Максимальная глубина вложенной разметки. */
    private static final int MAX_DEPTH = 6;

    /* ---------------------------------------------------------------- *
     * Публичный API
     * ---------------------------------------------------------------- */

    /**
     * Разобрать инлайн-текст. {@code null} или пустая строка
     * возвращают пустой Parsed.
     */
    public static Parsed parse(String rawText) {
        ArrayList<Link> links = new ArrayList<>();
        ArrayList<Style> styles = new ArrayList<>();
        if (rawText == null || rawText.isEmpty()) {
            return new Parsed("", links, styles);
        }
        StringBuilder out = new StringBuilder(rawText.length());
        inline(rawText, 0, out, links, styles);
        return new Parsed(out.toString(), links, styles);
    }

    /**
     * Безопасный URL: {@code http://} либо {@code https://} + непустой хост,
     * содержащий точку не в первой позиции.
     */
    public static boolean isSafeUrl(String url) {
        if (url == null) return false;
        String lowered = url.trim().toLowerCase(Locale.ROOT);
        String rest;
        if (lowered.startsWith("https://")) rest = lowered.substring(8);
        else if (lowered.startsWith("http://")) rest = lowered.substring(7);
        else return false;
        int slash = rest.indexOf('/');
        String host = slash >= 0 ? rest.substring(0, slash) : rest;
        // Должен быть хотя бы один '.' не в начале хоста (com, io, me, ru …).
        if (host.isEmpty()) return false;
        if (host.indexOf('.') <= 0) return false;
        return true;
    }

    /* ---------------------------------------------------------------- *
     * Разбор
     * ---------------------------------------------------------------- */

    private static void inline(String raw, int depth, StringBuilder out,
                               List<Link> links, List<Style> styles) {
        int n = raw.length(); int i = 0;
        while (i < n) {
            char ch = raw.charAt(i);
            // Экран `\` для пользовательского literal-символа.
            if (ch == '\\' && i + 1 < n && isEscapable(raw.charAt(i + 1))) {
                out.append(raw.charAt(i + 1));
                i += 2; continue;
            }
            int consumed = 0;
            if (ch == '[') {
                consumed = link(raw, i, depth, out, links, styles);
            } else if (ch == '{') {
                consumed = role(raw, i, depth, out, links, styles);
            } else if (ch == '*' || ch == '_' || ch == '~') {
                consumed = marker(raw, i, depth, out, links, styles);
            }
            if (consumed > 0) { i += consumed; continue; }
            out.append(ch); i++;
        }
    }

    private static int link(String raw, int start, int depth, StringBuilder out,
                            List<Link> links, List<Style> styles) {
        int j = indexOnLine(raw, ']', start + 1);
        // The label must be non-empty and "](" must be adjacent, so "[]" and "[a] (x)" stay
        // literal.
        if (j < 0 || j == start + 1 || j + 1 >= raw.length() || raw.charAt(j + 1) != '(') {
            return 0;
        }
        int k = indexOnLine(raw, ')', j + 2);
        if (k < 0) return 0;
        String label = raw.substring(start + 1, j);
        String url = raw.substring(j + 2, k);
        if (label.length() > MAX_LABEL || url.length() > MAX_URL) return 0;
        // Brackets are rejected in the label, so a link can never contain another link. Styles and
        // roles inside the label still parse.
        if (label.indexOf('[') >= 0 || label.indexOf(']') >= 0) return 0;
        // С пробелом или '(' в URL-части — не ссылка, остаётся literal-текстом.
        if (containsWhitespace(url)) return 0;
        if (url.indexOf('(') >= 0) return 0;
        if (!isSafeUrl(url)) return 0;

        // Подпись разбирается рекурсивно, пока не достигнут MAX_DEPTH.
        int linkStart = out.length();
        // Spans are added after the recursive call, so inner links and styles come before the span
        // that encloses them, and neither list is sorted by start. Start and end are offsets into
        // the normalized output, with end exclusive.
        if (depth < MAX_DEPTH) inline(label, depth + 1, out, links, styles);
        else out.append(label);
        links.add(new Link(linkStart, out.length(), url));
        return k - start + 1;
    }

    private static int role(String raw, int start, int depth, StringBuilder out,
                            List<Link> links, List<Style> styles) {
        int bar = indexOnLine(raw, '|', start + 1);
        if (bar < 0 || bar == start + 1) return 0;
        int close = indexOnLine(raw, '}', bar + 1);
        if (close < 0 || close == bar + 1) return 0;
        // The name is trimmed and lowercased with Locale.ROOT before lookup, so "{ Акцент |x}"
        // matches "акцент".
        String role = raw.substring(start + 1, bar).trim().toLowerCase(Locale.ROOT);
        if (!isRole(role)) return 0;
        String content = raw.substring(bar + 1, close);
        // Blank content leaves the whole construct as literal text.
        if (content.trim().isEmpty()) return 0;
        // Содержимое роли оборачивается одним стилем ROLE с именем роли.
        int roleStart = out.length();
        if (depth < MAX_DEPTH) inline(content, depth + 1, out, links, styles);
        else out.append(content);
        styles.add(new Style(Style.ROLE, roleStart, out.length(), role));
        return close - start + 1;
    }

    private static int marker(String raw, int start, int depth, StringBuilder out,
                              List<Link> links, List<Style> styles) {
        char ch = raw.charAt(start);
        // At the end of the string the character counts as single.
        boolean doubled = start + 1 < raw.length() && raw.charAt(start + 1) == ch;
        int markerLen;
        int kind;
        String delim;

        if (ch == '*' && doubled) { markerLen = 2; kind = Style.BOLD; delim = "**"; }
        else if (ch == '*') { markerLen = 1; kind = Style.ITALIC; delim = "*"; }
        else if (ch == '_' && doubled) { markerLen = 2; kind = Style.UNDERLINE; delim = "__"; }
        else if (ch == '~' && doubled) { markerLen = 2; kind = Style.STRIKE; delim = "~~"; }
        else return 0;

        // Опентег без буквы перед (иначе snake_case_var / price*per*week
        // распадается на стили).
        if (start > 0 && isWordChar(raw.charAt(start - 1))) return 0;

        int contentStart = start + markerLen;
        // The first delimiter after the opener closes the span, so a style cannot nest inside the
        // same style.
        int closeIndex = closingOnLine(raw, delim, contentStart);
        if (closeIndex < 0) return 0;

        String content = raw.substring(contentStart, closeIndex);
        // Content may not be empty or start or end with whitespace. "* a *" and "****" stay
        // literal.
        if (content.isEmpty() || isSpace(content.charAt(0))
                || isSpace(content.charAt(content.length() - 1))) return 0;

        // Закрытый тег не должен срастаться со словом после.
        int afterClose = closeIndex + markerLen;
        if (afterClose < raw.length() && isWordChar(raw.charAt(afterClose))) return 0;

        int styleStart = out.length();
        if (depth < MAX_DEPTH) inline(content, depth + 1, out, links, styles);
        else out.append(content);
        styles.add(new Style(kind, styleStart, out.length(), ""));
        // Consumes both markers and the content. For "**ab**" this is 6, and the BOLD span covers
        // output 0..2.
        return afterClose - start;
    }

    /* ---------------------------------------------------------------- *
     * Сканирование к закрывающему символу/тегу БЕЗ пересечения '\n':
     * переносы разделяют строки, что отсекает ложные «открыть ссылку на
     * одной строке, закрыть на следующей» склейки в свободном тексте.
     * ---------------------------------------------------------------- */

    private static int indexOnLine(String raw, char target, int start) {
        int i = start; int n = raw.length();
        while (i < n) {
            char ch = raw.charAt(i);
            if (ch == '\n') return -1;
            // A backslash skips the next character whatever it is, so an escaped ']', ')' or
            // delimiter never closes a span, even though inline() unescapes only escapable
            // characters.
            if (ch == '\\' && i + 1 < n) { i += 2; continue; }
            if (ch == target) return i;
            i++;
        }
        return -1;
    }

    private static int closingOnLine(String raw, String target, int start) {
        int i = start; int n = raw.length(); int tlen = target.length();
        // Stops once fewer than target.length() characters remain, because no match is possible
        // there.
        while (i + tlen <= n) {
            char ch = raw.charAt(i);
            if (ch == '\n') return -1;
            if (ch == '\\' && i + 1 < n) { i += 2; continue; }
            if (raw.startsWith(target, i)) return i;
            i++;
        }
        return -1;
    }

    private static boolean containsWhitespace(String s) {
        for (int i = 0; i < s.length(); i++) if (isSpace(s.charAt(i))) return true;
        return false;
    }

    /**
     * Word-char для границ маркера стиля: любая буква или цифра
     * ({@code Character.isLetterOrDigit}), включая кириллицу.
     */
    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c);
    }

    /** Символы, которые можно экранировать обратным слэшем. */
    static boolean isEscapable(char c) {
        return c == '*' || c == '_' || c == '~' || c == '['
                || c == ']' || c == '{' || c == '}' || c == '\\' || c == '>' || c == '#'
                || c == '•' || c == '-';
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }
}
