/*
 * Drives the HUD through NativeActivity under Robolectric, with the test playing the native
 * engine. The test fills a 232-float state array, hands a copy to activity.hud and draws. It then
 * sends touches given in dp and scaled by hud.density, and reads what the HUD sent from the
 * "OldSchoolEngine" log tag. events() clears that log on each call, so every assertion sees only
 * the messages since the previous call.
 */
package com.calrinix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The game screen's HUD, run through NativeActivity; the test plays the engine's part. */
@RunWith(RobolectricTestRunner.class)
public class HudTest {
    private NativeActivity activity;
    private NativeHUDView hud;
    /**
     * Tests write single indices before send(); start() sets index 0 to 1 because
     * displayShowsTheEngineState shows that 0 there leaves no controls.
     */
    private final float[] state = new float[232];

    @Before
    public void start() {
        activity = Robolectric.setupActivity(NativeActivity.class);
        hud = activity.hud;
        state[0] = 1;
        send();
        // Drains the messages logged during startup and the first update, so no test sees them.
        events();
    }

    /** The engine's update: a copy, as the engine hands a new array each time. */
    private void send() {
        activity.hud("hero", state.clone());
        // Drawing right after each update lets the HUD lay out for the new state before rect() or
        // hud.controls is read.
        draw();
    }

    private Canvas draw() {
        // The bitmap matches the view's size so the whole HUD is drawn; the returned Canvas is
        // read through ShadowCanvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(hud.getWidth(), hud.getHeight(), Bitmap.Config.ARGB_8888));
        hud.draw(canvas);
        return canvas;
    }

    /** What the engine received since the last call. */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OldSchoolEngine")) events.add(item.msg);
        ShadowLog.clear();
        return events;
    }

    private RectF rect(int action) {
        // Returns null when no control with that action is laid out, which
        // requestShowsAHiddenGroupAgain relies on.
        for (NativeHUDView.Control control : hud.controls) if (control.action == action) return control.rect;
        return null;
    }

    private void touch(int action, float x, float y, long time) {
        // The down time stays 0 while the event time advances, so a hold length such as 600 ms in
        // touchRules is just the time of the ACTION_UP.
        hud.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x * hud.density, y * hud.density, 0));
    }

    private void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y, 0);
        // The steps fall at 0, 50 and 100 ms, well short of the 600 ms hold in touchRules, so a
        // zero-distance drag acts as a plain tap.
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy, 50);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy, 100);
        draw();
    }

    private void tap(int action) {
        RectF r = rect(action);
        drag(r.centerX(), r.centerY(), 0, 0);
    }

    private Set<Integer> dock() {
        Set<Integer> commands = new TreeSet<>();
        // Dock commands use actions from 700 up; the TreeSet makes the result independent of
        // control order.
        for (NativeHUDView.Control control : hud.controls) if (control.action >= 700) commands.add(control.action);
        return commands;
    }

    private static String event(int type, int id, int extra) {
        // The last three fields are 0 and two zero floats for button events; the drag lines in
        // controlsSendTheirActions fill them instead.
        return "event " + type + " " + id + " " + extra + " 0 0.0 0.0";
    }

    @Test
    public void attackTapReachesTheEngine() {
        RectF attack = rect(-1);
        touch(MotionEvent.ACTION_DOWN, attack.centerX(), attack.centerY(), 0);
        // Pressing attack sends 100 602 0 and then 0 57 1, while lifting sends only 0 57 0, so
        // press and release reach the engine separately.
        assertEquals(List.of(event(100, 602, 0), event(0, 57, 1)), events());
        touch(MotionEvent.ACTION_UP, attack.centerX(), attack.centerY(), 100);
        assertEquals(List.of(event(0, 57, 0)), events());
    }

    @Test
    public void displayShowsTheEngineState() {
        state[16] = 2; state[24] = 3; state[32] = 0.5f;  // slot 0: ready skill, count 3, half cooled down
        // 125 in index 105 shows as 02:05, two minutes and five seconds, and 59.9 in index 13
        // shows with 16.7 ms, which is 1000 / 59.9.
        state[10] = 2; state[105] = 125; state[13] = 59.9f; state[104] = 61.2f;
        // Registers a 2 x 2 icon, which the canvas description check below finds among the drawn
        // bitmaps.
        activity.icon(0, 2, 2, new int[]{-1, -1, -1, -1});
        send();
        ShadowCanvas canvas = shadowOf(draw());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.add(canvas.getDrawnTextEvent(i).text);
        assertEquals(List.of("3", "3", "02:05", "59.9 FPS · 16.7 ms   ● REC 1:02"), texts);
        assertTrue(canvas.getDescription().contains("Bitmap (2 x 2)"));
        assertEquals(1, canvas.getOvalPaintHistoryCount());
        assertEquals(1, canvas.getCirclePaintHistoryCount());

        // Index 0 at 0 removes every control, and setting it back restores them.
        state[0] = 0;
        send();
        assertTrue(hud.controls.isEmpty());
        state[0] = 1;
        send();
        assertFalse(hud.controls.isEmpty());
        // A visible on-screen keyboard inset also empties the controls once the HUD redraws.
        hud.dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true).build());
        draw();
        assertTrue(hud.controls.isEmpty());
    }

    @Test
    public void controlsSendTheirActions() {
        List<String> sent = new ArrayList<>();
        // Taps on 100, 13, 12, 200 and 400 are each preceded by 100 602 0, while 603, 605 and 4
        // are not, as the expected list records.
        for (int action : new int[]{100, 13, 12, 200, 603, 605, 4, 400}) {
            tap(action);
            sent.addAll(events());
        }
        assertEquals(List.of(event(100, 602, 0), event(100, 100, 0), event(100, 602, 0), event(100, 13, 0),
                event(100, 602, 0), event(100, 12, 0), event(100, 602, 0), event(100, 200, 0),
                event(100, 603, 0), event(100, 605, 0), event(100, 4, 0),
                event(100, 602, 0), event(100, 400, 0)), sent);

        RectF stick = rect(-2);
        // A diagonal drag of a full stick width each way is expected as 707 707, the 1000-scaled
        // unit vector at 45 degrees; the flag is 1 while held and 0 on release.
        drag(stick.centerX(), stick.centerY(), stick.width(), stick.width());
        assertEquals(List.of("event 101 0 0 1 0.0 0.0", "event 101 707 707 1 0.0 0.0", "event 101 0 0 0 0.0 0.0"),
                events());
        RectF zoom = rect(-4);
        // Dragging the zoom control up by a quarter of its height is expected as -500.
        drag(zoom.centerX(), zoom.centerY(), 0, -zoom.height() / 4);
        assertEquals(List.of("event 106 0 1 0 0.0 0.0", "event 106 -500 1 0 0.0 0.0", "event 106 0 0 0 0.0 0.0"),
                events());

        // This drag sends types 110, 111 and 112 for down, move and up, each with a pixel pair and
        // a dp pair; 1170 450 is 390 150 times three.
        drag(390, 150, 10, 0);
        assertEquals(List.of("event 110 0 1170 450 390.0 150.0", "event 111 0 1200 450 400.0 150.0",
                "event 112 0 1200 450 400.0 150.0"), events());
    }

    @Test
    public void editorMovesAGroupAndSaveKeepsItAcrossRestarts() {
        // Index 108 at 1 opens the layout editor, which the HUD reports as 100 411 0.
        state[108] = 1;
        send();
        assertTrue(hud.editing);
        assertTrue(events().contains(event(100, 411, 0)));
        RectF status = new RectF(hud.groups[0]);
        // A drag starting 5 dp inside group 0 moves the whole group by the drag distance and marks
        // it custom.
        drag(status.left + 5, status.top + 5, 100, 80);
        assertTrue(hud.custom[0]);
        RectF moved = new RectF(hud.groups[0]);
        assertEquals(status.left + 100, moved.left, 0.5f);
        assertEquals(status.top + 80, moved.top, 0.5f);
        tap(700);
        assertFalse(hud.editing);
        assertTrue(events().contains(event(100, 412, 0)));

        // A fresh activity and view load the layout saved by 700, so group 0 keeps its moved rect.
        hud = (activity = Robolectric.setupActivity(NativeActivity.class)).hud;
        send();
        assertTrue(hud.custom[0]);
        assertEquals(moved, hud.groups[0]);
    }

    @Test
    public void editorCancelRestoresTheLayout() {
        state[108] = 1;
        send();
        RectF status = new RectF(hud.groups[0]);
        drag(status.left + 5, status.top + 5, 100, 80);
        // 704 raises the selected group's scale by 0.05, from 1.1 to 1.15.
        tap(704);
        assertEquals(1.15f, hud.scales[0], 0.001f);
        // 701 cancels: it sends 413, restores position, custom flag and scale, and leaves no
        // position0 preference.
        tap(701);
        assertTrue(events().contains(event(100, 413, 0)));
        assertFalse(hud.custom[0]);
        assertEquals(1.1f, hud.scales[0], 0.001f);
        assertEquals(status, hud.groups[0]);
        assertFalse(activity.getSharedPreferences("mobile", Context.MODE_PRIVATE).contains("position0"));
    }

    @Test
    public void editorDockCommands() {
        state[184] = 900; state[185] = 300; state[186] = 120; state[187] = 120;   // shortcut 0
        state[108] = 1;
        send();
        assertEquals(Set.of(700, 701, 707, 709), dock());
        RectF combat = new RectF(hud.groups[2]);
        // A zero-distance tap near group 2's top-right corner selects the group and adds commands
        // 702 to 706.
        drag(combat.right - 5, combat.top + 5, 0, 0);
        assertEquals(Set.of(700, 701, 702, 703, 704, 705, 706, 707, 709), dock());
        // 705 toggles the group's hidden flag; hiding sends 109 4.
        tap(705);
        assertTrue(hud.hidden[2]);
        assertTrue(events().contains("event 109 4 0 0 0.0 0.0"));
        tap(705);
        assertFalse(hud.hidden[2]);

        // 706 switches to editing single controls inside the group, which narrows the dock.
        tap(706);
        assertTrue(hud.editingChildren);
        assertEquals(Set.of(700, 701, 702, 706, 707, 709), dock());
        RectF slot = rect(100);
        drag(slot.centerX(), slot.centerY(), 10, 5);
        assertEquals(slot.left + 10, rect(100).left, 0.01f);
        tap(704);
        // 704 now grows the control's own size by 0.05, and 703 joins the dock.
        assertEquals(1.05f, hud.controlSize(100), 0.001f);
        assertEquals(Set.of(700, 701, 702, 703, 704, 706, 707, 709), dock());
        // 702 clears the control's offset, putting its rect back where it was.
        tap(702);
        assertNull(hud.offsets.get(100));
        assertEquals(slot, rect(100));
        tap(706);
        assertFalse(hud.editingChildren);

        events();
        tap(707);
        assertTrue(hud.pickingShortcut);
        assertEquals(event(100, 410, 0), events().get(0));
        // Index 108 at 10 ends shortcut picking.
        state[108] = 10;
        send();
        assertFalse(hud.pickingShortcut);
        // A tap at 320, 120 dp selects the shortcut set through indices 184 to 187 and adds 708,
        // which sends only 100 415 0.
        drag(320, 120, 0, 0);
        assertEquals(Set.of(700, 701, 702, 707, 708, 709), dock());
        events();
        tap(708);
        assertEquals(List.of(event(100, 415, 0)), events());

        // 709 sends 439 and clears every offset, group 2's custom flag and the group selection.
        tap(709);
        assertTrue(events().contains(event(100, 439, 0)));
        assertTrue(hud.offsets.isEmpty() && !hud.custom[2] && hud.editGroup == -1);
    }

    @Test
    public void qualityChoiceSetsThePixelScale() {
        state[108] = 2;
        send();
        // The dialog content holds a scroll view whose first child lists the entries; the fourth
        // entry is the 720p choice.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup entries = (ViewGroup) scroll.getChildAt(0);
        Button balanced = (Button) entries.getChildAt(3);
        assertEquals("Dengeli · 720p", balanced.getText().toString());
        // Choosing it closes the dialog, stores performance 2 and makes the pixel scale 720 over
        // the HUD height.
        balanced.performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, activity.getSharedPreferences("mobile", Context.MODE_PRIVATE).getInt("performance", 0));
        assertEquals(720f / hud.getHeight(), activity.pixelScale(), 0.0001f);
    }

    @Test
    public void requestShowsAHiddenGroupAgain() {
        SharedPreferences preferences = activity.getSharedPreferences("mobile", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the next activity reads hideHud1 as it starts.
        preferences.edit().putBoolean("hideHud1", true).commit();
        hud = (activity = Robolectric.setupActivity(NativeActivity.class)).hud;
        send();
        assertTrue(hud.hidden[1]);
        // The stick is in group 1, so hiding that group removes it.
        assertNull(rect(-2));
        // Index 108 at 5 shows the group again and stores hideHud1 as false.
        state[108] = 5;
        send();
        assertFalse(preferences.getBoolean("hideHud1", true));
        assertTrue(rect(-2) != null);
    }

    @Test
    public void disabledControlsDoNothingWhileDeadOrMoving() {
        state[11] = 1;          // dead
        send();
        tap(-1);
        tap(100);
        tap(605);
        // While dead, only 605 reaches the engine.
        assertEquals(List.of(event(100, 605, 0)), events());
        state[11] = 0;
        state[12] = 1;          // moving
        send();
        events();
        tap(-1);
        tap(605);
        tap(100);
        // While moving, attack and 605 send nothing, but slot 100 still does.
        assertEquals(List.of(event(100, 602, 0), event(100, 100, 0)), events());
    }

    @Test
    public void touchRules() {
        RectF slot = rect(101);
        touch(MotionEvent.ACTION_DOWN, slot.centerX(), slot.centerY(), 0);
        // Holding slot 101 for 600 ms sends 501 instead of its own action.
        touch(MotionEvent.ACTION_UP, slot.centerX(), slot.centerY(), 600);
        assertEquals(List.of(event(100, 602, 0), event(100, 501, 0)), events());

        touch(MotionEvent.ACTION_DOWN, slot.centerX(), slot.centerY(), 0);
        // Moving 11 dp away cancels the tap, even though the finger returns before release.
        touch(MotionEvent.ACTION_MOVE, slot.centerX() + 11, slot.centerY(), 50);
        touch(MotionEvent.ACTION_UP, slot.centerX(), slot.centerY(), 100);
        assertEquals(List.of(), events());

        RectF stick = rect(-2);
        touch(MotionEvent.ACTION_DOWN, stick.centerX(), stick.centerY(), 0);
        touch(MotionEvent.ACTION_MOVE, stick.centerX() - stick.width(), stick.centerY(), 50);
        touch(MotionEvent.ACTION_MOVE, stick.centerX(), stick.centerY() + stick.width() * 0.17f, 60);
        // A full stick width left is expected as -1000 0; a short downward move gives 0 500 with
        // no release.
        assertEquals(List.of("event 101 0 0 1 0.0 0.0", "event 101 -1000 0 1 0.0 0.0",
                "event 101 0 500 1 0.0 0.0"), events());
    }

    @Test
    public void skinDrawablesDrawTheirTextureAndFade() {
        GeneratedArt art = GeneratedArt.of(activity);
        List<Object> drawn = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            // These overrides record instead of drawing: bitmaps by identity, rects by their
            // paint's alpha byte.
            @Override public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) { drawn.add(bitmap); }
            @Override public void drawRect(RectF rect, Paint paint) { drawn.add(paint.getColor() >>> 24); }
        };
        Drawable sprite = art.spriteDrawable("large_button_02", 50, 20);
        sprite.setBounds(0, 0, 150, 60);
        sprite.draw(canvas);
        // The sprite drawable draws exactly the named image once and no rect.
        assertEquals(List.of(art.images.get("large_button_02")), drawn);

        drawn.clear();
        Drawable board = art.drawable(15);
        board.setBounds(0, 0, 200, 200);
        board.setAlpha(0);
        board.draw(canvas);
        // With alpha 0 set, the board's first rect is drawn with alpha 0.
        assertEquals(0, drawn.get(0));
    }

    @Test
    public void preferencesAreBoundedOnLoad() {
        activity.getSharedPreferences("mobile", Context.MODE_PRIVATE).edit().putFloat("scale0", 3f)
                .putFloat("decorationScale4", 0.1f).putFloat("scale3", 0.9f)
                .putFloat("controlX100", 5000f).putFloat("controlY101", 4f)
                .putFloat("controlSize102", 2f).putFloat("controlSize103", 0.7f).commit();
        NativeHUDView loaded = new NativeHUDView(activity);
        // Group 0's scale of 3 loads as 1.25, decorationScale4 at 0.1 loads into scales[4] as 0.5,
        // and 0.9 for group 3 stays.
        assertEquals(1.25f, loaded.scales[0], 0f);
        assertEquals(0.5f, loaded.scales[4], 0f);
        assertEquals(0.9f, loaded.scales[3], 0f);
        // An x offset of 5000 drops control 100's offset entirely; y 4 for control 101 is kept.
        assertNull(loaded.offsets.get(100));
        assertEquals(4f, loaded.offsets.get(101).y, 0f);
        // Size 2 loads as 1; 0.7 stays.
        assertEquals(1f, loaded.controlSize(102), 0f);
        assertEquals(0.7f, loaded.controlSize(103), 0f);

        activity.getSharedPreferences("mobile", Context.MODE_PRIVATE).edit().putFloat("scale3", 1.1f).commit();
        // A stored 1.1 for group 3 loads as DEFAULT_TOOLBAR_SCALE.
        assertEquals(NativeHUDView.DEFAULT_TOOLBAR_SCALE, new NativeHUDView(activity).scales[3], 0f);
    }
}
