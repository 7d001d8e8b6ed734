/*
 * Collects timestamped one-line observations about a sampled app, each under a fixed category
 * list, and joins them into one report text. add builds each entry from a localized template plus
 * an optional class name and note. format puts a header in front, clear empties the list, and
 * setSampleVersion only changes the version stamped on later entries.
 */
package com.elrozo.virtual.server.pm;

import com.elrozo.virtual.R;
import com.elrozo.virtual.client.debug.DebugObservation;
import com.elrozo.virtual.client.debug.EngineStrings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class DebugReport {
    private static final DebugObservation[] CATEGORIES = DebugObservation.values();
    private static final int MAX_OBSERVATIONS = 60;
    private static final int MAX_NOTE_LENGTH = 240;

    private final List<String> observations = new ArrayList<>();
    private long versionCode;
    private int targetSdk;
    boolean enabled;

    DebugReport(long versionCode, int targetSdk) {
        setSampleVersion(versionCode, targetSdk);
    }

    /** Changes the identity fields only; recorded observations are kept. */
    void setSampleVersion(long versionCode, int targetSdk) {
        this.versionCode = versionCode;
        this.targetSdk = targetSdk;
    }

    boolean add(int categoryIndex, String failingClass, String detail) {
        // An out-of-range category, or a list that already holds 60 entries, makes add return
        // false without recording anything.
        if (categoryIndex < 0 || categoryIndex >= CATEGORIES.length || observations.size() >= MAX_OBSERVATIONS) {
            return false;
        }
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(new Date());
        StringBuilder entry = new StringBuilder(EngineStrings.get(R.string.debug_report_entry,
                timestamp, CATEGORIES[categoryIndex].label(), versionCode, targetSdk));
        // The class name is appended only if it has at most 200 characters, all letters, digits,
        // dots, underscores or dollar signs, so it cannot add line breaks.
        if (failingClass != null && failingClass.length() <= 200 && failingClass.matches("[a-zA-Z0-9_.$]+")) {
            entry.append(" · ").append(failingClass);
        }
        if (detail != null) {
            // Truncation to 240 characters happens before control runs become spaces and the note
            // is trimmed, so the note may end up shorter. A note that is all whitespace adds no
            // line.
            String note = detail.substring(0, Math.min(detail.length(), MAX_NOTE_LENGTH))
                    .replaceAll("[\\p{Cntrl}]+", " ")
                    .trim();
            if (!note.isEmpty()) {
                entry.append('\n').append("  ").append(note);
            }
        }
        observations.add(entry.toString());
        return true;
    }

    String format(String appName, int sampleCount) {
        if (observations.isEmpty()) {
            return "";
        }
        // The header gets sampleCount + 1, so a count of 2 shows as 3.
        StringBuilder report = new StringBuilder(EngineStrings.get(R.string.debug_report_header,
                appName, sampleCount + 1));
        for (String observation : observations) {
            report.append('\n').append(observation);
        }
        return report.toString();
    }

    void clear() {
        observations.clear();
    }
}
