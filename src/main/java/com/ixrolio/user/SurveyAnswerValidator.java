package com.ixrolio.user;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pre-send validation of survey answers (required, type, length and offered options)
 *  and assembly of the answers batch. */
final class SurveyAnswerValidator {
    /** Virtual option id for the free-text "other" choice. */
    static final String OTHER_ID = "__other";
    static final int DEFAULT_MAX_LEN = 500;
    static final int OTHER_DEFAULT_MAX_LEN = 200;

    enum Problem { REQUIRED, SINGLE_ONE, UNKNOWN_OPTION, TOO_LONG, OTHER_TEXT }

    private SurveyAnswerValidator() {}

    static String type(JSONObject q) {
        String t = q == null ? "" : q.optString("type", "single");
        // A missing or unrecognised type falls back to "single".
        return "multi".equals(t) || "text".equals(t) ? t : "single";
    }
    static boolean required(JSONObject q) { return q != null && q.optBoolean("required", false); }
    static int maxLen(JSONObject q) {
        int m = q == null ? DEFAULT_MAX_LEN : q.optInt("maxLen", DEFAULT_MAX_LEN);
        // The result is bounded to 1..500. Examples: 1000 gives 500, and 0, negative or missing
        // gives 500.
        return m >= 1 ? Math.min(m, DEFAULT_MAX_LEN) : DEFAULT_MAX_LEN;
    }
    static boolean otherEnabled(JSONObject q) {
        if (q == null || "text".equals(type(q))) return false;
        JSONObject o = q.optJSONObject("other");
        return o != null && o.optBoolean("enabled", false);
    }
    static String otherLabel(JSONObject q) {
        JSONObject o = q == null ? null : q.optJSONObject("other");
        String label = o == null ? "" : o.optString("label", "").trim();
        // A literal "null" label is treated as no label.
        return "null".equals(label) ? "" : label;
    }
    static int otherMaxLen(JSONObject q) {
        JSONObject o = q == null ? null : q.optJSONObject("other");
        int m = o == null ? OTHER_DEFAULT_MAX_LEN : o.optInt("maxLen", OTHER_DEFAULT_MAX_LEN);
        // The cap is bounded by DEFAULT_MAX_LEN, not by the 200 default. Examples: 300 stays 300,
        // 900 gives 500, and 0 gives 200.
        return m >= 1 ? Math.min(m, DEFAULT_MAX_LEN) : OTHER_DEFAULT_MAX_LEN;
    }
    /**
     * Text questions use maxLen; choice questions use the "other" cap.
     */
    static int textLimit(JSONObject q) { return "text".equals(type(q)) ? maxLen(q) : otherMaxLen(q); }

    /** Key of a choice question's "other" text in the typed-text map. */
    static String otherKey(String questionId) { return questionId + "|other"; }

    /** The typed text for a question: a text question's own text, or a choice question's
     *  "other" text; null when either argument is null. */
    static String typedText(JSONObject q, Map<String, String> texts) {
        if (texts == null || q == null) return null;
        String id = q.optString("id", "");
        // One map holds both text answers and "other" texts. Keys are the bare id for text
        // questions and id|other for choice questions.
        return "text".equals(type(q)) ? texts.get(id) : texts.get(otherKey(id));
    }

    /** Option ids offered by the question: real option ids plus OTHER_ID when "other" is enabled. */
    static Set<String> knownOptionIds(JSONObject q) {
        Set<String> ids = new LinkedHashSet<>();
        JSONArray arr = q == null ? null : q.optJSONArray("options");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            String oid = o == null ? "" : o.optString("id", "");
            // Options without an id are never offered, so selecting one yields UNKNOWN_OPTION.
            if (!oid.isEmpty()) ids.add(oid);
        }
        // OTHER_ID is offered only when "other" is enabled. Picking it otherwise is
        // UNKNOWN_OPTION.
        if (otherEnabled(q)) ids.add(OTHER_ID);
        return ids;
    }

    /** Why the selection/text blocks submit for [q], or null if it is acceptable.
     *  [sel] null or empty means nothing was picked; [text] is the question's typed value. */
    static Problem check(JSONObject q, Set<String> sel, String text) {
        String t = type(q);
        if ("text".equals(t)) {
            String trimmed = text == null ? "" : text.trim();
            if (trimmed.isEmpty()) return required(q) ? Problem.REQUIRED : null;
            // Length is counted after trimming, in Java chars.
            return trimmed.length() > maxLen(q) ? Problem.TOO_LONG : null;
        }
        if (sel == null) sel = new LinkedHashSet<>();
        if (sel.isEmpty()) return required(q) ? Problem.REQUIRED : null;
        Set<String> known = knownOptionIds(q);
        // Unknown ids are reported before the single-choice count. A single question with two
        // picks, one of them unknown, gives UNKNOWN_OPTION.
        for (String id : sel) if (!known.contains(id)) return Problem.UNKNOWN_OPTION;
        if ("single".equals(t) && sel.size() != 1) return Problem.SINGLE_ONE;
        // "Other" text is required whenever OTHER_ID is picked, even on optional questions.
        if (sel.contains(OTHER_ID)) {
            String trimmed = text == null ? "" : text.trim();
            if (trimmed.isEmpty()) return Problem.OTHER_TEXT;
            if (trimmed.length() > otherMaxLen(q)) return Problem.TOO_LONG;
        }
        return null;
    }

    /** Ids of the questions whose current answers fail [check]. */
    static List<String> problems(JSONArray questions, Map<String, Set<String>> selection,
                                 Map<String, String> otherText) {
        List<String> out = new ArrayList<>();
        if (questions == null) return out;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.optJSONObject(i);
            String id = q == null ? "" : q.optString("id", "");
            // Questions without an id are skipped and never reported.
            if (id.isEmpty()) continue;
            if (check(q, selection == null ? null : selection.get(id), typedText(q, otherText)) != null) out.add(id);
        }
        return out;
    }

    /** The answers batch from the current selections/texts: only non-empty answers are included;
     *  the "other" text rides as `text` of its question. Null questions give an empty batch. */
    static JSONArray buildAnswers(JSONArray questions, Map<String, Set<String>> selection,
                                  Map<String, String> otherText) {
        JSONArray answers = new JSONArray();
        if (questions == null) return answers;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.optJSONObject(i);
            String id = q == null ? "" : q.optString("id", "");
            if (id.isEmpty()) continue;
            try {
                if ("text".equals(type(q))) {
                    String v = otherText == null ? null : otherText.get(id);
                    String trimmed = v == null ? "" : v.trim();
                    // Blank text answers are left out rather than sent empty.
                    if (!trimmed.isEmpty())
                        answers.put(new JSONObject().put("questionId", id).put("text", trimmed));
                } else {
                    Set<String> sel = selection == null ? null : selection.get(id);
                    if (sel == null || sel.isEmpty()) continue;
                    JSONArray opts = new JSONArray();
                    // Option ids keep the selection set's iteration order.
                    for (String oid : sel) opts.put(oid);
                    JSONObject answer = new JSONObject().put("questionId", id).put("optionIds", opts);
                    if (sel.contains(OTHER_ID)) {
                        String v = otherText == null ? null : otherText.get(otherKey(id));
                        // With OTHER_ID picked, "text" is always present, and is empty when
                        // nothing was typed.
                        answer.put("text", v == null ? "" : v.trim());
                    }
                    answers.put(answer);
                }
            } catch (Exception ignored) { }
        }
        return answers;
    }

}
