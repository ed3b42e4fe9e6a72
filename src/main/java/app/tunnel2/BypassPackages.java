/*
 * Builds the set of package names that collect returns: the app's own package, the fixed entries
 * of YOUTUBE_PACKAGES when the "bypass_youtube" preference allows, and any names stored under
 * "excluded_packages". Both preferences are read from the private "ev_vpn_prefs" file.
 */
package app.tunnel2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public abstract class BypassPackages {

    /**
     * Filled once in the static initializer with four fixed names, kept in insertion order.
     */
    public static final LinkedHashSet YOUTUBE_PACKAGES;

    static {
        String[] list = {"com.google.android.youtube", "com.google.android.apps.youtube.music", "com.google.android.youtube.tv", "com.google.android.apps.youtube.kids"};
        LinkedHashSet set = new LinkedHashSet(MapsKt.mapCapacity(4));
        for (int i = 0; i < 4; i++) {
            set.add(list[i]);
        }
        YOUTUBE_PACKAGES = set;
    }

    // This app, the YouTube apps when bypass is enabled, and the user's excluded packages
    public static LinkedHashSet collect(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        LinkedHashSet packages = new LinkedHashSet();
        String packageName = context.getPackageName();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
        packages.add(packageName);
        SharedPreferences sharedPreferences = context.getSharedPreferences("ev_vpn_prefs", Context.MODE_PRIVATE);
        // Defaults to true, so the fixed names are included when the preference was never written.
        if (sharedPreferences.getBoolean("bypass_youtube", true)) {
            packages.addAll(YOUTUBE_PACKAGES);
        }
        SharedPreferences excludedPrefs = context.getSharedPreferences("ev_vpn_prefs", Context.MODE_PRIVATE);
        Set emptySet = SetsKt.emptySet();
        Set<String> stringSet = excludedPrefs.getStringSet("excluded_packages", emptySet);
        // A null set falls back to empty. Names already present are dropped by the set, and
        // insertion order keeps the app's own package first.
        packages.addAll(stringSet != null ? CollectionsKt.toSet(stringSet) : emptySet);
        return packages;
    }
}
