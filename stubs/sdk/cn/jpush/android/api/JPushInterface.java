// Stand-in for the JPush client SDK (a push service): remembers the alias, registers nowhere.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {
    private static String sAlias;

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    /** A null alias leaves the stored one unchanged; "" clears it. The callback gets 0 (success). */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        if (alias != null) sAlias = alias;
        if (callback != null) callback.gotResult(0, alias, tags);
    }

    /** The alias last set, for tests. */
    public static String getAlias() {
        return sAlias;
    }
}
