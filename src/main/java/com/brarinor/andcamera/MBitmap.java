/*
 * Holds an ARGB bitmap as a drawable object and round-trips it through text. state writes
 * position, size and layer followed by every pixel as eight hex digits, row by row, and parseState
 * reads the pixels back in that same order.
 */
package com.brarinor.andcamera;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class MBitmap extends Obj {
    Bitmap bmp;
    MBitmap(FilterView fview, float x, float y, int x2, int y2, short layer) {
        super(fview, MBitmap.type);
        set(x, y, x2, y2);
        z = layer;

        bmp = Bitmap.createBitmap(x2, y2, Bitmap.Config.ARGB_8888);
    }
    String state() {
        String s = "";
        int x2 = bmp.getWidth();
        int y2 = bmp.getHeight();
        // Fields 1 to 5 are x, y, width, height and layer, matching the indexes read by
        // parseState.
        s = String.format("MBMP\t%f\t%f\t%d\t%d\t%d\t", x0, y0, x2, y2, z);
        for(int y = 0;y < y2;y++) {
            for(int x = 0;x < x2;x++) {
                int c = bmp.getPixel(x, y);
                // Each pixel adds eight characters, so a 10 by 10 bitmap adds 800.
                s += String.format("%08x", c);
            }
        }
        return s;
    }
    static float tofloat(String s) {
        return LoadState.tofloat(s);
    }
    static short toshort(String s) {
        return LoadState.toshort(s);
    }
    static int toint(String s) {
        return LoadState.toint(s);
    }
    /**
     * subs[6] must hold width times height times 8 hex characters. The constructor allocates a
     * bitmap of that size before the pixels are filled.
     */
    static MBitmap parseState(ArrayList<Obj> objs, int idx, FilterView fview, String[] subs) {
        float x = tofloat(subs[1]);
        float y = tofloat(subs[2]);
        int x2 = toint(subs[3]);
        int y2 = toint(subs[4]);
        short z = toshort(subs[5]);
        MBitmap mbmp = new MBitmap(fview, x, y, x2, y2, z);
        String s = subs[6];
        int off = 0;
        for(int py = 0;py < y2;py++) {
            for(int px = 0;px < x2;px++) {
                String hex = s.substring(off, off+8);
                off += 8;
                // The value is parsed as a long so that opaque colors such as "ff......" fit
                // before the cast to int.
                int c = (int)Long.parseLong(hex, 16);
                mbmp.bmp.setPixel(px, py, c);
            }
        }
        return mbmp;
    }
    final static byte type = TypeMBitmap;
    final static String MBMP = "MBMP";
}
