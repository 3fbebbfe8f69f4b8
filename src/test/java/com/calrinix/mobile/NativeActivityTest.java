package com.calrinix.mobile;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {
    @Test
    public void tapOnAttackReachesTheEngine() {
        NativeActivity activity = Robolectric.setupActivity(NativeActivity.class);
        float[] state = new float[232];
        state[0] = 1;
        activity.hud("hero", state);
        NativeHUDView hud = activity.hud;
        hud.draw(new Canvas(Bitmap.createBitmap(hud.getWidth(), hud.getHeight(), Bitmap.Config.ARGB_8888)));
        NativeHUDView.Control attack = null;
        for (NativeHUDView.Control control : hud.controls) if (control.action == -1) attack = control;
        ShadowLog.clear();
        long now = SystemClock.uptimeMillis();
        hud.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                attack.rect.centerX() * hud.density, attack.rect.centerY() * hud.density, 0));
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OldSchoolEngine")) events.add(item.msg);
        assertEquals(List.of("event 100 602 0 0 0.0 0.0", "event 0 57 1 0 0.0 0.0"), events);
        System.out.println(hud.getWidth() + "x" + hud.getHeight() + " " + hud.density);
    }
}
