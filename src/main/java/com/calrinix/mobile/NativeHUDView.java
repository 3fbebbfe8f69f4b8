/*
 * Draws a touch HUD over the native surface and turns touches on it into NativeActivity.event and
 * nativeEvent calls. update receives a name string and a float state array, and onDraw runs layout
 * and then drawControls. drawControls rebuilds the controls list that hit and onTouchEvent search,
 * so hit rectangles only change when the control layer is re-recorded. Layout lives in parallel
 * per-group arrays and two per-action maps, loaded from the "mobile" SharedPreferences in the
 * constructor and written by saveHUDLayout. Edit mode starts in beginEdit, which snapshots all of
 * them into the saved* copies, and ends in finishEdit, which either persists or restores them.
 */
package com.calrinix.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RecordingCanvas;
import android.graphics.RectF;
import android.graphics.RenderNode;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every rectangle kept here is in dp (view pixels divided by density), while rectangles read from
 * state are in surface pixels and are divided by pixelScale() * density before use.
 */
final class NativeHUDView extends View {

    /**
     * Groups below MAP_GROUP (0..3) are placed by layout(), and groups 4 and 5 take their
     * rectangles from state. GROUP_COUNT matches the six-entry groups array, and MAX_SHORTCUTS is
     * the number of shortcut rectangles read from state.
     */
    static final int MAP_GROUP = 4, GROUP_COUNT = 6, MAX_SHORTCUTS = 12;
    /**
     * State indexes 176..183 hold two 4-float rectangles for groups 4 and 5, and 184..231 hold
     * twelve shortcut rectangles, which is why state starts with 184 + 12 * 4 = 232 entries.
     */
    static final int SHORTCUT_OFFSET = 184, DECORATION_OFFSET = 176;
    /** Actions whose offset and size can be customized in edit mode. */
    static final int[] CUSTOM_ACTIONS = {
        -1, 100, 101, 102, 103, 104, 105, 106, 107, 200, 12, 13, 603, 605, 4, 1, 8, 0, 2, 3, 400
    };
    /**
     * Parallel to TOOLBAR_ACTIONS index by index; drawControls passes TOOLBAR_ART[i] together with
     * TOOLBAR_ACTIONS[i].
     */
    static final String[] TOOLBAR_ART = {
        "chat", "character", "toolbar_skills", "inventory", "quest_toolbar_v2", "settings", "menu"
    };
    /**
     * Besides driving the toolbar, this list tells editCommand which customized actions belong to
     * group 3 when a group is reset.
     */
    static final int[] TOOLBAR_ACTIONS = {4, 1, 8, 0, 2, 3, 400};
    /**
     * DEFAULT_TOOLBAR_SCALE works out to 0.825 and is the start value of scales[3] and its reset
     * value in defaultGroupScale.
     */
    static final float TOOLBAR_CELL = 42f, TOOLBAR_ART_SIZE = 38f, DEFAULT_TOOLBAR_SCALE = 1.1f * 0.75f;

    /**
     * The combat group is 288 units wide and COMBAT_HEIGHT units tall before scaling; the upper
     * row of small buttons sits at UPPER_ROW_Y inside it.
     */
    private static final float COMBAT_HEIGHT = 268f;
    private static final float UPPER_BUTTON_SIZE = 40f, UPPER_ROW_Y = 60f;

    /**
     * One Paint is shared by every drawing helper, so any color, alpha, style or shadow change
     * must be put back (text() and editorOutline restore white and FILL) or it leaks into the next
     * draw.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Keyed by asset file name without ".png"; "classic_" names are also stored without that
     * prefix.
     */
    final HashMap<String, Bitmap> art = new HashMap<>();
    /**
     * One bitmap per skill slot 0..7. iconPixels keeps the array each bitmap was built from, so
     * icon() can skip rebuilding when the same pixels arrive again.
     */
    final Bitmap[] icons = new Bitmap[8];
    final int[][] iconPixels = new int[8][];
    final HashMap<String, String> labels = new HashMap<>();
    /**
     * Rebuilt in draw order on every drawControls pass; hit scans it from the end, so a control
     * drawn later wins where rectangles overlap.
     */
    final ArrayList<Control> controls = new ArrayList<>();
    /**
     * Pointer id to the control that pointer pressed; a value with action -3 is a placeholder that
     * swallows the rest of that gesture.
     */
    final HashMap<Integer, Control> held = new HashMap<>();
    final NativeActivity activity;
    float density;
    /**
     * Caches the recorded output of drawControls on hardware canvases; controlsDirty forces a new
     * recording, and the invalidate() override sets it.
     */
    private final RenderNode controlLayer = new RenderNode("Mobile HUD controls");
    private boolean controlsDirty = true;
    private float recordedPixelScale;
    /**
     * Offsets are in unscaled group units, keyed by action, and multiplied by groupScale when
     * drawn; the saved* maps are the snapshot restored when an edit is cancelled.
     */
    final Map<Integer, PointF> offsets = new HashMap<>(), savedOffsets = new HashMap<>();
    final Map<Integer, Float> controlSizes = new HashMap<>(), savedControlSizes = new HashMap<>();
    /**
     * Integer.MIN_VALUE marks "no child selected" because real action ids include negative values
     * such as -1.
     */
    int selectedChild = Integer.MIN_VALUE;
    int selectedShortcut = -1;
    /**
     * Group rectangles in dp; their order matches the names array in drawEditor.
     */
    final RectF[] groups = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * scales holds the user multiplier per group. positions holds x/y pairs in 0..1, each a
     * fraction of the free space left in the safe area once the group is placed there.
     */
    final float[] scales = new float[]{1.1f, 1.1f, 1.1f, DEFAULT_TOOLBAR_SCALE, 1f, 1f}, positions = new float[GROUP_COUNT * 2];
    final float[] savedPositions = new float[GROUP_COUNT * 2], savedScales = new float[GROUP_COUNT];
    /**
     * custom[i] makes layout place group i from positions instead of at its default spot;
     * hidden[i] skips drawing it.
     */
    final boolean[] custom = new boolean[GROUP_COUNT], savedCustom = new boolean[GROUP_COUNT];
    final boolean[] hidden = new boolean[GROUP_COUNT], savedHidden = new boolean[GROUP_COUNT];
    /**
     * Replaced by the array passed to update; all indexes read below refer to that layout,
     * starting with the initial 232 zeros.
     */
    float[] state = new float[SHORTCUT_OFFSET + MAX_SHORTCUTS * 4];
    String name = "";
    Insets safe = Insets.NONE;
    boolean keyboardVisible;
    /**
     * layoutValid together with layoutState lets layout() skip recomputing when none of its inputs
     * changed.
     */
    boolean editing, editingChildren, pickingShortcut, layoutValid;
    /**
     * Last value of state[108] acted on; only its low four bits select a command.
     */
    int controlPanelRequest;
    /**
     * Offset of the touch point from the dragged rectangle's top-left corner, so the rectangle
     * does not jump to the finger.
     */
    float editDX, editDY;
    int editGroup;
    /**
     * dragStart is a copy of the rectangle when the drag began; dragDefault is the selected
     * child's unmoved grid rectangle, the reference its offset is measured from.
     */
    RectF dragStart, dragDefault;
    /**
     * -1 means no pointer is dragging in the editor and, for visibilityReason, that no reason has
     * been logged yet.
     */
    int editPointer = -1, visibilityReason = -1;
    int joystickPointer = -1, zoomPointer = -1;
    /**
     * Last touch area given to the zoom control; a change ends any zoom in progress.
     */
    final RectF zoomBounds = new RectF();
    /**
     * Joystick vector, each axis in -1..1 as computed by joystick().
     */
    float joyX, joyY;
    /**
     * The displayed* values trail their targets through smoothThumb. base, combatScale and
     * toolbarScale are set by layout().
     */
    float displayedJoyX, displayedJoyY, displayedZoomY, base, zoomY, combatScale, toolbarScale;
    String frameLabel = "FPS —";
    /**
     * Same length and entry order as the current array built in layout(), which arraycopy relies
     * on.
     */
    final float[] layoutState = new float[30];

    /**
     * Loads the saved layout, clamps it and fills the art map. It throws IllegalStateException
     * when the asset folder cannot be listed or a file fails to open.
     */
    NativeHUDView(NativeActivity activity) {
        super(activity);
        this.activity = activity;
        density = getResources().getDisplayMetrics().density;
        SharedPreferences p = activity.getSharedPreferences("mobile", Context.MODE_PRIVATE);
        for (int i = 0; i < GROUP_COUNT; ++i) {
            // The legacy "scale3" value is used only when the current toolbar key is absent and
            // the stored value differs from 1.1.
            float saved = p.getFloat(scaleKey(i), scales[i]);
            // Fall back to the legacy toolbar scale key when the current one is absent.
            if (i == 3 && !p.contains(scaleKey(i))) {
                float legacy = p.getFloat("scale3", 1.1f);
                if (Math.abs(legacy - 1.1f) >= 0.001f) saved = legacy;
            }
            // Scales are kept in 0.5..1.25 for groups 0..3 and in 0.5..1.5 for groups 4 and 5; for
            // example, a stored 2.0 becomes 1.25 for group 1 but 1.5 for group 4.
            scales[i] = Math.max(0.5f, Math.min(i >= MAP_GROUP ? 1.5f : 1.25f, saved));
            custom[i] = p.getBoolean("position" + i, false);
            hidden[i] = p.getBoolean("hideHud" + i, false);
            positions[i * 2] = p.getFloat("x" + i, 0f);
            positions[i * 2 + 1] = p.getFloat("y" + i, 0f);
        }
        for (int action : CUSTOM_ACTIONS) {
            float x = p.getFloat("controlX" + action, 0f);
            float y = p.getFloat("controlY" + action, 0f);
            // A zero offset counts as no offset, and values beyond ±4096 are dropped, so the map
            // holds only real customizations.
            if (Math.abs(x) <= 4096f && Math.abs(y) <= 4096f && (x != 0f || y != 0f))
                offsets.put(action, new PointF(x, y));
            float size = p.getFloat("controlSize" + action, 1f);
            // Size 1 is the default returned by controlSize, so it is not stored; the 0.5..1.5
            // range matches the clamp in editCommand.
            if (size >= 0.5f && size <= 1.5f && size != 1f) controlSizes.put(action, size);
        }
        NativeActivity.nativeEvent(103, 0, 0, 0, 1.5f, 0f);
        // Sends the hidden mask and the decoration layout to native code before anything is drawn.
        updateHUDDecorations();
        try {
            for (String n : activity.getAssets().list("m2classic_hud"))
                if (n.endsWith(".png")) try (InputStream in = activity.getAssets().open("m2classic_hud/" + n)) {
                    Bitmap b = BitmapFactory.decodeStream(in);
                    if (b != null) art.put(n.substring(0, n.length() - 4), b);
                }
        } catch (IOException e) {
            throw new IllegalStateException("Mobile HUD artwork missing", e);
        }
        // Make every "classic_" image also available under its name without the prefix.
        for (String n : new ArrayList<>(art.keySet()))
            if (n.startsWith("classic_")) art.put(n.substring("classic_".length()), art.get(n));
        setContentDescription(NativeText.get(getContext(), "BRAND_CONTROLS"));
        setFocusable(true);
    }

    /**
     * Every invalidate marks the recorded control layer stale. Calling super.invalidate()
     * directly, as update does, repaints with the old recording and only refreshes the frame
     * badge.
     */
    @Override
    public void invalidate() {
        controlsDirty = true;
        super.invalidate();
    }

    /**
     * Forces a re-record and schedules the next frame on the animation tick; thumb smoothing and
     * the slot pulse use it to keep animating.
     */
    private void animateControls() {
        controlsDirty = true;
        postInvalidateOnAnimation();
    }

    /**
     * The edge flags compare the old and new arrays: dead when state[0] drops from positive to
     * zero, reborn when state[11] rises from zero, inputBlocked when state[12] or state[106]
     * rises. changed ignores indexes 13 and 104 because they feed only frameLabel, which is drawn
     * outside the recorded layer.
     */
    void update(String values, float[] p) {
        boolean dead = state[0] > 0f && p[0] == 0f, reborn = state[11] == 0f && p[11] > 0f;
        boolean inputBlocked = (state[12] == 0f && p[12] > 0f) || (state[106] == 0f && p[106] > 0f);
        boolean attackModeChanged = state[0] > 0 && p[0] > 0 && state[107] != p[107];
        boolean changed = !name.equals(values) || state.length != p.length;
        for (int i = 0; !changed && i < p.length; ++i)
            if (i != 13 && i != 104 && Float.compare(state[i], p[i]) != 0) changed = true;
        boolean status = p[104] > 0;
        boolean statusChanged = status != state[104] > 0;
        // The label is rebuilt when p[13] changes, when p[104] crosses zero, or when its
        // rounded-up whole seconds change. For example, p[13] = 60 gives "60.0 FPS · 16.7 ms", and
        // p[104] = 75.2 rounds up to 76 and appends "● REC 1:16".
        if (statusChanged || Float.compare(state[13], p[13]) != 0
                || Math.ceil(state[104]) != Math.ceil(p[104])) {
            String next = p[13] > 0 ? String.format(Locale.ROOT, "%.1f FPS · %.1f ms", p[13],
                    1000f / p[13]) : "FPS —";
            if (status) {
                int recorded = (int) Math.ceil(p[104]);
                next += String.format(Locale.ROOT, "   ● REC %d:%02d", recorded / 60, recorded % 60);
            }
            statusChanged |= !frameLabel.equals(next);
            frameLabel = next;
        }
        name = values;
        state = p;
        // With no blocking condition, held controls are touched only on the reborn edge, which
        // turns those now disabled into placeholders. Otherwise every held control, the joystick
        // and the zoom are released.
        if (!dead && !inputBlocked && !keyboardVisible) {
            if (reborn) releasePanelControls();
        } else releaseControls();
        // An open editor is closed without saving, so the snapshot is restored, whenever these
        // conditions hold.
        if ((dead || p[106] > 0 || p[12] > 0 || keyboardVisible) && editing)
            finishEdit(false);
        // A command runs only when the whole state[108] value changes, so repeating one command
        // needs a different value in the upper bits. In the low nibble, 1 opens the editor, 2 the
        // quality dialog, 10 leaves shortcut picking, and 4..9 unhide group command - 4; for
        // example, 0x25 unhides group 1 and saves.
        if (state[0] > 0 && (int) state[108] != controlPanelRequest) {
            controlPanelRequest = (int) state[108];
            int command = controlPanelRequest & 0xf;
            if (command == 1) beginEdit();
            else if (command == 2) quality();
            else if (command == 10) {
                if (editing) {
                    pickingShortcut = false;
                    invalidate();
                }
            } else if (command >= 4 && command < 10) {
                hidden[command - 4] = false;
                saveHUDLayout();
                updateHUDDecorations();
            }
        }
        if (attackModeChanged)
            announceForAccessibility(t(state[107] > 0
                    ? "ATTACK_MODE_AUTO" : "ATTACK_MODE_NORMAL"));
        // Real changes re-record the control layer. A label-only change outside edit mode repaints
        // just the badge, because the badge is hidden while editing.
        if (changed) invalidate();
        else if (statusChanged && !editing) super.invalidate();
    }

    /**
     * Null pixels clear the slot. An identical size and pixel array is a no-op. Anything else
     * builds a new ARGB bitmap and keeps the array for the next comparison.
     */
    void icon(int index, int width, int height, int[] pixels) {
        if (index < 0 || index >= icons.length) return;
        Bitmap old = icons[index];
        if (pixels == null) {
            if (old != null) {
                icons[index] = null;
                iconPixels[index] = null;
                invalidate();
            }
            return;
        }
        if (old != null && old.getWidth() == width && old.getHeight() == height
                && Arrays.equals(iconPixels[index], pixels)) return;
        icons[index] = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        iconPixels[index] = pixels;
        invalidate();
    }

    /**
     * Names missing from the art map draw nothing.
     */
    void image(Canvas c, String n, RectF r) {
        Bitmap b = art.get(n);
        if (b != null) c.drawBitmap(b, null, r, paint);
    }

    /**
     * Groups 2 and 3 use scales that layout() derives and may shrink to fit; the others use base
     * times the user multiplier.
     */
    float groupScale(int group) {
        if (group == 2) return combatScale;
        if (group == 3) return toolbarScale;
        return base * scales[group];
    }

    /**
     * Maps unscaled group-local coordinates to dp. For example, a group at left 10 with scale 1.1
     * turns x 8, w 16 into left 18.8 and right 36.4.
     */
    RectF box(int group, float x, float y, float w, float h) {
        RectF g = groups[group];
        float s = groupScale(group);
        return new RectF(g.left + x * s, g.top + y * s, g.left + (x + w) * s, g.top + (y + h) * s);
    }

    float controlSize(int action) {
        Float value = controlSizes.get(action);
        return value == null ? 1f : value;
    }

    /**
     * Keeps a rectangle of the given width inside the safe area in dp. When the width exceeds the
     * space, right falls below left and the result is the left edge.
     */
    float clampX(float x, float width) {
        float left = safe.left / density, right = (getWidth() - safe.right) / density - width;
        return Math.max(left, Math.min(x, right));
    }

    float clampY(float y, float height) {
        float top = safe.top / density, bottom = (getHeight() - safe.bottom) / density - height;
        return Math.max(top, Math.min(y, bottom));
    }

    /**
     * Converts shortcut rectangle i from surface pixels to dp. An unused slot holds zero size, and
     * the editor skips such empty rectangles.
     */
    RectF shortcutRect(int index) {
        int offset = SHORTCUT_OFFSET + index * 4;
        float surfaceScale = activity.pixelScale() * density;
        return new RectF(state[offset] / surfaceScale, state[offset + 1] / surfaceScale,
                (state[offset] + state[offset + 2]) / surfaceScale,
                (state[offset + 1] + state[offset + 3]) / surfaceScale);
    }

    /**
     * Same mapping as box but relative to an already placed rectangle, so slot icons, frames and
     * badges follow the control's offset and size.
     */
    RectF buttonPart(RectF r, float x, float y, float w, float h, float scale) {
        return new RectF(r.left + x * scale, r.top + y * scale, r.left + (x + w) * scale,
                r.top + (y + h) * scale);
    }

    /**
     * state[11] and state[12] gate most actions. Action 200 while state[109] is positive and 603
     * while state[105] is positive are never disabled. -2 and 605 follow state[12] and state[106],
     * and the listed actions are disabled by either flag. Slots 100..107 are disabled only when
     * state[11] is set and state[12] is not.
     */
    boolean disabled(int action) {
        boolean dead = state[11] > 0, moving = state[12] > 0;
        if (action == 200 && state[109] > 0 || action == 603 && state[105] > 0) return false;
        if (action == -2 || action == 605)
            return moving || state[106] > 0;
        return switch (action) {
            case -4, -1, 200, 300, 301, 12, 13, 603 -> dead || moving;
            default -> action >= 100 && action < 108 && dead && !moving;
        };
    }

    /**
     * The grid rectangle comes from box and shrinks around its center by the action's size; at
     * size 0.8 an 82-unit button loses 8.2 units on each side. A stored offset, scaled by the
     * group scale, moves it, and the result is clamped to the safe area. original keeps the
     * unmoved grid rectangle so the editor can measure offsets from it.
     */
    RectF button(Canvas c, int group, String image, float x, float y, float w, float h, int action) {
        RectF r = box(group, x, y, w, h);
        float scale = controlSize(action);
        r.inset(r.width() * (1f - scale) / 2f, r.height() * (1f - scale) / 2f);
        RectF grid = new RectF(r);
        PointF offset = offsets.get(action);
        // Clamping happens only for customized controls, so default placements are never pulled by
        // the safe-area clamp.
        if (offset != null || scale != 1f) {
            float offsetScale = groupScale(group);
            float offsetX = offset == null ? 0f : offset.x * offsetScale;
            float offsetY = offset == null ? 0f : offset.y * offsetScale;
            r.offsetTo(clampX(r.left + offsetX, r.width()), clampY(r.top + offsetY, r.height()));
        }
        // Both round groups are drawn through an oval clip that matches the elliptical hit test in
        // Control.contains.
        boolean round = roundButton(group, action);
        if (round) {
            c.save();
            Path clip = new Path();
            clip.addOval(r, Path.Direction.CW);
            c.clipPath(clip);
        }
        image(c, image, r);
        if (round) c.restore();
        Control control = new Control(r, action, group);
        control.original = grid;
        controls.add(control);
        return r;
    }

    /**
     * Leaves the text size set on the shared paint and restores white; callers that center text
     * measure with the same size first.
     */
    void text(Canvas c, String s, float x, float y, float size, int color) {
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setShadowLayer(1, 0, 1, 0xff000000);
        c.drawText(s, x, y, paint);
        paint.clearShadowLayer();
        paint.setColor(0xffffffff);
    }

    static boolean roundButton(int group, int action) { return group == 3 || group == 2; }

    static float defaultGroupScale(int group) {
        return group == 3 ? DEFAULT_TOOLBAR_SCALE : group >= MAP_GROUP ? 1f : 1.1f;
    }

    /**
     * Group 3 uses "toolbarScale.v2", groups 0..2 use "scaleN" and groups 4..5 use
     * "decorationScaleN"; the constructor's fallback still reads "scale3".
     */
    String scaleKey(int group) {
        return group == 3 ? "toolbarScale.v2" : (group < MAP_GROUP ? "scale" + group
                : "decorationScale" + group);
    }

    /**
     * Bit i of the mask is hidden[i]; for example, groups 1 and 4 hidden give 0b10010 = 18. Each
     * decoration group then sends its index 0 or 1, its scale in percent (1.25 becomes 125), flags
     * (bit 0 custom, bit 1 hidden) and its position fractions.
     */
    void updateHUDDecorations() {
        int encodedHidden = 0;
        for (int i = 0; i < GROUP_COUNT; ++i) if (hidden[i]) encodedHidden |= 1 << i;
        NativeActivity.nativeEvent(109, encodedHidden, 0, 0, 0f, 0f);
        for (int i = MAP_GROUP; i < GROUP_COUNT; ++i)
            NativeActivity.nativeEvent(108, i - MAP_GROUP,
                    Math.round(scales[i] * 100f),
                    (custom[i] ? 1 : 0) | (hidden[i] ? 2 : 0),
                    positions[i * 2], positions[i * 2 + 1]);
    }

    /**
     * The decoration rectangles are refreshed from state on every call, before the cache check.
     * Everything else is recomputed only when one of the 30 inputs in current differs from the
     * cached copy.
     */
    void layout() {
        float[] current = new float[]{getWidth(), getHeight(), density, safe.left, safe.top, safe.right,
            safe.bottom, state[14], activity.pixelScale(), scales[0], scales[1], scales[2],
            scales[3], positions[0], positions[1], positions[2], positions[3], positions[4], positions[5],
            positions[6], positions[7], custom[0] ? 1 : 0, custom[1] ? 1 : 0, custom[2] ? 1 : 0,
            custom[3] ? 1 : 0, state[DECORATION_OFFSET], state[DECORATION_OFFSET + 1],
            state[DECORATION_OFFSET + 2], state[DECORATION_OFFSET + 3], hidden[MAP_GROUP] ? 1 : 0};
        float surfaceScale = activity.pixelScale() * density;
        for (int i = MAP_GROUP; i < GROUP_COUNT; ++i) {
            int offset = DECORATION_OFFSET + (i - MAP_GROUP) * 4;
            groups[i].set(state[offset] / surfaceScale, state[offset + 1] / surfaceScale,
                    (state[offset] + state[offset + 2]) / surfaceScale,
                    (state[offset + 1] + state[offset + 3]) / surfaceScale);
        }
        if (layoutValid && Arrays.equals(layoutState, current)) return;
        System.arraycopy(current, 0, layoutState, 0, layoutState.length);
        layoutValid = true;
        float width = getWidth() / density, height = getHeight() / density;
        float safeLeft = safe.left / density, safeTop = safe.top / density;
        float safeRight = safe.right / density, safeBottom = safe.bottom / density;
        // base follows the view height in dp and is capped at 1.5; a 360 dp tall view gives 360 /
        // 420 ≈ 0.857.
        base = Math.min(height / 420f, 1.50f);
        float statusScale = groupScale(0);
        groups[0].set(safeLeft + base * 8f, safeTop + 3f,
                safeLeft + base * 8f + 204f * statusScale,
                safeTop + 3f + 28f * statusScale);
        float leftScale = groupScale(1);
        // The movement group's top sits 286 scaled units above the bottom margin while its height
        // is 304 units, so its bottom reaches 18 scaled units below that margin.
        groups[1].set(safeLeft + base * 18f, height - safeBottom - base * 28f - 286f * leftScale,
                safeLeft + base * 18f + 224f * leftScale,
                height - safeBottom - base * 28f - 286f * leftScale + 304f * leftScale);
        float rightSafeEdge = width - safeRight;
        // The toolbar spans 7 × 42 = 294 units, and its scale is capped so it fits between the
        // status plate and the right safe edge. For example, 200 dp of room with a desired 0.9
        // gives 200 / 294 ≈ 0.68.
        float buttonWidth = TOOLBAR_ACTIONS.length * TOOLBAR_CELL;
        float desiredToolbar = base * scales[3];
        float availableToolbar = Math.max(1f, rightSafeEdge - groups[0].right - base * 8f);
        toolbarScale = Math.min(desiredToolbar, availableToolbar / buttonWidth);
        groups[3].set(rightSafeEdge - buttonWidth * toolbarScale, safeTop + 6f,
                rightSafeEdge, safeTop + 6f + 42f * toolbarScale);
        float right = rightSafeEdge - base * 8f;
        float combatBottom = height - safeBottom - base * 10f;
        combatScale = base * scales[2] * 0.86f;
        RectF toolbar = groups[3];
        // Only the default combat placement is shrunk. combatTop becomes the lowest bottom edge
        // among a non-custom toolbar and a visible map that overlap the dock's column. The scale
        // then drops to maxDock / 208 but never below half. For example, 1.0 with maxDock 150
        // gives max(0.5, 0.72) = 0.72.
        if (!custom[2]) {
            float combatLeft = right - combatScale * 288f;
            // Shrink the default combat dock so it stays below the toolbar and the map when they
            // overlap its column.
            float combatTop = 0f;
            if (!custom[3] && toolbar.left < right && toolbar.right > combatLeft)
                combatTop = toolbar.bottom;
            RectF mapGroup = groups[MAP_GROUP];
            if (!hidden[MAP_GROUP] && !mapGroup.isEmpty() && mapGroup.left < right
                    && mapGroup.right > combatLeft && mapGroup.top < combatBottom)
                combatTop = Math.max(combatTop, mapGroup.bottom);
            if (combatTop > 0f) {
                float maxDock = combatBottom - combatTop - base * 8f;
                combatScale = Math.min(combatScale, Math.max(combatScale * 0.5f, maxDock / 208f));
            }
        }
        groups[2].set(right - combatScale * 288f, combatBottom - combatScale * COMBAT_HEIGHT, right,
                      combatBottom);

        // Custom groups are placed by fraction of free space. For example, an 800 dp wide view
        // with no insets, a 200 dp group and position 0.5 gives left 300. Groups 2 and 3 keep
        // their derived size and only move.
        for (int i = 0; i < MAP_GROUP; ++i) if (custom[i]) {
            RectF r = groups[i];
            float x = Math.max(0f, width - safeLeft - safeRight - r.width());
            float y = Math.max(0f, height - safeTop - safeBottom - r.height());
            r.offsetTo(safeLeft + x * Math.max(0f, Math.min(1f, positions[i * 2])),
                       safeTop + y * Math.max(0f, Math.min(1f, positions[i * 2 + 1])));
        }
        // The status rectangle is sent in surface pixels only when it or the pixel scale changes;
        // publishedPixels starts at -1 so the first layout always sends it.
        RectF status = groups[0];
        if (!publishedStatus.equals(status) || publishedPixels != surfaceScale) {
            publishedStatus.set(status);
            publishedPixels = surfaceScale;
            // Report the status group rectangle in surface pixels.
            NativeActivity.nativeEvent(105, Math.round(status.left * surfaceScale),
                                       Math.round(status.top * surfaceScale),
                                       Math.round(status.width() * surfaceScale),
                                       status.height() * surfaceScale, 0f);
        }
    }

    final RectF publishedStatus = new RectF();
    float publishedPixels = -1;

    /**
     * Each step covers 58% of the remaining distance and snaps once closer than 0.18. For example,
     * from 0 toward 32 it goes 18.56, then about 26.36.
     */
    private static float smoothThumb(float current, float target) {
        float delta = target - current;
        return Math.abs(delta) < 0.18f ? target : current + delta * 0.58f;
    }

    /**
     * The reason bits are 1 when state[0] is zero and 2 while the keyboard is visible. Either one
     * hides the HUD and empties controls, so hit finds nothing. Changes are logged once per new
     * value.
     */
    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        int reason = (state[0] == 0 ? 1 : 0) | (keyboardVisible ? 2 : 0);
        if (reason != visibilityReason) {
            Log.i("M2ClassicHUD", "visibility reason=" + reason + " panels=" + (int) state[15]);
            visibilityReason = reason;
        }
        if (reason != 0) {
            controls.clear();
            controlsDirty = true;
            return;
        }
        if (c.isHardwareAccelerated()) {
            float scale = activity.pixelScale();
            boolean sized = controlLayer.setPosition(0, 0, getWidth(), getHeight());
            // Re-records only when marked dirty, when setPosition reports new bounds, when the
            // pixel scale changed, or when the node has no display list; otherwise the previous
            // recording and its controls list are reused.
            if (controlsDirty || sized || recordedPixelScale != scale || !controlLayer.hasDisplayList()) {
                controlsDirty = false;
                recordedPixelScale = scale;
                RecordingCanvas recorded = controlLayer.beginRecording();
                try {
                    drawControls(recorded);
                } finally {
                    controlLayer.endRecording();
                }
            }
            c.drawRenderNode(controlLayer);
        } else {
            // The software path draws every frame and stays marked dirty, so a later hardware
            // frame records afresh.
            controlsDirty = true;
            drawControls(c);
        }
        // The badge is drawn outside the recorded layer so frame-rate updates need no re-record.
        if (!editing) drawFrameBadge(c);
    }

    /**
     * Rebuilds controls from scratch and draws in dp by scaling the canvas by density. Native
     * panel rectangles (state[15] of them) are clipped out so the HUD never covers them; this is
     * skipped in the editor unless a shortcut is being picked.
     */
    private void drawControls(Canvas c) { controls.clear();
        layout();
        c.save();
        c.scale(density, density);
        float surfaceScale = activity.pixelScale() * density;
        if (!editing || pickingShortcut) for (int i = 0; i < (int) state[15]; ++i) {
            int o = panelOffset(i);
            c.clipOutRect(state[o] / surfaceScale, state[o + 1] / surfaceScale,
                          (state[o] + state[o + 2]) / surfaceScale,
                          (state[o + 1] + state[o + 3]) / surfaceScale);
        }

        // The two gauges show state[1]/state[2] and state[3]/state[4], and the bar shows
        // state[5]/state[6]. Each ratio is clamped to 0..1 and is 0 when the maximum is not
        // positive. For example, 30/120 clips the red fill to 0.25 × 164 = 41 units.
        if (!hidden[0]) {
            // Status plate with two target gauges and the bar beneath them.
            RectF statusPlate = box(0, 0, 0, 204, 28);
            paint.setColor(0xcc121212); // translucent neutral dark
            c.drawRoundRect(statusPlate, 4 * groupScale(0), 4 * groupScale(0), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(groupScale(0));
            paint.setColor(0x99a38a5e);
            c.drawRoundRect(statusPlate, 4 * groupScale(0), 4 * groupScale(0), paint);
            paint.setStyle(Paint.Style.FILL);
            // The plate is registered as action 14 so it can be tapped or edited as a group.
            controls.add(new Control(statusPlate, 14, 0));
            for (int i = 0; i < 2; ++i) {
                float y = 5 + i * 10, m = state[i * 2 + 2] > 0 ? Math.max(0, Math.min(1, state[i * 2 + 1] / state[i * 2 + 2])) : 0;
                image(c, "target_gauge_slot_left", box(0, 8, y, 16, 7));
                image(c, "target_gauge_slot_center", box(0, 24, y, 156, 7));
                image(c, "target_gauge_slot_right", box(0, 180, y, 16, 7));
                if (m > 0) {
                    c.save();
                    c.clipRect(box(0, 20, y, 164 * m, 7));
                    image(c, i == 0 ? "target_gauge_red" : "target_gauge_blue", box(0, 20, y, 164, 7));
                    c.restore();
                }
            }
            float hp = state[6] > 0 ? Math.max(0, Math.min(1, state[5] / state[6])) : 0;
            paint.setColor(0xff45331f);
            c.drawRect(box(0, 1, 24, 202, 3), paint);
            paint.setColor(0xffdab775);
            c.drawRect(box(0, 1, 24, 202 * hp, 3), paint);
        }

        // Thumbs move up to 32 units for the joystick and 26 for zoom, eased by smoothThumb. While
        // they lag behind their targets, animateControls keeps redrawing.
        if (!hidden[1]) {
            float targetX = joyX * 32f, targetY = joyY * 32f, targetZoom = zoomY * 26f;
            displayedJoyX = smoothThumb(displayedJoyX, targetX);
            displayedJoyY = smoothThumb(displayedJoyY, targetY);
            displayedZoomY = smoothThumb(displayedZoomY, targetZoom);
            if (displayedJoyX != targetX || displayedJoyY != targetY
                    || displayedZoomY != targetZoom)
                animateControls();
            paint.setAlpha(joystickPointer >= 0 ? 255 : 184);
            image(c, "joystick_ring", box(1, 56, 150, 112.5f, 112.5f));
            paint.setAlpha(joystickPointer >= 0 ? 255 : 224);
            image(c, "joystick_thumb", box(1, 92 + displayedJoyX, 186 + displayedJoyY, 40, 40));
            // Alpha goes back to full so later images on the shared paint are opaque.
            paint.setAlpha(255);
            float movementScale = scales[1];
            float zoomShift = (base * 18f + groupScale(1) * 18f) * 0.16f, zoomX = zoomShift / groupScale(1);
            image(c, "zoom_track", box(1, 6 - zoomX, 183, 25, 64));
            image(c, "zoom_thumb_" + (zoomPointer >= 0 ? "active" : "normal"),
                    box(1, -zoomX, 207 + displayedZoomY, 33.6f, 14.4f));
            image(c, "zoom_plus", box(1, 3 - zoomX, 154, 29, 29));
            image(c, "zoom_minus", box(1, 3 - zoomX, 245, 29, 29));
            // Narrow the joystick and zoom touch areas so that together they fit the available span.
            float joystickWidth = Math.max(42f, 128f * movementScale), zoomWidth = Math.max(42f, 48f * movementScale);
            float span = Math.max(84f, (float) Math.floor(94f * movementScale * 2f) - 2f);
            joystickWidth -= Math.min(Math.max(0f, joystickWidth + zoomWidth - span), joystickWidth - 42f);
            zoomWidth -= Math.min(Math.max(0f, joystickWidth + zoomWidth - span), zoomWidth - 42f);
            float joystickHeight = Math.max(128f, 128f * movementScale);
            controls.add(new Control(new RectF(groups[1].left + base * (112f * movementScale - joystickWidth / 2f),
                    groups[1].top + base * (206f * movementScale - joystickHeight / 2f),
                    groups[1].left + base * (112f * movementScale + joystickWidth / 2f),
                    groups[1].top + base * (206f * movementScale + joystickHeight / 2f)), -2, 1));
            float cameraX = 18f * movementScale, cameraY = 214f * movementScale;
            float cameraCap = Math.max(120f, 120f * movementScale);
            RectF camera = new RectF(groups[1].left + base * (cameraX - zoomWidth / 2f),
                    groups[1].top + base * (cameraY - cameraCap / 2f),
                    groups[1].left + base * (cameraX + zoomWidth / 2f),
                    groups[1].top + base * (cameraY + cameraCap / 2f));
            // The camera area is shifted left with the zoom art and never starts left of the view
            // edge.
            camera.offset(-zoomShift, 0f);
            camera.left = Math.max(0f, camera.left);
            // A new area ends any zoom in progress before it is stored.
            if (!zoomBounds.equals(camera)) {
                stopZoom();
                zoomBounds.set(camera);
            }
            controls.add(new Control(camera, -4, 1));
        }

        // The combat dock is also drawn while hidden when state[109] is positive or while its own
        // children are being edited.
        if (!hidden[2] || state[109] > 0 || editingChildren && editGroup == 2) {
            button(c, 2, "attack", 145, 145, 82, 82, -1);
            // Six slots on an arc around the attack button, the last two on the upper row.
            double radius = Math.max(60, (int) (53.04 / (Math.sin(Math.toRadians(15.8)) * 2d))) * 0.7;
            // Slots 0..5 sit at 136°, 178°, 220°, 262°, 304° and 346° on that circle; slots 6 and
            // 7 are 40-unit buttons at x 170 and 212 on the upper row.
            for (int i = 0; i < 8; ++i) {
                double radians = (i * 42 + 136) * Math.PI / 180d;
                float slotSize = i < 6 ? 46 : UPPER_BUTTON_SIZE;
                RectF slotFrame = button(c, 2, "skill_slot", i < 6 ? (int) (Math.cos(radians) * radius) + 163 : (i - 6) * 42 + 170,
                        i < 6 ? (int) (Math.sin(radians) * radius) + 163 : UPPER_ROW_Y, slotSize, slotSize, 100 + i);
                // Recovers the effective scale from the drawn width, so parts follow both the
                // group scale and the action's own size.
                float slotScale = slotFrame.width() / slotSize;
                if (state[109] > 0) {
                    // Alpha swings between 0.53 and 0.97 of 255, phase-shifted per slot.
                    float pulse = (float) (0.75 + 0.22 * Math.sin(SystemClock.uptimeMillis() * 0.007 + i * 0.55));
                    paint.setColor((int) (255 * pulse) << 24 | 0xffd16e);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2 * slotScale);
                    c.drawCircle(slotFrame.centerX(), slotFrame.centerY(), slotFrame.width() / 2 - 1, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xffffffff);
                }
                // state[16 + i] selects what a slot shows: any positive value draws the icon, and
                // 2 also draws the frame and allows the cooldown. state[24 + i] is the count and
                // state[32 + i] the cooldown fraction.
                if (state[i + 16] > 0 && icons[i] != null) {
                    RectF icon = buttonPart(slotFrame, 8, 8, slotSize - 16, slotSize - 16, slotScale);
                    Path clip = new Path();
                    clip.addOval(icon, Path.Direction.CW);
                    c.save();
                    c.clipPath(clip);
                    c.drawBitmap(icons[i], null, icon, paint);
                    c.restore();
                }
                if (state[i + 16] == 2) image(c, "quickslot_round_frame", slotFrame);
                float cooldown = state[i + 32];
                if (state[i + 16] == 2 && cooldown > 0) {
                    RectF over = buttonPart(slotFrame, 4, 4, slotSize - 8, slotSize - 8, slotScale);
                    c.save();
                    // Only the top part of the oval is darkened; for example, a cooldown of 0.5
                    // covers the upper half.
                    c.clipRect(over.left, over.top, over.right, over.top +
                               over.height() * Math.min(1, cooldown));
                    paint.setColor(0x94000000);
                    c.drawOval(over, paint);
                    paint.setColor(0xffffffff);
                    c.restore();
                }
                // The count shows when it exceeds 0 for kind 2 and 1 otherwise.
                if (state[i + 24] > (state[i + 16] == 2 ? 0 : 1)) {
                    RectF count = buttonPart(slotFrame, slotSize / 3, slotSize - 20, slotSize, 15, slotScale);
                    text(c, "" + (int) state[i + 24], count.left, count.bottom, 11 * slotScale, 0xffffffff);
                }
            }
            button(c, 2, "pickup", 66, UPPER_ROW_Y, UPPER_BUTTON_SIZE, UPPER_BUTTON_SIZE, 13);
            button(c, 2, "mount_toggle", 108, UPPER_ROW_Y, UPPER_BUTTON_SIZE, UPPER_BUTTON_SIZE, 12);
            RectF page = button(c, 2, "quick_page", 238, 206, UPPER_BUTTON_SIZE, UPPER_BUTTON_SIZE, 200);
            float pageScale = page.width() / UPPER_BUTTON_SIZE;
            // The page number shown is state[10] + 1.
            text(c, "" + ((int) state[10] + 1), page.left + 11 * pageScale, page.top + 30 * pageScale, 13 * pageScale, 0xffffffff);
            // A 52px slot holding a 34px round icon.
            int active = (int) state[105];
            RectF auto = button(c, 2, "skill_slot", 33, 116, 52, 52, 603);
            RectF icon = buttonPart(auto, 9, 9, 34, 34, auto.width() / 52f);
            Path clip = new Path(); clip.addOval(icon, Path.Direction.CW); c.save(); c.clipPath(clip);
            image(c, active > 0 ? "auto_attack_icon_active" : "auto_attack_icon", icon); c.restore();
            if (active > 0) {
                // Ring and mm:ss timer below the slot while the value is positive.
                paint.setStyle(Paint.Style.STROKE); paint.setColor(0xff91c978);
                paint.setStrokeWidth(1.5f * combatScale); c.drawCircle(auto.centerX(), auto.centerY(), auto.width() / 2 - paint.getStrokeWidth() / 2, paint);
                paint.setStyle(Paint.Style.FILL); paint.setColor(0xffffffff);
                RectF badge = new RectF(auto.left, auto.bottom, auto.right, auto.bottom + 19 * combatScale);
                String time = String.format(Locale.ROOT, "%02d:%02d", active / 60, active % 60);
                float size = 11 * combatScale; paint.setTextSize(size);
                text(c, time, badge.centerX() - paint.measureText(time) / 2f, badge.bottom - base * 3f,
                     size, 0xfff3e6c9);
            }
            // The icon picked for action 605 follows state[107], the same value whose change
            // update announces.
            RectF mode = button(c, 2, "skill_slot", 170, 232, 32, 32, 605);
            RectF modeIcon = buttonPart(mode, 5, 5, 22, 22, mode.width() / 32f);
            Path modeClip = new Path(); modeClip.addOval(modeIcon, Path.Direction.CW); c.save();
            c.clipPath(modeClip); image(c, state[107] > 0
                    ? "attack_mode_auto" : "attack_mode_normal", modeIcon); c.restore();
        }

        // A hidden toolbar still draws its last entry (action 400), starting the loop at index 6,
        // unless its children are being edited.
        for (int i = hidden[3] && (!editingChildren || editGroup != 3) ? TOOLBAR_ACTIONS.length - 1 : 0; i < TOOLBAR_ACTIONS.length; ++i)
            button(c, 3, TOOLBAR_ART[i], i * TOOLBAR_CELL, 0, TOOLBAR_ART_SIZE, TOOLBAR_ART_SIZE, TOOLBAR_ACTIONS[i]);
        // The editor is drawn last so its command buttons land at the end of controls and win hit
        // tests.
        if (editing && !pickingShortcut) drawEditor(c);
        // Keep the slot pulse animating.
        if (state[109] > 0) animateControls();
        c.restore();
    }

    /**
     * Centers the readout: x = (viewWidth - badgeWidth) / 2; for example, an 800 dp view and a 120
     * dp badge give x = 340.
     */
    private void drawFrameBadge(Canvas canvas) {
        canvas.save();
        canvas.scale(density, density);
        paint.setTextSize(12f);
        float width = paint.measureText(frameLabel) + 20f;
        float x = getWidth() / density - width;
        // Center the readout horizontally just above the bottom safe inset.
        x /= 2f;
        float y = getHeight() / density - safe.bottom / density - 29f;
        paint.setColor(0xc9181b20);
        canvas.drawRoundRect(x, y, x + width, y + 24f, 6f, 6f, paint);
        text(canvas, frameLabel, x + 10f, y + 17f, 12f,
             state[104] > 0 ? 0xffffcf66 : 0xfff3f0e8);
        canvas.restore();
    }

    /**
     * Fills, then strokes the outline, and leaves the shared paint in FILL style.
     */
    void editorOutline(Canvas c, RectF r, boolean selected) {
        paint.setColor(selected ? 0x30a98757 : 0x1218110c);
        c.drawRect(r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(selected ? 2f : 1f);
        paint.setColor(selected ? 0xffe0bf85 : 0x80776b57);
        c.drawRect(r, paint); paint.setStyle(Paint.Style.FILL);
    }

    /**
     * In child mode every control of editGroup is outlined; otherwise groups and non-empty
     * shortcut rectangles are. Command buttons become controls with action 700 + index, which
     * editCommand receives back as the index.
     */
    void drawEditor(Canvas c) {
        String[] names = {t("REALM_PANEL_STATUS"), t("MOVEMENT"), t("COMBAT"), t("MENUS"), t("HUD_MINIMAP"), t("HUD_QUESTS")};
        if (editingChildren) {
            for (Control control : controls)
                if (control.group == editGroup)
                    editorOutline(c, control.rect, control.action == selectedChild);
        } else {
            for (int i = 0; i < groups.length; ++i) {
                RectF r = groups[i];
                editorOutline(c, r, i == editGroup && selectedShortcut < 0);
                text(c, names[i], r.left + 8, r.top + 18, 12, 0xffffffff);
            }
            for (int i = 0; i < MAX_SHORTCUTS; ++i) {
                RectF r = shortcutRect(i);
                if (!r.isEmpty()) editorOutline(c, r, i == selectedShortcut);
            }
        }

        // Command dock centered above the bottom safe inset.
        float dock = 372f, left = getWidth() / density / 2f - dock / 2f,
                top = getHeight() / density - safe.bottom / density - 116f;
        GeneratedArt.of(activity).surface(c, 0, new RectF(left, top, left + dock, top + 111f));
        boolean group = editGroup >= 0, target = group || selectedShortcut >= 0;
        String[] commands = {t("HUD_SAVE"), t("CANCEL"), t("RESET"), "−", "+",
            t(group && hidden[editGroup] ? "HUD_SHOW" : "HUD_HIDE"),
            t(editingChildren ? "BACK" : "HUD_EDIT_INSIDE"), t("HUD_ADD_SHORTCUT"), t("HUD_REMOVE_SHORTCUT"), t("HUD_RESET_ALL")};
        for (int i = 0; i < commands.length; ++i) {
            // − and + need a selected group and no shortcut, plus a selected child in child mode.
            // Hide needs group mode, Edit Inside needs group 2 or 3, and Remove needs a selected
            // shortcut.
            if (i >= 3 && i <= 4 && (!group || selectedShortcut >= 0
                    || editingChildren && selectedChild == Integer.MIN_VALUE)) continue;
            if (i == 5 && (!group || editingChildren || selectedShortcut >= 0)) continue;
            if (i == 6 && (selectedShortcut >= 0 || editGroup != 2 && editGroup != 3)) continue;
            if (i == 8 && selectedShortcut < 0) continue;
            float bx, by, bw, bh;
            // Index 9 spans the whole bottom row; the others sit in rows at y 4 and 39 of the 372
            // × 111 dock.
            if (i == 9) { bx = 4; by = 74; bw = dock - 8; bh = 31; }
            else {
            bx = i < 3 ? 4 + i * 91 : i < 5 ? 126 + (i - 3) * 42 : i == 5 ? 210 : i == 7 ? 277 : 267;
            by = i < 3 || i == 7 ? 39 : 4; bw = i < 3 ? 88 : i < 5 ? 38 : i == 5 ? 54 : i == 7 ? 91 : 101; bh = 31; }
            RectF r = new RectF(left + bx, top + by, left + bx + bw, top + by + bh);
            GeneratedArt.of(activity).surface(c, 6, r);
            paint.setTextSize(12f);
            // Shrinks text to fit the button less 8 dp of padding; a label 100 wide at size 12 in
            // an 88-wide button gets 80 × 12 / 100 = 9.6.
            float fit = Math.min(12f, (bw - 8f) * 12f / Math.max(1f, paint.measureText(commands[i])));
            paint.setTextSize(fit);
            // Reset stays grey and is not registered as a control when nothing is selected.
            boolean active = i != 2 || target;
            text(c, commands[i], r.centerX() - paint.measureText(commands[i]) / 2f,
                 r.centerY() + 4, fit, active ? 0xffeee1c6 : 0xff8b8780);
            if (active) controls.add(new Control(r, 700 + i, -1));
        }
        String value = selectedShortcut >= 0 ? t("HUD_SYSTEMS")
                : group ? names[editGroup] : "";
        // Shows the selected group's scale, or the selected child's size in child mode, as a
        // rounded percentage.
        if (group && selectedShortcut < 0 && (!editingChildren || selectedChild != Integer.MIN_VALUE))
            value += " " + Math.round((editingChildren ? controlSize(selectedChild) : scales[editGroup]) * 100f) + "%";
        paint.setTextSize(11); text(c, value, left + 64f - paint.measureText(value) / 2f,
                                    top + 21, 11, 0xffeee1c6);
    }

    /**
     * The first 16 panels occupy state 40..103 and the rest start at 112, skipping 104..111, which
     * are read as separate values; panels 16..31 end at 175, just before DECORATION_OFFSET.
     */
    private static int panelOffset(int i) { return i < 16 ? 40 + i * 4 : 112 + (i - 16) * 4; }

    /**
     * Takes view pixels, converts them to surface pixels with pixelScale, and tests the half-open
     * panel rectangles.
     */
    boolean originalWindow(float x, float y) {
        float surfaceScale = activity.pixelScale();
        for (int i = 0; i < (int) state[15]; ++i) {
            int o = panelOffset(i);
            if (x * surfaceScale >= state[o] && x * surfaceScale < state[o] + state[o + 2] &&
                    y * surfaceScale >= state[o + 1] && y * surfaceScale < state[o + 1] + state[o + 3])
                return true;
        }
        return false;
    }

    /**
     * Returns null when nothing should be hit, which sends the touch to native code. Outside the
     * editor, touches over native panels also return null, and a disabled control yields a -3
     * placeholder that invoke ignores.
     */
    Control hit(float x, float y) {
        if (pickingShortcut || state[0] == 0 || keyboardVisible ||
                !editing && originalWindow(x * density, y * density)) return null;
        for (int i = controls.size() - 1; i >= 0; --i)
            if (controls.get(i).contains(x, y)) {
                Control control = controls.get(i);
                return !editing && disabled(control.action)
                        ? new Control(control.rect, -3, control.group) : control;
            }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked(), index = e.getActionIndex(), id = e.getPointerId(index);
        float x = e.getX(index) / density, y = e.getY(index) / density;
        // A cancel releases everything, sends event 113 and ends any editor drag.
        if (action == MotionEvent.ACTION_CANCEL) {
            releaseControls();
            NativeActivity.nativeEvent(113, 0, 0, 0, 0f, 0f); editPointer = -1;
            return true;
        }
        // The editor consumes every touch; only the pointer that started a drag moves it.
        if (editing && !pickingShortcut) {
            if (action == MotionEvent.ACTION_DOWN) pickEditTarget(x, y, id);
            else if (action == MotionEvent.ACTION_MOVE && editPointer >= 0) {
                int i = e.findPointerIndex(editPointer);
                if (i >= 0) moveEditTarget(e.getX(i) / density - editDX,
                                           e.getY(i) / density - editDY);
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && id == editPointer) {
                // On release, the target moves only if the final position differs from the drag
                // start by more than 0.5 dp.
                if (Math.abs(x - editDX - dragStart.left) > 0.5f || Math.abs(y - editDY - dragStart.top) > 0.5f)
                    moveEditTarget(x - editDX, y - editDY);
                editPointer = -1;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            Control control = hit(x, y);
            // A touch that misses every control is forwarded with event 110 in raw view pixels.
            if (control == null) { sendTouch(110, e, index); return true; }
            // A second finger on an already driven joystick or zoom gets a placeholder so it
            // cannot steal the gesture.
            if (control.action == -2 && joystickPointer >= 0 || control.action == -4 && zoomPointer >= 0) {
                held.put(id, new Control(control.rect, -3, control.group));
                return true;
            }
            // hit returns the stored Control itself, so gesture fields are reset on every press.
            control.downX = x; control.downY = y; control.downTime = e.getEventTime(); control.dragged = false;
            held.put(id, control);
            if (control.action == -1) {
                NativeActivity.event(100, 602, 0);
                NativeActivity.event(0, 57, 1);
            }
            if (control.action == -2) joystick(control, id, x, y);
            if (control.action == -4) { zoomPointer = id; zoom(control, y); }
        } else if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < e.getPointerCount(); ++i) {
                int pid = e.getPointerId(i);
                Control control = held.get(pid);
                if (control == null) { sendTouch(111, e, i); continue; }
                float px = e.getX(i) / density, py = e.getY(i) / density;
                // Movement over 10 dp marks the press as a drag, which cancels its tap.
                control.dragged |= Math.hypot(px - control.downX, py - control.downY) > 10;
                if (joystickPointer == pid) joystick(control, pid, px, py);
                if (zoomPointer == pid) zoom(control, py);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            Control control = held.remove(id);
            if (control == null) { sendTouch(112, e, index); return true; }
            // A tap fires only when released inside the control without dragging; releasing the
            // attack control (-1) sends the matching key-up instead.
            if (joystickPointer == id) stopJoystick();
            else if (zoomPointer == id) stopZoom();
            else if (control.action == -1) NativeActivity.event(0, 57, 0);
            else if (control.contains(x, y) && !control.dragged) {
                int trigger = control.action;
                // A long press on a skill slot (100..107) sends the matching 500-range action.
                if (trigger >= 100 && trigger < 108
                        && e.getEventTime() - control.downTime >= 550)
                    trigger += 400;
                invoke(trigger);
            }
            invalidate();
        }
        return true;
    }

    /**
     * Sends the pointer position both as rounded surface pixels and in dp.
     */
    void sendTouch(int action, MotionEvent e, int i) {
        float surfaceScale = activity.pixelScale();
        NativeActivity.nativeEvent(action, e.getPointerId(i),
                                   Math.round(e.getX(i) * surfaceScale),
                                   Math.round(e.getY(i) * surfaceScale),
                                   e.getX(i) / density, e.getY(i) / density);
    }

    /**
     * The vector is clamped to a circle of 34% of the control width and scaled to -1..1. For
     * example, a 140 dp control gives radius 47.6, and a touch 95.2 to the right is clamped by 0.5
     * to x = 1.0, sent as 1000. It is sent only when the pointer or the rounded value changes.
     */
    void joystick(Control control, int id, float x, float y) {
        float radius = control.rect.width() * 0.34f, dx = x - control.rect.centerX(), dy =
                y - control.rect.centerY(), distance = (float) Math.hypot(dx, dy);
        float clamp = distance > radius ? radius / distance : 1;
        float nextX = dx * clamp / radius, nextY = dy * clamp / radius;
        int xValue = Math.round(nextX * 1000), yValue = Math.round(nextY * 1000);
        if (joystickPointer != id || xValue != Math.round(joyX * 1000)
                || yValue != Math.round(joyY * 1000)) {
            joystickPointer = id;
            joyX = nextX; joyY = nextY;
            NativeActivity.nativeEvent(101, xValue, yValue, 1, 0f, 0f);
            invalidate();
        }
    }

    /**
     * The zero vector is sent only if a joystick gesture was active; the state is reset either
     * way.
     */
    void stopJoystick() {
        if (joystickPointer >= 0) {
            NativeActivity.nativeEvent(101, 0, 0, 0, 0f, 0f);
            invalidate();
        }
        joystickPointer = -1; joyX = joyY = 0;
    }

    /**
     * Maps the offset from the center to -1..1 by half the height; for example, 30 dp below the
     * center of a 120 dp area gives 0.5, sent as 500.
     */
    void zoom(Control control, float y) {
        zoomY = Math.max(-1f, Math.min(1f, (y - control.rect.centerY()) * 2f /
                                             control.rect.height()));
        NativeActivity.nativeEvent(106, Math.round(zoomY * 1000), 1, 0, 0f, 0f);
        invalidate();
    }

    void stopZoom() {
        if (zoomPointer >= 0) {
            NativeActivity.nativeEvent(106, 0, 0, 0, 0f, 0f);
            invalidate();
        }
        zoomPointer = -1; zoomY = 0;
    }

    /**
     * Keeps held controls that are still enabled. Disabled ones become placeholders so their
     * release does nothing, and a held attack gets its release event now.
     */
    void releasePanelControls() {
        stopZoom();
        for (Map.Entry<Integer, Control> entry : held.entrySet()) {
            Control control = entry.getValue();
            if (!disabled(control.action)) continue;
            if (control.action == -1) NativeActivity.event(0, 57, 0);
            entry.setValue(new Control(control.rect, -3, control.group));
        }
    }

    /**
     * The attack release event is sent whenever any pointer is held, not only for the attack
     * control.
     */
    void releaseControls() {
        stopZoom(); stopJoystick();
        if (held.isEmpty()) return;
        NativeActivity.event(0, 57, 0);
        held.clear();
    }

    /**
     * Ignores placeholders. Actions 12, 13 and 100 and above (except 603 and 605) send event (100,
     * 602) first. 300 and 301 become a ±120 event, and all other actions are forwarded as (100,
     * action).
     */
    void invoke(int action) {
        if (action == -3) return;
        if (action == 12 || action == 13
                || action >= 100 && action != 603 && action != 605)
            NativeActivity.event(100, 602, 0);
        if (action == 300 || action == 301)
            NativeActivity.event(8, action == 300 ? 120 : -120, 0);
        else NativeActivity.event(100, action, 0);
    }

    int dp(float value) { return Math.round(value * density); }

    /**
     * Caches each lookup so repeated draws do not call NativeText again.
     */
    String t(String key) {
        String r = labels.get(key);
        if (r == null) { r = NativeText.get(activity, key); labels.put(key, r); }
        return r;
    }

    Button panelButton(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label); button.setTextSize(12); button.setAllCaps(false); button.setPadding(0, 0, 0, 0);
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching state, so disabled comes before pressed and
        // the empty default comes last.
        states.addState(new int[]{-android.R.attr.state_enabled}, GeneratedArt.of(activity).drawable(14));
        states.addState(new int[]{android.R.attr.state_pressed}, GeneratedArt.of(activity).drawable(8));
        states.addState(new int[]{}, GeneratedArt.of(activity).drawable(6));
        button.setBackgroundTintList(null); button.setBackground(states); button.setTextColor(0xfff5e9cd);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Sized after show() to the requested dp size, but never more than the view less 24 dp;
     * dismissing it restores immersive mode.
     */
    Dialog panelDialog(LinearLayout layout, int width, int height) {
        Dialog dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        layout.setBackground(GeneratedArt.of(activity).drawable(0));
        layout.setPadding(dp(16), dp(16), dp(16), dp(16));
        ScrollView scroll = new ScrollView(activity); scroll.addView(layout); dialog.setContentView(scroll);
        dialog.show(); dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setLayout(Math.min(dp(width), getWidth() - dp(24)),
                                     Math.min(dp(height), getHeight() - dp(24)));
        dialog.setOnDismissListener(ignored -> activity.immersive());
        return dialog;
    }

    void quality() {
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        TextView header = new TextView(activity); header.setText(t("DISPLAY")); header.setTextSize(12);
        header.setTextColor(0xffffe3a1); content.addView(header);
        // A one-element holder lets the button lambdas dismiss a dialog that is created after
        // them.
        Dialog[] dialog = new Dialog[1];
        String[] labels = {t("AUTO"), t("QUALITY") + " · 900p",
                           t("BALANCED") + " · 720p", t("PERFORMANCE") + " · 576p"};
        int current = activity.getSharedPreferences("mobile", Context.MODE_PRIVATE).getInt("performance", 0);
        for (int i = 0; i < 4; ++i) {
            int value = i;
            content.addView(panelButton((i == current ? "✓ " : "") + labels[i], () -> {
                activity.getSharedPreferences("mobile", Context.MODE_PRIVATE).edit().putInt("performance", value).apply();
                dialog[0].dismiss();
            }), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(36)));
        }
        dialog[0] = panelDialog(content, 280, 192);
    }

    /**
     * Does nothing while already editing, while state[0] is zero, while state[106] or state[12] is
     * positive, or while the keyboard shows. It then releases input and snapshots every layout
     * value for a later cancel.
     */
    void beginEdit() {
        if (editing || state[0] == 0 || state[106] > 0 || state[12] > 0 || keyboardVisible)
            return;
        releaseControls(); NativeActivity.nativeEvent(113, 0, 0, 0, 0f, 0f);
        System.arraycopy(positions, 0, savedPositions, 0, positions.length);
        System.arraycopy(custom, 0, savedCustom, 0, custom.length);
        System.arraycopy(scales, 0, savedScales, 0, savedScales.length);
        System.arraycopy(hidden, 0, savedHidden, 0, hidden.length);
        savedOffsets.clear(); savedOffsets.putAll(offsets);
        savedControlSizes.clear(); savedControlSizes.putAll(controlSizes);
        selectedChild = Integer.MIN_VALUE; selectedShortcut = -1; editGroup = -1; editing = true;
        NativeActivity.event(100, 411, 0);
        invalidate();
    }

    /**
     * Editor command buttons are checked first, through hit. In child mode the topmost control of
     * editGroup is selected; otherwise shortcuts take priority over groups, with higher indexes
     * first. A touch on nothing starts no drag.
     */
    void pickEditTarget(float x, float y, int id) {
        Control button = hit(x, y);
        if (button != null && button.action >= 700) { editCommand(button.action - 700); return; }
        if (editingChildren) {
            for (int i = controls.size() - 1; i >= 0; --i) {
                Control c = controls.get(i);
                if (c.group == editGroup && c.contains(x, y)) {
                    selectedChild = c.action; dragDefault = c.original;
                    startEditDrag(c.rect, x, y, id); return;
                }
            }
        } else {
            for (int i = MAX_SHORTCUTS - 1; i >= 0; --i) {
                RectF r = shortcutRect(i);
                if (r.contains(x, y)) { selectedShortcut = i; startEditDrag(r, x, y, id); return; }
            }
            for (int i = GROUP_COUNT - 1; i >= 0; --i) {
                if (groups[i].contains(x, y)) {
                    selectedShortcut = -1; editGroup = i; startEditDrag(groups[i], x, y, id); return;
                }
            }
        }
    }

    /**
     * Records where inside the rectangle the touch landed so later moves keep that grip.
     */
    void startEditDrag(RectF rect, float x, float y, int id) {
        dragStart = new RectF(rect); editPointer = id; editDX = x - rect.left; editDY = y - rect.top;
        invalidate();
    }

    /**
     * A shortcut's position goes to native code as fractions of the free space. A child stores its
     * offset from the unmoved grid rectangle in group units; for example, grid left 300, new left
     * 330 and scale 1.5 store 20. Groups go through moveEditGroup.
     */
    void moveEditTarget(float nextLeft, float nextTop) {
        if (selectedShortcut >= 0) {
            float minX = safe.left / density, minY = safe.top / density,
                  maxX = (getWidth() - safe.left - safe.right) / density - dragStart.width(),
                  maxY = (getHeight() - safe.top - safe.bottom) / density - dragStart.height();
            float x = clampX(nextLeft, dragStart.width()), y = clampY(nextTop, dragStart.height());
            NativeActivity.nativeEvent(114, selectedShortcut, 0, 0,
                    (x - minX) / Math.max(1, maxX),
                    (y - minY) / Math.max(1, maxY));
        } else if (editingChildren) {
            float scale = groupScale(editGroup);
            float relativeX = (clampX(nextLeft, dragStart.width()) - dragDefault.left) / scale;
            float relativeY = (clampY(nextTop, dragStart.height()) - dragDefault.top) / scale;
            offsets.put(selectedChild, new PointF(relativeX, relativeY));
            invalidate();
        } else moveEditGroup(nextLeft, nextTop);
    }

    /**
     * Turns the new top-left into fractions clamped to 0..1 and marks the group custom; for
     * example, left 150 with 300 dp of free space stores 0.5.
     */
    void moveEditGroup(float nextLeft, float nextTop) {
        RectF r = groups[editGroup]; float minX = safe.left / density, minY = safe.top / density,
                maxX = getWidth() / density - minX - safe.right / density - r.width(),
                maxY = getHeight() / density - minY - safe.bottom / density - r.height();
        positions[editGroup * 2] = Math.max(0, Math.min(1, (nextLeft - minX) / Math.max(1, maxX)));
        positions[editGroup * 2 + 1] = Math.max(0, Math.min(1, (nextTop - minY) / Math.max(1, maxY)));
        custom[editGroup] = true; updateHUDDecorations(); invalidate();
    }

    /**
     * Indexes follow the commands array in drawEditor: 0 save, 1 cancel, 2 reset the selection, 3
     * and 4 step by 0.05, 5 toggle hidden, 6 toggle child editing, 7 start shortcut picking, 8
     * remove a shortcut, 9 reset everything.
     */
    void editCommand(int command) {
        if (command < 2) { finishEdit(command == 0); return; }
        if (command == 6) { editingChildren = !editingChildren; selectedChild = Integer.MIN_VALUE; invalidate(); return; }
        if (command == 7) { pickingShortcut = true; editingChildren = false; selectedShortcut = -1; NativeActivity.event(100, 410, 0); invalidate(); return; }
        if (command == 8) { NativeActivity.event(100, 415 + selectedShortcut, 0); selectedShortcut = -1; invalidate(); return; }
        if (command == 9) {
            Arrays.fill(positions, 0); Arrays.fill(custom, false); Arrays.fill(hidden, false);
            for (int i = 0; i < GROUP_COUNT; ++i) scales[i] = defaultGroupScale(i);
            offsets.clear(); controlSizes.clear(); NativeActivity.event(100, 439, 0);
            editingChildren = false; editGroup = -1; selectedChild = Integer.MIN_VALUE; selectedShortcut = -1;
        } else if (command == 2) {
            if (selectedShortcut >= 0) NativeActivity.event(100, 427 + selectedShortcut, 0);
            else if (editingChildren && selectedChild != Integer.MIN_VALUE) {
                offsets.remove(selectedChild); controlSizes.remove(selectedChild);
            }
            else if (editGroup >= 0) {
                custom[editGroup] = false; hidden[editGroup] = false; scales[editGroup] = defaultGroupScale(editGroup);
                // Resetting a group also drops the per-action offsets and sizes of the actions in
                // that group.
                for (int action : CUSTOM_ACTIONS) {
                    // Toolbar actions belong to group 3, every other custom action to group 2.
                    int group = 2;
                    for (int toolbarAction : TOOLBAR_ACTIONS)
                        if (action == toolbarAction) { group = 3; break; }
                    if (group == editGroup) { offsets.remove(action); controlSizes.remove(action); }
                }
            }
        } else if (command == 5) hidden[editGroup] = !hidden[editGroup];
        else if (command < 5) {
            float delta = command == 3 ? -0.05f : 0.05f;
            // Child sizes stay in 0.5..1.5; group scales use the same ranges as the constructor.
            if (editingChildren) controlSizes.put(selectedChild, Math.max(0.5f,
                    Math.min(1.5f, controlSize(selectedChild) + delta)));
            else scales[editGroup] = Math.max(0.5f, Math.min(editGroup < MAP_GROUP ? 1.25f : 1.5f, scales[editGroup] + delta));
        }
        updateHUDDecorations(); invalidate();
    }

    /**
     * Default offsets and sizes are removed rather than stored, so the constructor's filters never
     * see them.
     */
    void saveHUDLayout() {
        SharedPreferences.Editor editor = activity.getSharedPreferences("mobile", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < GROUP_COUNT; ++i)
            editor.putBoolean("position" + i, custom[i]).putFloat("x" + i, positions[i * 2])
                .putFloat("y" + i, positions[i * 2 + 1]).putFloat(scaleKey(i), scales[i])
                .putBoolean("hideHud" + i, hidden[i]);
        for (int action : CUSTOM_ACTIONS) {
            PointF off = offsets.get(action);
            if (off == null) editor.remove("controlX" + action).remove("controlY" + action);
            else editor.putFloat("controlX" + action, off.x).putFloat("controlY" + action, off.y);
            float size = controlSize(action);
            if (size == 1f) editor.remove("controlSize" + action);
            else editor.putFloat("controlSize" + action, size);
        }
        editor.apply();
    }

    /**
     * Ignored when not editing. Otherwise it reports save or cancel to native code, then persists
     * or restores the snapshot, and in both cases resends the decorations.
     */
    void finishEdit(boolean save) {
        if (!editing) return; editing = false; editingChildren = false; pickingShortcut = false; editPointer = -1;
        NativeActivity.event(100, save ? 412 : 413, 0);
        if (save) saveHUDLayout(); else {
            offsets.clear(); offsets.putAll(savedOffsets);
            controlSizes.clear(); controlSizes.putAll(savedControlSizes);
            System.arraycopy(savedPositions, 0, positions, 0, positions.length);
            System.arraycopy(savedCustom, 0, custom, 0, custom.length);
            System.arraycopy(savedScales, 0, scales, 0, savedScales.length);
            System.arraycopy(savedHidden, 0, hidden, 0, hidden.length);
        }
        updateHUDDecorations(); invalidate();
    }

    /**
     * rect is where the control was drawn and where it is hit; original is the grid rectangle
     * before any offset. The down fields track one gesture.
     */
    static class Control {
        RectF rect, original; int action, group; float downX, downY; long downTime; boolean dragged;
        Control(RectF rect, int action, int group) {
            this.rect = rect; this.action = action; this.group = group;
        }
        /**
         * The joystick and round groups use an ellipse test; for example, a corner point has dx =
         * dy = 1, and 2 > 1 misses.
         */
        boolean contains(float x, float y) {
            if (!rect.contains(x, y)) return false;
            if (action == -2 || roundButton(group, action)) {
                float dx = (x - rect.centerX()) * 2f / rect.width(), dy = (y - rect.centerY()) * 2f / rect.height();
                return dx * dx + dy * dy <= 1f;
            }
            return true;
        }
    }
}
