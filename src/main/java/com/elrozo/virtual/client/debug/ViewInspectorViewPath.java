/*
 * Encodes where a view sits under a root as a JSON array of steps, and resolves such an array back
 * to a view. from walks up from the target and prepends one step per level, so the array runs from
 * the root down; find replays the steps from the root. A step uses the class name plus a resource
 * name that is unique among its siblings, or for unnamed views the child index and child count, so
 * layout changes make a lookup fail instead of matching the wrong view. Both methods return null
 * when they meet an adapter-based or RecyclerView container, or when any step cannot be recorded
 * or matched.
 */
package com.elrozo.virtual.client.debug;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;

final class ViewInspectorViewPath {

    private ViewInspectorViewPath() {
    }

    // Each step is [class, resource name] or [class, child index, child count].
    static String from(ViewGroup root, View target) {
        ArrayDeque<JSONArray> path = new ArrayDeque<>();
        View current = target;
        while (current != root) {
            if (!(current.getParent() instanceof ViewGroup) || isRecyclingContainer(current)) {
                return null;
            }
            ViewGroup parent = (ViewGroup) current.getParent();
            if (isRecyclingContainer(parent)) {
                return null;
            }
            JSONArray node = new JSONArray().put(current.getClass().getName());
            String resourceName = resourceName(current);
            if (resourceName != null) {
                // A named step is recorded only if that class and name pick out this exact child,
                // because find could not tell apart duplicate siblings.
                if (namedChild(parent, current.getClass().getName(), resourceName) != current) {
                    return null;
                }
                node.put(resourceName);
            } else {
                // Storing the child count lets find reject the step once siblings have been added
                // or removed.
                node.put(parent.indexOfChild(current)).put(parent.getChildCount());
            }
            path.addFirst(node);
            current = parent;
        }
        return path.isEmpty() ? null : new JSONArray(path).toString();
    }

    /**
     * Throws JSONException for text that is not a well-formed path, and returns null for a path
     * that no longer matches the hierarchy.
     */
    static View find(ViewGroup root, String serializedPath) throws JSONException {
        JSONArray path = new JSONArray(serializedPath);
        View current = root;
        for (int index = 0; index < path.length(); index++) {
            if (!(current instanceof ViewGroup) || isRecyclingContainer(current)) {
                return null;
            }
            ViewGroup parent = (ViewGroup) current;
            JSONArray node = path.getJSONArray(index);
            String className = node.getString(0);
            if (node.length() == 2) {
                current = namedChild(parent, className, node.getString(1));
            } else {
                int expectedIndex = node.getInt(1);
                // A different sibling count means the index may now point at another view.
                // getChildAt returns null for an index past the end, and the check below catches
                // that.
                if (parent.getChildCount() != node.getInt(2) || expectedIndex < 0) {
                    return null;
                }
                current = parent.getChildAt(expectedIndex);
                // An unnamed step must still lead to an unnamed view of the same class; a child
                // that has since gained an id no longer matches.
                if (current == null || !className.equals(current.getClass().getName())
                        || resourceName(current) != null) {
                    return null;
                }
            }
            if (current == null || isRecyclingContainer(current)) {
                return null;
            }
        }
        // An empty path leaves current at root, which counts as no match.
        return current == root ? null : current;
    }

    /**
     * Returns null both when no child matches and when more than one does.
     */
    private static View namedChild(ViewGroup parent, String className, String resourceName) {
        View match = null;
        for (int index = 0; index < parent.getChildCount(); index++) {
            View child = parent.getChildAt(index);
            if (className.equals(child.getClass().getName())
                    && resourceName.equals(resourceName(child))) {
                if (match != null) {
                    return null;
                }
                match = child;
            }
        }
        return match;
    }

    private static String resourceName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceName(view.getId());
        } catch (Resources.NotFoundException ignored) {
            return null;
        }
    }

    /**
     * Checks the class and all its superclasses by name, so RecyclerView and any subclass count
     * without a reference to the class itself.
     */
    private static boolean isRecyclingContainer(View view) {
        if (view instanceof AdapterView) {
            return true;
        }
        for (Class<?> current = view.getClass(); current != null; current = current.getSuperclass()) {
            if (current.getName().endsWith(".RecyclerView")) {
                return true;
            }
        }
        return false;
    }
}
