package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A colour palette built in code. top holds a scrolling row of swatches (transparent when
 * allowed, then the recent colours, then the standard ones) and a button that opens
 * RGBColorActivity for a custom colour. The owning activity gets that colour back in
 * onActivityResult under requestCode and hands it to insertColor.
 */
public class ColorSel {
    public interface OnClickListener {
        void onClick(int color);
    }

    static final String PREFS_NAME = "ColorSel";
    // key of the recent colours when the caller gives none
    static final String DEF_NAME = "colors";
    static final int MAX_RECENT = 12;
    static final int TRANSPARENT = 0x00000000;
    static final int[] STD_COLORS = {
        0xFF000000, 0xFF404040, 0xFF808080, 0xFFC0C0C0, 0xFFFFFFFF,
        0xFFFF0000, 0xFFFF8000, 0xFFFFFF00, 0xFF80FF00, 0xFF00FF00,
        0xFF00FFFF, 0xFF0080FF, 0xFF0000FF, 0xFF8000FF, 0xFFFF00FF,
        0xFFFF80C0, 0xFF804000, 0xFF800000, 0xFF008000, 0xFF000080,
    };

    View top;
    Activity act;
    int requestCode;
    boolean trans;
    String name;
    int current_color = 0xFF000000;
    OnClickListener ocl;
    // true: top is shown by setOnClickListener and hidden again after a pick
    boolean popup;
    ArrayList<Integer> recent = new ArrayList<Integer>();
    HorizontalScrollView hsv;
    LinearLayout row;
    ArrayList<Swatch> swatches = new ArrayList<Swatch>();

    ColorSel(Activity act, int requestCode, boolean trans) {
        this(act, requestCode, trans, DEF_NAME);
    }

    ColorSel(Activity act, int requestCode, boolean trans, String name) {
        this.act = act;
        this.requestCode = requestCode;
        this.trans = trans;
        this.name = name == null ? DEF_NAME : name;
        load();

        LinearLayout ll = new LinearLayout(act);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);

        hsv = new HorizontalScrollView(act);
        row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        hsv.addView(row);
        ll.addView(hsv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        Button custom = new Button(act);
        custom.setText("RGB");
        custom.setOnClickListener((v) -> {
            Intent intent = new Intent(act, RGBColorActivity.class);
            intent.putExtra(RGBColorActivity.COLOR, current_color);
            act.startActivityForResult(intent, requestCode);
        });
        ll.addView(custom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        top = ll;
        build();
    }

    /**
     * The recent colours are stored as hex ARGB values separated by spaces, most recent first.
     */
    void load() {
        SharedPreferences prefs = act.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String s = prefs.getString(name, "");
        recent.clear();
        for (String t : s.split(" ")) {
            if (t.length() == 0) continue;
            try {
                int c = (int) Long.parseLong(t, 16);
                if (!recent.contains(c)) recent.add(c);
            } catch (NumberFormatException e) {
            }
        }
    }

    void save() {
        StringBuilder sb = new StringBuilder();
        for (int c : recent) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Integer.toHexString(c));
        }
        SharedPreferences.Editor e = act.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        e.putString(name, sb.toString());
        e.apply();
    }

    /**
     * Rebuilds the swatch row from trans, recent and STD_COLORS, and marks the current colour.
     */
    void build() {
        row.removeAllViews();
        swatches.clear();
        if (trans) add_swatch(TRANSPARENT);
        for (int c : recent) add_swatch(c);
        for (int c : STD_COLORS) add_swatch(c);
        mark();
    }

    void add_swatch(int color) {
        Swatch sw = new Swatch(act, color);
        int sz = Util.dp2px(act, 32);
        int m = Util.dp2px(act, 2);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz);
        lp.setMargins(m, m, m, m);
        sw.setOnClickListener((v) -> pick(color));
        row.addView(sw, lp);
        swatches.add(sw);
    }

    boolean in_palette(int color) {
        if (trans && color == TRANSPARENT) return true;
        if (recent.contains(color)) return true;
        for (int c : STD_COLORS)
            if (c == color) return true;
        return false;
    }

    /**
     * Highlights the swatches of current_color and scrolls the first of them into view.
     */
    void mark() {
        Swatch first = null;
        for (Swatch sw : swatches) {
            sw.set_selected(sw.color == current_color);
            if (first == null && sw.color == current_color) first = sw;
        }
        if (first != null) {
            final Swatch f = first;
            // After a layout pass the swatch has its position.
            hsv.post(() -> hsv.scrollTo(Math.max(0, f.getLeft() - f.getWidth()), 0));
        }
    }

    void pick(int color) {
        current_color = color;
        mark();
        if (popup) top.setVisibility(View.GONE);
        if (ocl != null) ocl.onClick(color);
    }

    /**
     * Selects color without calling the listener. A colour not in the palette is shown as a
     * recent one; it is saved only with the next insertColor.
     */
    void set_current(int color) {
        current_color = color;
        if (!in_palette(color)) {
            recent.add(0, color);
            build();
        } else
            mark();
    }

    int get_selected_color() {
        return current_color;
    }

    /**
     * A custom colour from RGBColorActivity: it goes first in the recent list, which is saved
     * under name, becomes the selection, and the listener is called.
     */
    void insertColor(int color) {
        recent.remove(Integer.valueOf(color));
        recent.add(0, color);
        while (recent.size() > MAX_RECENT)
            recent.remove(recent.size() - 1);
        save();
        build();
        pick(color);
    }

    void set_trans(boolean show) {
        if (trans == show) return;
        trans = show;
        build();
    }

    /**
     * With popup true the palette is shown now and hidden again after the next pick.
     */
    void setOnClickListener(OnClickListener l, boolean popup) {
        ocl = l;
        this.popup = popup;
        if (popup) top.setVisibility(View.VISIBLE);
    }

    /**
     * One colour square. Colours that are not opaque are drawn over a grey checkerboard; the
     * selected square gets a black and white frame.
     */
    static class Swatch extends View {
        int color;
        boolean selected;
        Paint paint = new Paint();

        Swatch(Context context, int color) {
            super(context);
            this.color = color;
        }

        void set_selected(boolean b) {
            if (selected == b) return;
            selected = b;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            paint.setStyle(Paint.Style.FILL);
            if (Color.alpha(color) < 255) {
                int cs = Math.max(1, w / 4);
                for (int y = 0; y < h; y += cs)
                    for (int x = 0; x < w; x += cs) {
                        paint.setColor(((x / cs + y / cs) & 1) == 0 ? 0xFFFFFFFF : 0xFFC0C0C0);
                        canvas.drawRect(x, y, Math.min(w, x + cs), Math.min(h, y + cs), paint);
                    }
            }
            paint.setColor(color);
            canvas.drawRect(0, 0, w, h, paint);

            paint.setStyle(Paint.Style.STROKE);
            if (selected) {
                float sw = Math.max(2, w / 8);
                paint.setStrokeWidth(sw);
                paint.setColor(0xFF000000);
                canvas.drawRect(sw / 2, sw / 2, w - sw / 2, h - sw / 2, paint);
                paint.setColor(0xFFFFFFFF);
                canvas.drawRect(sw * 3 / 2, sw * 3 / 2, w - sw * 3 / 2, h - sw * 3 / 2, paint);
            } else {
                paint.setStrokeWidth(1);
                paint.setColor(0xFF808080);
                canvas.drawRect(0.5f, 0.5f, w - 0.5f, h - 0.5f, paint);
            }
        }
    }
}
