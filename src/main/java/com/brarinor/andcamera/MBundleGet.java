/*
 * Parses text made of key, tab, value lines into a map and serves typed values from it, reading
 * the format that MBundlePut writes.
 */
package com.brarinor.andcamera;

import java.util.HashMap;
import java.util.Map;

public class MBundleGet {
    MBundleGet(String in) {
        map = new HashMap<String, String>();
        String[] lines = in.split("\n");
        for(String line : lines) {
            if(line.length() == 0)
                continue;
            // Only the first tab separates key from value, so values may themselves contain tabs,
            // as object states do.
            int idx = line.indexOf('\t');
            if(idx < 0)
                map.put(line, "");
            else
                map.put(line.substring(0, idx), line.substring(idx+1));
        }
    }
    String getString(String key) {
        return map.get(key);
    }
    /**
     * Missing or empty values give 0, but malformed text throws, unlike the LoadState converters.
     */
    int getInt(String key) {
        String s = getString(key);
        if(s == null || s.length() == 0)
            return 0;
        return Integer.parseInt(s);
    }
    short getShort(String key) {
        String s = getString(key);
        if(s == null || s.length() == 0)
            return 0;
        return Short.parseShort(s);
    }
    /**
     * Only "t" reads as true, matching putBoolean.
     */
    boolean getBoolean(String key) {
        String s = getString(key);
        if(s == null || s.length() == 0)
            return false;
        return s.equals("t");
    }
    float getFloat(String key) {
        String s = getString(key);
        if(s == null || s.length() == 0)
            return 0;
        return Float.parseFloat(s);
    }
    Map<String, String> map;
}
