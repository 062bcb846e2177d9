/*
 * Decides which settings rows still show a "new" label by comparing the version stored for each
 * name with VERSION_CODE. load copies the stored values into openedVersions, isNew compares one
 * name, and hasNewLabel asks whether any row that is shown still needs its label.
 */
package com.tallavia.SilentCamera;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The "new" labels of the settings rows. Opening a row stores 185 under "versionCodeOpen_" plus
 * its name; the label shows until that value reaches this version.
 */
class NewLabelTracker {
    static final int VERSION_CODE = 185;
    // Every name SettingsActivity.refreshSettings checks.
    static final String[] NAMES = {
            "PurchaseActivity",
            "com.tallavia.CameraMute",
            "com.tallavia.SilentVideo",
            "com.tallavia.TextScanner",
            "com.tallavia.QRcodeReader",
            "com.tallavia.LinkCamera",
            "com.tallavia.ArtFilter",
            "com.tallavia.ArMeasure"
    };

    App app;
    PrefStore prefs;
    Map<String, Integer> openedVersions = new HashMap<>();

    NewLabelTracker(Context context) {
        app = (App) context.getApplicationContext();
        // A PrefStore of its own over the given context, separate from app.prefs.
        prefs = new PrefStore(context);
    }

    /**
     * Reads the stored versions; isNew and hasNewLabel answer from these until the next load.
     */
    void load() {
        for (String name : NAMES) {
            openedVersions.put(name, prefs.get("versionCodeOpen_" + name, 0));
        }
    }

    void refresh() {
        load();
    }

    boolean isNew(String name) {
        // A name not loaded yet counts as new. A stored 0 (never opened) is below 185 and so is
        // new; a stored 185 is not.
        Integer version = openedVersions.get(name);
        return version == null || version < VERSION_CODE;
    }

    /**
     * Counts only the rows that the settings screen shows on this install and whose tap records
     * the name, under the same conditions as SettingsActivity.
     */
    boolean hasNewLabel() {
        for (String name : NAMES) {
            if (isNew(name) && isRecordable(name)) {
                return true;
            }
        }
        return false;
    }

    boolean isRecordable(String name) {
        switch (name) {
            case "com.tallavia.CameraMute":
                return SettingsActivity.showsCameraMute(app);
            case "com.tallavia.ArMeasure":
                return SettingsActivity.isSupportedDevice();
            case "PurchaseActivity":
                // The purchase row is counted only while no premium flag is set, so after a
                // purchase it adds no label.
                return !app.anyFlagSet(PurchaseActivity.PREMIUM_FLAGS);
            default:
                return true;
        }
    }
}
