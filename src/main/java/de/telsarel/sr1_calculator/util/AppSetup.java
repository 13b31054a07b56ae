/*
 * Stores the default settings before any screen reads them. Initializer.setup rejects a null
 * activity, then has PreferenceManager write the defaults from R.xml.preferences.
 */
package de.telsarel.sr1_calculator.util;

import android.app.Activity;
import android.preference.PreferenceManager;

import de.telsarel.sr1_calculator.R;

import kotlin.jvm.internal.Intrinsics;

public final class AppSetup {

    public static final class Initializer {

        /**
         * Writes the defaults of res/xml/preferences into the default shared preferences once, so
         * every screen that reads a setting finds it stored from the first start.
         */
        public static void setup(Activity activity) {
            Intrinsics.checkParameterIsNotNull(activity, "activity");

            // With false, every call after the first skips the XML, because the framework records
            // that the defaults were already set.
            PreferenceManager.setDefaultValues(activity, R.xml.preferences, false);
        }
    }
}
