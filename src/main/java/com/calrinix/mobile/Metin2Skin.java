/*
 * Loads a fixed set of PNG textures from the app's assets once per process and draws them onto a
 * Canvas as nine-slice panels, three-slice buttons, title bars and clipped gauges. Views get the
 * look through decorate, which wraps one of those routines in a Drawable that scales from pixels
 * to density-independent units and reads the view's pressed, enabled and level state. All drawing
 * routines share one Paint and two scratch rectangles, so draws must not overlap across threads.
 */
package com.calrinix.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Original Metin2 UI PNG textures drawn as scaled board, button, input, gauge and title drawables. */
final class Metin2Skin {
    /**
     * Lazily created by of; holding only the application context keeps an Activity from being
     * retained for the life of the process.
     */
    private static Metin2Skin instance;
    /**
     * Keyed by asset file name without the ".png" suffix, for example "board_base" for
     * "board_base.png".
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    /**
     * Shared by every draw call; alpha and colour changed in one routine are set back before it
     * returns so later bitmaps draw opaque.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect source = new Rect();
    private final RectF destination = new RectF();

    static synchronized Metin2Skin of(Context context) {
        if (instance == null) instance = new Metin2Skin(context.getApplicationContext());
        return instance;
    }

    /**
     * Any failure here, whether an IO error, an undecodable PNG or a missing key, surfaces as one
     * IllegalStateException, so a broken asset folder fails on first use rather than mid-draw.
     */
    private Metin2Skin(Context context) {
        try {
            for (String name : context.getAssets().list("m2classic_skin")) {
                if (!name.endsWith(".png")) continue;
                try (InputStream input = context.getAssets().open("m2classic_skin/" + name)) {
                    Bitmap image = BitmapFactory.decodeStream(input);
                    if (image == null) throw new IllegalStateException("Invalid original UI texture: " + name);
                    images.put(name.substring(0, name.length() - 4), image);
                }
            }
            // The check covers 38 keys: 4 singles, 2 frames times 8 parts, 4 buttons times 3
            // states, and 2 bars times 3 parts.
            List<String> required = new ArrayList<>(Arrays.asList(
                    "board_base", "gauge_blue", "gauge_red", "gauge_purple"));
            for (String frame : new String[]{"board", "thinboard"})
                for (String part : new String[]{"corner_lefttop", "corner_leftbottom", "corner_righttop",
                        "corner_rightbottom", "line_left", "line_right", "line_top", "line_bottom"})
                    required.add(frame + "_" + part);
            for (String button : new String[]{"large_button", "small_button", "xsmall_button", "close_button"})
                for (String state : new String[]{"01", "02", "03"}) required.add(button + "_" + state);
            for (String bar : new String[]{"titlebar", "gauge_slot"})
                for (String part : new String[]{"left", "center", "right"}) required.add(bar + "_" + part);
            required.removeAll(images.keySet());
            if (!required.isEmpty()) {
                throw new IllegalStateException("Missing original UI textures: " + required);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Metin2 UI assets unavailable", e);
        }
    }

    /**
     * Draws one texture stretched over the box, or when tile is set, repeated at its natural pixel
     * size from the top-left. A lookup of an unknown key throws even when the box is empty.
     */
    private void image(Canvas canvas, String key, float left, float top, float width, float height, boolean tile) {
        Bitmap image = images.get(key);
        if (image == null) throw new IllegalStateException("Missing original UI texture: " + key);
        if (width <= 0 || height <= 0) return;
        if (!tile) {
            destination.set(left, top, left + width, top + height);
            canvas.drawBitmap(image, null, destination, paint);
            return;
        }
        // Edge tiles are cropped rather than squeezed: with width 100 and a 32-pixel texture,
        // tiles start at 0, 32, 64 and 96, and the last copies only the first 4 source columns.
        for (float y = 0; y < height; y += image.getHeight()) {
            for (float x = 0; x < width; x += image.getWidth()) {
                float tileWidth = Math.min(image.getWidth(), width - x);
                float tileHeight = Math.min(image.getHeight(), height - y);
                source.set(0, 0, (int) Math.ceil(tileWidth), (int) Math.ceil(tileHeight));
                destination.set(left + x, top + y, left + x + tileWidth, top + y + tileHeight);
                canvas.drawBitmap(image, source, destination, paint);
            }
        }
    }

    void board(Canvas canvas, RectF bounds) { frame(canvas, bounds, false); }

    void input(Canvas canvas, RectF bounds) { frame(canvas, bounds, true); }

    /**
     * Nine-slice panel whose corner size c is 32 for boards and 16 for inputs; the interior is
     * inset by c on every side so corners and edges surround it.
     */
    private void frame(Canvas canvas, RectF bounds, boolean dark) {
        float c = dark ? 16 : 32;
        float left = bounds.left, top = bounds.top, width = bounds.width(), height = bounds.height();
        if (dark) {
            // Setting the colour also sets the Paint's alpha, so it is reset to opaque white
            // before any bitmap is drawn with this Paint.
            paint.setColor(0x82000000);
            canvas.drawRect(left + c, top + c, left + width - c, top + height - c, paint);
            paint.setColor(0xffffffff);
        } else {
            image(canvas, "board_base", left + c, top + c, width - c * 2, height - c * 2, true);
        }
        String prefix = dark ? "thinboard" : "board";
        String[] corners = {"lefttop", "leftbottom", "righttop", "rightbottom"};
        // Index bits choose the corner: i of 2 or more moves it to the right edge, odd i to the
        // bottom, matching the order of the names above.
        for (int i = 0; i < 4; i++) {
            image(canvas, prefix + "_corner_" + corners[i], left + (i >= 2 ? width - c : 0),
                    top + (i % 2 == 1 ? height - c : 0), c, c, false);
        }
        image(canvas, prefix + "_line_left", left, top + c, c, height - c * 2, true);
        image(canvas, prefix + "_line_right", left + width - c, top + c, c, height - c * 2, true);
        image(canvas, prefix + "_line_top", left + c, top, width - c * 2, c, true);
        image(canvas, prefix + "_line_bottom", left + c, top + height - c, width - c * 2, c, true);
    }

    void button(Canvas canvas, RectF bounds, boolean pressed) { button(canvas, bounds, pressed, true); }

    /**
     * Picks the texture by width: under 65 uses xsmall, under 90 small, otherwise large; only
     * states 01 and 03 are ever used.
     */
    void button(Canvas canvas, RectF bounds, boolean pressed, boolean enabled) {
        String type = bounds.width() < 65 ? "xsmall" : (bounds.width() < 90 ? "small" : "large");
        Bitmap image = images.get(type + "_button_" + (pressed ? "03" : "01"));
        paint.setAlpha(enabled ? 255 : 100);
        // Source caps are a third of the texture width, held between 2 and 18 pixels.
        int slice = Math.min(18, Math.max(2, image.getWidth() / 3));
        // Caps scale with the height ratio but never exceed half the width. A slice of 18 on a
        // 30-pixel-high texture drawn 40 high gives a cap of 24.
        float cap = Math.min(bounds.width() / 2f, slice * bounds.height() / image.getHeight());
        int[] split = {0, slice, image.getWidth() - slice, image.getWidth()};
        float[] cut = {bounds.left, bounds.left + cap, bounds.right - cap, bounds.right};
        for (int i = 0; i < 3; i++) {
            source.set(split[i], 0, split[i + 1], image.getHeight());
            destination.set(cut[i], bounds.top, cut[i + 1], bounds.bottom);
            canvas.drawBitmap(image, source, destination, paint);
        }
        paint.setAlpha(255);
    }

    void close(Canvas canvas, RectF bounds, boolean pressed) {
        image(canvas, "close_button_" + (pressed ? "03" : "01"), bounds.left, bounds.top, bounds.width(),
                bounds.height(), false);
    }

    /**
     * Caps are fixed 32 by 32 and the centre tiles the remaining width; the height is 32 whatever
     * the bounds say.
     */
    void title(Canvas canvas, RectF bounds) {
        image(canvas, "titlebar_left", bounds.left, bounds.top, 32, 32, false);
        image(canvas, "titlebar_center", bounds.left + 32, bounds.top, bounds.width() - 64, 32, true);
        image(canvas, "titlebar_right", bounds.right - 32, bounds.top, 32, 32, false);
    }

    void gauge(Canvas canvas, RectF bounds, float fraction) { gauge(canvas, bounds, fraction, "blue"); }

    /**
     * The slot uses 16-wide caps, while the fill is inset 12 on each side and clipped to the
     * clamped fraction. Width 124 at fraction 0.5 clips the fill to left + 12 through left + 62.
     */
    void gauge(Canvas canvas, RectF bounds, float fraction, String color) {
        image(canvas, "gauge_slot_left", bounds.left, bounds.top, 16, bounds.height(), false);
        image(canvas, "gauge_slot_center", bounds.left + 16, bounds.top, bounds.width() - 32,
                bounds.height(), true);
        image(canvas, "gauge_slot_right", bounds.right - 16, bounds.top, 16, bounds.height(), false);
        canvas.save();
        canvas.clipRect(bounds.left + 12, bounds.top, bounds.left + 12
                + (bounds.width() - 24) * Math.max(0f, Math.min(1f, fraction)), bounds.bottom);
        image(canvas, "gauge_" + color, bounds.left + 12, bounds.top, bounds.width() - 24, bounds.height(),
                true);
        canvas.restore();
    }

    /**
     * Type selects the routine: 0 board, 1 button, 2 input, 3 gauge, anything else title.
     */
    Drawable drawable(int type, float density) {
        return new Drawable() {
            @Override public void draw(Canvas canvas) {
                canvas.save();
                // Moves the origin to the bounds and scales by density, so every fixed size in the
                // drawing routines is in density-independent units.
                canvas.translate(getBounds().left, getBounds().top);
                canvas.scale(density, density);
                RectF local = new RectF(0, 0, getBounds().width() / density, getBounds().height() / density);
                // Enabled stays false unless the state set lists state_enabled, so a button
                // drawable with no state draws faded.
                boolean pressed = false, enabled = false;
                for (int state : getState()) {
                    pressed |= state == android.R.attr.state_pressed;
                    enabled |= state == android.R.attr.state_enabled;
                }
                if (type == 0) board(canvas, local);
                else if (type == 1) button(canvas, local, pressed, enabled);
                else if (type == 2) input(canvas, local);
                else if (type == 3) gauge(canvas, new RectF(local.left, local.centerY() - 3.5f,
                        local.right, local.centerY() + 3.5f), getLevel() / 10000f);
                else title(canvas, local);
                canvas.restore();
            }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(ColorFilter filter) { }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            // Only buttons react to state; for other types the framework has no reason to deliver
            // state changes.
            @Override public boolean isStateful() { return type == 1; }
            @Override protected boolean onStateChange(int[] state) { invalidateSelf(); return true; }
            @Override protected boolean onLevelChange(int level) { invalidateSelf(); return true; }
        };
    }

    /**
     * Replaces the view's background with a skin drawable and clears any background tint, which
     * would otherwise recolour the textures. Text views get white text with a one-pixel black drop
     * shadow, and buttons keep their text's original case.
     */
    static void decorate(View view, int type) {
        float density = view.getResources().getDisplayMetrics().density;
        view.setBackgroundTintList(null);
        view.setBackground(of(view.getContext()).drawable(type, density));
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(0xffffffff);
            if (view instanceof Button) text.setAllCaps(false);
            text.setShadowLayer(1, 0, 1, 0xff000000);
        }
    }
}
