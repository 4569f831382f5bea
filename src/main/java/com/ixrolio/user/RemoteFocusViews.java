/*
 * Walks an Android view tree for remote-control focus. focusables lists focusable views in
 * traversal order; keys and entrySkips then turn that list into parallel String and boolean
 * arrays, shaped like the ones RemoteFocusPolicy's indexAfterRebuild and entryIndex take. Row
 * helpers find a row's first focusable child or a view's nearest row ancestor. A shared weak set
 * lets callers tag views via ringOutside and query the tag later.
 */
package com.ixrolio.user;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

final class RemoteFocusViews {
    /**
     * Weak keys, so tagging a view does not keep it alive after it leaves the tree.
     */
    private static final Set<View> RING_OUTSIDE =
        Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private RemoteFocusViews() {}

    static void ringOutside(View view) {
        RING_OUTSIDE.add(view);
    }

    static boolean ringsOutside(View view) {
        return view != null && RING_OUTSIDE.contains(view);
    }

    /**
     * Only a visible ViewGroup root is walked, and the root itself is never listed; any other root
     * yields an empty list.
     */
    static List<View> focusables(View root) {
        List<View> out = new ArrayList<>();
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            collectChildren((ViewGroup) root, out);
        }
        return out;
    }

    private static void collectChildren(ViewGroup group, List<View> out) {
        // A group that blocks descendants contributes none of its children.
        if (group.getDescendantFocusability() == ViewGroup.FOCUS_BLOCK_DESCENDANTS) return;
        for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Invisible views and their whole subtrees are skipped. A view lists itself only when it
        // is both focusable and enabled.
        boolean self = view.isFocusable() && view.isEnabled();
        if (!(view instanceof ViewGroup)) {
            if (self) out.add(view);
            return;
        }
        ViewGroup group = (ViewGroup) view;
        if (group.getDescendantFocusability() == ViewGroup.FOCUS_AFTER_DESCENDANTS) {
            int mark = out.size();
            collectChildren(group, out);
            // An after-descendants group is listed only when none of its descendants were added.
            if (self && out.size() == mark) out.add(view);
            return;
        }
        // Otherwise the group comes before its children, in pre-order.
        if (self) out.add(view);
        collectChildren(group, out);
    }

    static String key(View view) {
        if (view == null) return null;
        CharSequence text = firstText(view);
        if ((text == null || text.length() == 0) && view.getContentDescription() != null) {
            text = view.getContentDescription();
        }
        String label = text == null ? "" : text.toString();
        // For example, a Button showing OK gives "android.widget.Button|OK". Equal class and label
        // give equal keys, which indexAfterRebuild resolves by position.
        return view.getClass().getName() + "|" + label;
    }

    private static CharSequence firstText(View view) {
        // Checked before TextView since EditText is one. Using the hint keeps the key independent
        // of what was typed.
        if (view instanceof EditText) return ((EditText) view).getHint();
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text == null || text.length() == 0 ? null : text;
        }
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        // Depth-first; the first non-empty text found wins.
        for (int i = 0; i < group.getChildCount(); i++) {
            CharSequence found = firstText(group.getChildAt(i));
            if (found != null && found.length() > 0) return found;
        }
        return null;
    }

    static String[] keys(List<View> views) {
        String[] out = new String[views.size()];
        for (int i = 0; i < out.length; i++) out[i] = key(views.get(i));
        return out;
    }

    static boolean[] entrySkips(List<View> views, View container) {
        boolean[] skip = new boolean[views.size()];
        for (int i = 0; i < skip.length; i++) {
            View view = views.get(i);
            // Text fields, and views not inside a ScrollView below container, are marked as
            // skipped entries.
            skip[i] = view instanceof EditText || outsideScroll(view, container);
        }
        return skip;
    }

    private static boolean outsideScroll(View view, View container) {
        // A ScrollView counts as inside itself. If container is not an ancestor, the walk runs to
        // the root.
        if (view instanceof ScrollView) return false;
        ViewParent parent = view.getParent();
        while (parent != null && parent != container) {
            if (parent instanceof ScrollView) return false;
            parent = parent.getParent();
        }
        return true;
    }

    static View firstFocusableChild(View view) {
        // Only rows are searched, and the first focusable in traversal order is returned.
        if (!isRow(view)) return null;
        List<View> children = focusables(view);
        return children.isEmpty() ? null : children.get(0);
    }

    static View focusableAncestor(View view, View container) {
        ViewParent parent = view.getParent();
        while (parent != null && parent != container) {
            // Returns the nearest row ancestor strictly below container, or null.
            if (parent instanceof View && isRow((View) parent)) return (View) parent;
            parent = parent.getParent();
        }
        return null;
    }

    private static boolean isRow(View view) {
        // A row is a visible, enabled, focusable and clickable ViewGroup that is not a ScrollView
        // and does not defer focus to descendants.
        if (view instanceof ScrollView || !(view instanceof ViewGroup)) return false;
        if (((ViewGroup) view).getDescendantFocusability() == ViewGroup.FOCUS_AFTER_DESCENDANTS) {
            return false;
        }
        return view.isFocusable() && view.isClickable() && view.isEnabled()
            && view.getVisibility() == View.VISIBLE;
    }
}
