/*
 * Lists the kinds of observation a user can mark on a guest app, each with a string resource for
 * its label.
 */
package com.elrozo.virtual.client.debug;

import com.elrozo.virtual.R;

public enum DebugObservation {
    /**
     * Order matters: the overlay sends ordinal() to the package manager when recording.
     */
    UNEXPECTED_DIALOG(R.string.debug_observation_dialog),
    UNEXPECTED_NAVIGATION(R.string.debug_observation_navigation),
    PERMISSION_PROMPT(R.string.debug_observation_permission),
    UNEXPECTED_DOWNLOAD(R.string.debug_observation_download),
    UNEXPECTED_EXIT(R.string.debug_observation_exit),
    OTHER(R.string.debug_observation_other);

    private final int labelId;

    DebugObservation(int labelId) {
        this.labelId = labelId;
    }

    public String label() {
        return EngineStrings.get(labelId);
    }
}
