/*
 * Resolves string resources through VirtualCore's context, optionally formatted, singly or as
 * arrays.
 */
package com.elrozo.virtual.client.debug;

import android.content.Context;

import com.elrozo.virtual.client.core.VirtualCore;

public final class EngineStrings {

    private EngineStrings() {
    }

    public static String get(int resourceId, Object... args) {
        Context context = VirtualCore.get().getContext();
        // With no args it calls plain getString, so the resource text is returned without going
        // through format substitution.
        return args.length == 0 ? context.getString(resourceId) : context.getString(resourceId, args);
    }

    static String[] labels(int... resourceIds) {
        String[] labels = new String[resourceIds.length];
        for (int index = 0; index < resourceIds.length; ++index) {
            labels[index] = get(resourceIds[index]);
        }
        return labels;
    }
}
