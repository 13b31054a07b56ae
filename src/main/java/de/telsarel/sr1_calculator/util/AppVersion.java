/*
 * Builds the label "Ver. " followed by the installed package's versionName, through a static
 * companion object. When the package lookup fails, the stack trace is printed and an empty string
 * is returned.
 */
package de.telsarel.sr1_calculator.util;

import android.content.Context;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AppVersion {

    public static final Companion companion = new Companion(null);

    public AppVersion() {
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getVersionLabel(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");

            String appVersionLabel = "";

            try {
                String versionName = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;

                // A null versionName would produce "Ver. null", since string concatenation renders
                // null that way.
                appVersionLabel = "Ver. " + versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return appVersionLabel;
        }
    }
}
