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

    PrefStore prefs;
    Map<String, Integer> openedVersions = new HashMap<>();

    NewLabelTracker(Context context) {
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
        Integer version = openedVersions.get(name);
        return version == null || version < VERSION_CODE;
    }

    boolean hasNewLabel() {
        for (String name : NAMES) {
            if (isNew(name)) {
                return true;
            }
        }
        return false;
    }
}
