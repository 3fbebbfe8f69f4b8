package com.calrinix.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * The game screen: loads the native engine and shows the touch HUD over it. Input goes to the
 * engine through nativeEvent; the engine drives the HUD from its own thread through hud() and
 * icon().
 */
public final class NativeActivity extends Activity {
    /** Surface heights for the "performance" choices 1 to 3; 0 is auto. */
    private static final int[] SURFACE_HEIGHTS = {0, 900, 720, 576};

    static {
        System.loadLibrary("oldschool_client");
    }

    NativeHUDView hud;

    static native void nativeEvent(int type, int id, int x, int y, float fx, float fy);

    static void event(int type, int value, int extra) {
        nativeEvent(type, value, extra, 0, 0f, 0f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hud = new NativeHUDView(this);
        setContentView(hud);
        hud.setOnApplyWindowInsetsListener((view, insets) -> {
            hud.safe = insets.getInsets(WindowInsets.Type.displayCutout());
            hud.keyboardVisible = insets.isVisible(WindowInsets.Type.ime());
            hud.invalidate();
            return insets;
        });
        immersive();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) immersive();
    }

    /** Hides the system bars; a swipe shows them for a moment. */
    void immersive() {
        WindowInsetsController controller = getWindow().getInsetsController();
        controller.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.systemBars());
    }

    /** Game-surface pixels per view pixel, from the quality that the HUD's dialog stores. */
    float pixelScale() {
        int choice = getSharedPreferences("mobile", MODE_PRIVATE).getInt("performance", 0);
        return choice == 0 ? 1f : Math.min(1f, SURFACE_HEIGHTS[choice] / (float) hud.getHeight());
    }

    /** Called by the engine on its own thread with the HUD's state. */
    void hud(String values, float[] state) {
        runOnUiThread(() -> hud.update(values, state));
    }

    /** Called by the engine on its own thread with a skill slot's icon, or null to clear it. */
    void icon(int index, int width, int height, int[] pixels) {
        runOnUiThread(() -> hud.icon(index, width, height, pixels));
    }
}
