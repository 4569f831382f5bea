package com.ixrolio.user;

import java.util.ArrayList;
import java.util.List;

/**
 * Блочная разметка поста новостей. Pure Java: стоит в паре с
 * {@link NewsBodyMarkup}.
 *
 * Разбор ПОСТРОЧНЫЙ и ДЕТЕРМИНИРОВАННЫЙ:
 * строка-заголовок {@code ## …}, подзаголовок {@code ### …}, пункты
 * {@code • }/{@code - }, нумерованные {@code N. }/{@code N) } с ≤ 2 цифрами, цитата
 * {@code > …} (подряд идущие строки склеиваются), разделитель {@code ---}
 * и кнопка-ссылка — строка целиком {@code [метка](http(s)-url)} (с
 * {@link NewsBodyMarkup#isSafeUrl}). Все остальные строки уходят обычным
 * абзацем со своей инлайн-разметкой, ничего не теряя. Инлайновые правила — в
 * {@link NewsBodyMarkup}.
 */
public final class NewsDocument {
    private NewsDocument() { }

    public static final int PARAGRAPH = 0;
    public static final int HEADING = 1;
    public static final int SUBHEADING = 2;
    public static final int BULLET = 3;
    public static final int NUMBER = 4;
    public static final int QUOTE = 5;
    public static final int BUTTON = 6;
    public static final int DIVIDER = 7;

    /**
     * Блок документа. {@code number} — только для {@link #NUMBER} (иначе 0);
     * {@code url} — только для {@link #BUTTON} (иначе пусто): метка кнопки
     * лежит в {@code content}.
     */
    public static final class Block {
        public final int kind;
        public final NewsBodyMarkup.Parsed content;
        public final String url;
        public final int number;

        Block(int kind, NewsBodyMarkup.Parsed content, String url, int number) {
            this.kind = kind;
            this.content = content;
            // A null url is stored as "".
            this.url = url == null ? "" : url;
            this.number = number;
        }
    }

    /** Предел числа блоков в документе. */
    private static final int MAX_BLOCKS = 400;

    public static List<Block> parse(String rawText) {
        ArrayList<Block> blocks = new ArrayList<>();
        if (rawText == null || rawText.isEmpty()) return blocks;
        // Переносы нормализуются к '\n': голый '\r' — то же разделение строк,
        // что и '\n'.
        String[] lines = rawText.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        StringBuilder paragraph = new StringBuilder();
        StringBuilder quote = new StringBuilder();
        // The cap is checked once per line and later lines are dropped. The line being handled and
        // the final flushes can still add blocks past 400.
        for (int idx = 0; idx < lines.length && blocks.size() < MAX_BLOCKS; idx++) {
            String line = lines[idx];
            String stripped = line.trim();
            // The quote test runs on the raw line before the blank check. Any non-quote line,
            // blank ones included, ends the current quote, and adjacent quote lines join with
            // '\n'.
            if (isQuote(line)) {
                flushParagraph(paragraph, blocks);
                if (quote.length() > 0) quote.append('\n');
                quote.append(quoteText(line));
                continue;
            }
            flushQuote(quote, blocks);
            if (stripped.isEmpty()) {
                flushParagraph(paragraph, blocks);
            } else if (isDivider(stripped)) {
                flushParagraph(paragraph, blocks);
                // A divider carries an empty Parsed, never null.
                blocks.add(new Block(DIVIDER, NewsBodyMarkup.parse(""), "", 0));
            } else if (stripped.startsWith("### ")) {
                flushParagraph(paragraph, blocks);
                blocks.add(new Block(SUBHEADING,
                        NewsBodyMarkup.parse(stripped.substring(4).trim()), "", 0));
            } else if (stripped.startsWith("## ")) {
                flushParagraph(paragraph, blocks);
                blocks.add(new Block(HEADING,
                        NewsBodyMarkup.parse(stripped.substring(3).trim()), "", 0));
            } else if (stripped.startsWith("• ") || stripped.startsWith("- ")) {
                flushParagraph(paragraph, blocks);
                blocks.add(new Block(BULLET,
                        NewsBodyMarkup.parse(stripped.substring(2).trim()), "", 0));
            } else {
                int digits = numberedAt(stripped);
                if (digits > 0) {
                    flushParagraph(paragraph, blocks);
                    int number = Integer.parseInt(stripped.substring(0, digits));
                    blocks.add(new Block(NUMBER, NewsBodyMarkup.parse(
                            stripped.substring(digits + 2).trim()), "", number));
                } else {
                    String[] btn = buttonOf(stripped);
                    if (btn != null) {
                        flushParagraph(paragraph, blocks);
                        blocks.add(new Block(BUTTON, NewsBodyMarkup.parse(btn[0]), btn[1], 0));
                    } else {
                        if (paragraph.length() > 0) paragraph.append('\n');
                        // The original line is kept with its indentation. Lines join with '\n', so
                        // inline markup in a paragraph still cannot cross lines.
                        paragraph.append(line);
                    }
                }
            }
        }
        flushQuote(quote, blocks);
        flushParagraph(paragraph, blocks);
        return blocks;
    }

    /** Строка целиком {@code [метка](url)} → {@code [label, url]}, иначе null. */
    static String[] buttonOf(String s) {
        if (s.length() < 5 || s.charAt(0) != '[' || s.charAt(s.length() - 1) != ')') return null;
        // The first ']' splits label from URL, and j < 2 rejects an empty label. Since the URL may
        // hold no '(' or ')', the final ')' is the only one after "](".
        int j = s.indexOf(']');
        if (j < 2 || j + 1 >= s.length() || s.charAt(j + 1) != '(') return null;
        String label = s.substring(1, j);
        String url = s.substring(j + 2, s.length() - 1);
        if (label.trim().isEmpty() || label.indexOf('[') >= 0 || label.indexOf(']') >= 0) return null;
        if (url.indexOf('(') >= 0 || url.indexOf(')') >= 0) return null;
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == ' ' || c == '\t') return null;
        }
        // On failure the line falls through to a paragraph, where the inline link rules apply to
        // it instead.
        return NewsBodyMarkup.isSafeUrl(url) ? new String[]{label, url} : null;
    }

    /** Длина числового префикса «N. »/«N) » — {@code N} ≤ 2 цифр, иначе 0. */
    private static int numberedAt(String stripped) {
        int d = 0;
        while (d < stripped.length() && d < 2 && Character.isDigit(stripped.charAt(d))) d++;
        // d + 1 must lie inside the string for charAt(d + 1); "1." alone is not an item.
        if (d == 0 || d + 1 >= stripped.length()) return 0;
        if (stripped.charAt(d) != '.' && stripped.charAt(d) != ')') return 0;
        if (stripped.charAt(d + 1) != ' ') return 0;
        return d;
    }

    /** Строка цитаты — {@code "> …"} либо голый {@code ">"}. */
    private static boolean isQuote(String line) {
        String stripped = line.trim();
        return stripped.startsWith("> ") || stripped.equals(">");
    }

    private static String quoteText(String line) {
        String stripped = line.trim();
        return stripped.equals(">") ? "" : stripped.substring(2);
    }

    /** Строка-разделитель — {@code "---"} и длиннее, только дефисы. */
    private static boolean isDivider(String stripped) {
        if (stripped.length() < 3) return false;
        for (int i = 0; i < stripped.length(); i++) if (stripped.charAt(i) != '-') return false;
        return true;
    }

    private static void flushParagraph(StringBuilder paragraph, List<Block> blocks) {
        if (paragraph.length() == 0) return;
        String text = paragraph.toString();
        paragraph.setLength(0);
        if (text.trim().isEmpty()) return;
        blocks.add(new Block(PARAGRAPH, NewsBodyMarkup.parse(text), "", 0));
    }

    private static void flushQuote(StringBuilder quote, List<Block> blocks) {
        if (quote.length() == 0) return;
        String text = quote.toString();
        quote.setLength(0);
        // A quote made only of bare ">" lines, such as ">\n>", yields "\n" and is dropped.
        if (text.trim().isEmpty()) return;
        blocks.add(new Block(QUOTE, NewsBodyMarkup.parse(text), "", 0));
    }
}
