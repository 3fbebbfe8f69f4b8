/*
 * Loads bundled PNG artwork into a shared bitmap cache and draws UI surfaces from it: buttons as
 * three-part horizontal stretches, gauge slots as single images, and boards as a centre fill with
 * corner and edge pieces. of returns one lazily built instance created from the application
 * context. surface picks the drawing style from an integer kind, and the two Drawable factories
 * wrap image and surface so views can use them, changing the shared paint's alpha and filter only
 * for the length of each draw.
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class GeneratedArt {
    private static GeneratedArt shared;
    /**
     * Shared by every drawable from this instance; draws change its alpha and color filter and
     * restore them afterwards.
     */
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Keyed by file name without .png.
     */
    final Map<String, Bitmap> images = new HashMap<>();
    final float density;

    /**
     * Synchronized so concurrent first calls build one instance; keeping the application context
     * avoids holding an activity.
     */
    static synchronized GeneratedArt of(Context context) {
        if (shared == null) shared = new GeneratedArt(context.getApplicationContext());
        return shared;
    }

    GeneratedArt(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        try {
        	// Every PNG under m2classic_skin is decoded eagerly, and one undecodable file aborts
        	// loading.
        	for (String name : context.getAssets().list("m2classic_skin")) {
        		if (!name.endsWith(".png")) continue;
        		try (InputStream input = context.getAssets().open("m2classic_skin/" + name)) {
        			Bitmap bitmap = BitmapFactory.decodeStream(input);
        			if (bitmap == null) throw new IOException(name);
        			images.put(name.substring(0, name.length() - 4), bitmap);
        		}
        	}
        	// Iterates over a copy because the loop adds keys; the alias overwrites any plain file
        	// of the same name, so classic_x replaces x.
        	for (String name : new ArrayList<>(images.keySet())) {
        		if (name.startsWith("classic_")) {
        			images.put(name.substring("classic_".length()), images.get(name));
        		}
        	}
        	// Only these six names are checked up front; missing frame pieces fail later in image.
        	for (String name : new String[] {
        		"board_base", "large_button_01", "large_button_02", "large_button_03",
        		"gauge_slot_center", "gauge_blue"
        	}) {
        		if (!images.containsKey(name)) throw new IOException(name);
        	}
        } catch (IOException error) {
        	throw new IllegalStateException("Original UI artwork unavailable", error);
        }
    }

    void image(Canvas canvas, String name, RectF target) {
        Bitmap bitmap = images.get(name);
        if (bitmap == null)
        	throw new IllegalStateException("Missing original UI texture: " + name);
        // Empty or inverted targets draw nothing, but a missing name still throws.
        if (target.width() > 0 && target.height() > 0) canvas.drawBitmap(bitmap, null, target, paint);
    }

    /**
     * Kind 17 draws a gauge slot, 6 to 14 draw three-slice buttons, and any other value draws a
     * framed board, a thin one for 15 and 16.
     */
    void surface(Canvas canvas, int kind, RectF rect) {
        if (rect.width() <= 0 || rect.height() <= 0) return;
        if (kind == 17) {
            image(canvas, "gauge_slot_center", rect);
            return;
        }
        if (kind >= 6 && kind <= 14) {
        	// Kinds 8 and 11 use sprite 03; 7, 10 and 13 use 02; 6, 9, 12 and 14 use 01.
        	String spriteState = kind == 8 || kind == 11 ? "03"
        			: kind == 7 || kind == 10 || kind == 13 ? "02" : "01";
        	Bitmap sprite = images.get("large_button_" + spriteState);
        	// Each cap is a third of the sprite width clamped to 2..18 pixels, scaled to the
        	// target height and at most half its width: a 60x40 sprite in a rect 20 tall gives cap
        	// 18 and edge 9.
        	int cap = Math.min(18, Math.max(2, sprite.getWidth() / 3));
        	float edge = Math.min(rect.width() / 2f,
        			cap * rect.height() / sprite.getHeight());
        	int[] sx = { 0, cap, sprite.getWidth() - cap, sprite.getWidth() };
        	float[] dx = { rect.left, rect.left + edge, rect.right - edge, rect.right };
        	int alpha = paint.getAlpha();
        	// Kind 14 draws at about 39% of the current alpha, so 255 becomes 100.
        	if (kind == 14) paint.setAlpha(alpha * 100 / 255);
        	for (int i = 0; i < 3; i++) {
        		canvas.drawBitmap(sprite,
        				new Rect(sx[i], 0, sx[i + 1], sprite.getHeight()),
        				new RectF(dx[i], rect.top, dx[i + 1], rect.bottom), paint);
        	}
        	paint.setAlpha(alpha);
        	return;
        }
        boolean board = kind == 15 || kind == 16;
        // The border is 16 for thin boards and 32 otherwise, capped at half the shorter side: a
        // 100x20 rect gets 10.
        float b = Math.min(board ? 16 : 32, Math.min(rect.width(), rect.height()) / 2f);
        RectF fill = new RectF(rect.left + b, rect.top + b,
        		rect.right - b, rect.bottom - b);
        if (board) {
        	int color = paint.getColor();
        	// Black fill at about 51% of the current alpha behind the thin board frame.
        	paint.setColor(0x82 * paint.getAlpha() / 255 << 24);
        	canvas.drawRect(fill, paint);
        	paint.setColor(color);
        } else {
        	image(canvas, "board_base", fill);
        }
        String family = board ? "thinboard" : "board";
        String[] cornerNames = { "lefttop", "leftbottom", "righttop", "rightbottom" };
        for (int i = 0; i < 4; i++) {
        	// Indices below 2 are the left column and even indices the top row, matching the
        	// cornerNames order.
        	float x = i < 2 ? rect.left : rect.right - b;
        	float y = i % 2 == 0 ? rect.top : rect.bottom - b;
        	image(canvas, family + "_corner_" + cornerNames[i],
        			new RectF(x, y, x + b, y + b));
        }
        // Edge pieces stretch between the corners along each side.
        image(canvas, family + "_line_left",
        		new RectF(rect.left, rect.top + b, rect.left + b, rect.bottom - b));
        image(canvas, family + "_line_right",
        		new RectF(rect.right - b, rect.top + b, rect.right, rect.bottom - b));
        image(canvas, family + "_line_top",
        		new RectF(rect.left + b, rect.top, rect.right - b, rect.top + b));
        image(canvas, family + "_line_bottom",
        		new RectF(rect.left + b, rect.bottom - b, rect.right - b, rect.bottom));
    }

    Drawable spriteDrawable(String texture, int width, int height) {
    	return new Drawable() {
    		int alpha = 255;

    		@Override public void draw(Canvas canvas) {
    			Rect bounds = getBounds();
    			int oldAlpha = paint.getAlpha();
    			paint.setAlpha(alpha);
    			try {
    				image(canvas, texture, new RectF(bounds));
    			} finally {
    				paint.setAlpha(oldAlpha);
    			}
    		}

    		@Override public void setAlpha(int value) {
    			alpha = value;
    			invalidateSelf();
    		}

    		@Override public void setColorFilter(ColorFilter filter) {}
    		@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    		// Intrinsic size converts the given dp size to pixels.
    		@Override public int getIntrinsicWidth() { return Math.round(width * density); }
    		@Override public int getIntrinsicHeight() { return Math.round(height * density); }
    	};
    }

    Drawable drawable(final int kind) {
        return new Drawable() {
            int alpha = 255;
            ColorFilter filter;
            @Override public void draw(Canvas canvas) {
                int oldAlpha = paint.getAlpha();
                ColorFilter oldFilter = paint.getColorFilter();
                paint.setAlpha(alpha);
                paint.setColorFilter(filter);
                try {
                    canvas.save();
                    // Scaling the canvas by density and dividing the bounds by it lets surface
                    // work in dp, so border sizes such as 16 and 32 stay constant in dp.
                    canvas.scale(density, density);
                    Rect bounds = getBounds();
                    surface(canvas, kind, new RectF(
                    		bounds.left / density, bounds.top / density,
                    		bounds.right / density, bounds.bottom / density));
                    canvas.restore();
                } finally {
                    paint.setAlpha(oldAlpha);
                    paint.setColorFilter(oldFilter);
                }
            }
            @Override public void setAlpha(int a) { alpha = a; invalidateSelf(); }
            @Override public void setColorFilter(ColorFilter cf) { filter = cf; invalidateSelf(); }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }
}
