package com.calrinix.mobile;

import android.content.Context;

/** The HUD's texts: string resources named by the keys that NativeHUDView passes. */
final class NativeText {
    static String get(Context context, String key) {
        return context.getString(context.getResources().getIdentifier(key, "string",
                context.getPackageName()));
    }

    private NativeText() {}
}
