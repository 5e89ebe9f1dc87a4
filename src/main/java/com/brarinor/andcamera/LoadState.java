/*
 * Rebuilds drawable objects from a saved bundle. loadState walks the entries keyed "o" plus an
 * index, splits each entry on tabs and dispatches on the first field to a type-specific parser.
 * Each branch passes that index along with objs, and any gradient stored under Gradient.PREFIX
 * plus the same index is attached afterwards. A second pass runs only after every entry is loaded
 * and links polygon selections through their shadow_idx. The small converters return 0, or a
 * default, for text they cannot parse instead of throwing.
 */
package com.brarinor.andcamera;

import java.util.ArrayList;

public class LoadState {
    /**
     * Any failure, including null or text such as "12a", is caught and yields 0.
     */
    static int toint(String str) {
        int i = 0;
        try {
            i = Integer.parseInt(str);
        } catch(Exception e) {
            return 0;
        }
        return i;
    }
    /**
     * A null string throws inside parseFloat and is caught like malformed text, giving 0.
     */
    static float tofloat(String str) {
        float f = 0;
        try {
            f = Float.parseFloat(str);
        } catch(Exception e) {
            return 0;
        }
        return f;
    }
    /**
     * With hex, str holds the raw bits of a float in hexadecimal, so "bf800000" decodes to -1.0f.
     * The value is then rescaled from the design shrink to the view's current shrink: with
     * designShrink 4 and shrink 2 the ratio is 2.0, so 10 becomes 20.
     */
    static float todim(JpgEditActivity a, String str, boolean hex) {
        TouchImageView tiv = a.tiv;
        float f;
        if(hex) {
            f = 0;
            try {
                // The text is parsed as a long so that patterns with the top bit set fit before
                // being cut to 32 bits.
                long l = Long.parseLong(str, 16);
                f = Float.intBitsToFloat((int)l);
            } catch(Exception e) {
            }
        } else {
            f = tofloat(str);
        }
        // A designShrink of zero means there is no reference scale, so the value is used as
        // stored.
        if(a.designShrink == 0)
            return f;
        if(a.designShrink == tiv.shrink)
            return f;
        float ratio = (float)a.designShrink/tiv.shrink;
        return f * ratio;
    }
    /**
     * Out-of-range text such as "40000" throws in parseShort and therefore yields 0.
     */
    static short toshort(String str) {
        short s = 0;
        try {
            s = Short.parseShort(str);
        } catch(Exception e) {
            return 0;
        }
        return s;
    }
    /**
     * Values outside -128..127, such as "200", yield 0 rather than being wrapped.
     */
    static byte tobyte(String str) {
        byte s = 0;
        try {
            s = Byte.parseByte(str);
        } catch(Exception e) {
            return 0;
        }
        return s;
    }
    /**
     * Only the exact string "t" is true; "true" or "T" are false.
     */
    static boolean toboolean(String str) {
        return str.equals("t");
    }
    static String get_blurOut(MBundleGet extra) {
        return extra.getString("blurOut");
    }
    /**
     * True only when the key exists and its value is non-empty.
     */
    static boolean has_blurOut(MBundleGet extra) {
        String s = get_blurOut(extra);
        return s != null && s.length() > 0;
    }
    /**
     * The long parse followed by an int cast keeps the low 32 bits, so "ff000000" becomes a
     * negative ARGB int; malformed text gives 0.
     */
    static int hexToInt(final String in) {
        try {
            long l = Long.parseLong(in, 16);
            return (int)l;
        } catch(Exception e) {
        }
        return 0;
    }
    /**
     * An "x" prefix marks hex ARGB, so "xff0000ff" gives -16776961; anything else is read as
     * decimal.
     */
    static int parseColor(final String str) {
        if(str.startsWith("x"))
            return hexToInt(str.substring(1));
        return toint(str);
    }
    /**
     * Reads the keys "o"+fromIdx up to "o"+(numberOf-1). The bundle's own "hex" flag selects how
     * dimensions are decoded, while bundle_hex decides whether objects regenerate after a gradient
     * is attached.
     */
    static void loadState(MBundleGet extra, int fromIdx, int numberOf, ArrayList<Obj> objs, FilterView fview, boolean bundle_hex) {
        JpgEditActivity a = fview.act;
        boolean hex = extra.getBoolean("hex");
        for(int idx = fromIdx;idx < numberOf;idx++) {
            String line = extra.getString("o"+idx);
            // A missing or empty entry is skipped, which leaves a gap at that index.
            if(line == null || line.length() == 0)
                continue;
            String strs[] = line.split("\t");
            String type = strs[0];
            if(type.equals("t")) { // text
                Text.parseState(objs, idx, fview, strs, hex);
            } else if(type.equals("r") || type.equals("r2") || type.equals("r3")  || type.equals("poly") || type.equals("poly2") || type.equals("poly3")) { // rect or poly
                String g = extra.getString(Gradient.PREFIX+idx);
                // The fifth argument is true only when this index has no gradient and bundle_hex
                // is set; when a gradient exists, gen runs below once grad is assigned.
                MRect r = MRect.parseState(objs, idx, fview, strs, g == null && bundle_hex, hex);
                if(g != null) {
                    r.grad = Gradient.fromState(a, g);
                    if(bundle_hex)
                        r.gen("LoadState");
                }
            } else if(type.equals("o")) { // oval
                Oval o = Oval.parseState(objs, idx, fview, strs, hex);
                String g = extra.getString(Gradient.PREFIX+idx);
                if(g != null) {
                    o.grad = Gradient.fromState(a, g);
                    if(bundle_hex)
                        o.gen("LoadState");
                }
            } else if(type.equals("l")) { // line
                byte orient = 0;
                // The orientation is an optional tenth field, and older nine-field lines default
                // to 0.
                if(strs.length > 9)
                    orient = tobyte(strs[9]);
                // Fields 1 to 4 are dimensions rescaled by todim, field 5 is a color, fields 6 and
                // 7 are bytes and field 8 is a short.
                Line.add(fview, objs, idx, todim(a,strs[1], hex), todim(a,strs[2], hex), todim(a,strs[3], hex), todim(a,strs[4], hex), parseColor(strs[5]),
                        tobyte(strs[6]), tobyte(strs[7]), toshort(strs[8]), orient);
            } else if(type.equals("b")) { // blur
                ColorAdj adj = null;
                // A colour adjustment is parsed only when at least nine fields are present.
                if(strs.length > 8)
                    adj = ColorAdj.parse(strs, 8);
                // An average blur always gets an adjustment, and a default one is used when none
                // was stored.
                if(toint(strs[1]) == Blur.TypeAverage) {
                    if(adj == null)
                        adj = new ColorAdj();
                }
                int hardness = 10;
                // Hardness in field 11 and the aspect ratio in field 12 are optional, defaulting
                // to 10 and 1.0.
                if(strs.length > 11)
                    hardness = tobyte(strs[11]);
                float aratio = 1.0f;
                if(strs.length > 12)
                    aratio = tofloat(strs[12]);
                fview.addBlur(objs, idx, toint(strs[1]), todim(a, strs[2], hex), todim(a, strs[3], hex), todim(a, strs[4],hex), todim(a, strs[5],hex),
                        toshort(strs[6]), tofloat(strs[7]), (byte)hardness, aratio, adj, false);
            } else if(type.equals("bps") || type.equals("bps1")|| type.equals("bps2")) { // blur polygon
                PolySel ops = new PolySel(fview);
                // Points start at field 7 for "bps". "bps1" inserts a hardness at 7, so points
                // start at 8, and "bps2" also inserts an aspect ratio at 8, so points start at 9.
                int doffset = 7;
                int hardness = 10;
                if(type.equals("bps1") || type.equals("bps2")) {
                    hardness = tobyte(strs[7]);
                    doffset += 1;
                }
                float aratio = 1.0f;
                if(type.equals("bps2")) {
                    aratio = tofloat(strs[8]);
                    doffset += 1;
                }
                PolySel.add_Poly_str(fview, ops, strs, doffset, hex);
                fview.selected_obj = ops;
                ColorAdj adj = ColorAdj.parse(strs, 4);
                int blurtype = toint(strs[1]);
                if(blurtype == Blur.TypeAverage) {
                    if(adj == null)
                        adj = new ColorAdj();
                }
                fview.addBlurPolySel(objs, idx, blurtype, toshort(strs[2]), tofloat(strs[3]),
                        (byte)hardness, aratio, adj, false);
            } else if(type.equals("i") || type.equals("ips") || type.equals("itxt") || type.equals("iov") || type.equals("ire") || type.equals("igr")) { // image obj stamp
                String g = extra.getString(Gradient.PREFIX+idx);
                ImageStamp is = ImageStamp.parseState(objs, idx, fview, strs, hex);
                // The gradient reaches the stamp's inner body only when parsing returned a stamp
                // with a body and a gradient entry exists. The body is regenerated whatever
                // bundle_hex is.
                if(is != null && g != null && is.obj != null) {
                    Gradient g2 = Gradient.fromState(a, g);
                    if(is.itype == ImageStamp.Tgroup) {
                        Group groupbody = (Group)is.obj;
                        groupbody.grad = g2;
                        groupbody.gen("LoadState b");
                    } else if(is.itype == ImageStamp.Toval) {
                        Oval ovalbody = (Oval)is.obj;
                        ovalbody.grad = g2;
                        ovalbody.gen("LoadState c");
                    } else if(is.itype == ImageStamp.Trect) {
                        MRect rectbody = (MRect)is.obj;
                        rectbody.grad = g2;
                        rectbody.gen("LoadState d");
                    }
                }
            } else if(type.equals("polysel")) { // PolySel
                PolySel ps = new PolySel(fview);
                // The points start right after the type tag, and oset places the selection at this
                // entry's index.
                PolySel.add_Poly_str(fview, ps, strs, 1, hex);
                oset(objs, idx, ps);
            } else if(type.equals("fh") || type.equals(FreeHand.prefix) || type.equals(FreeHand.FH2)) { // Free Hand
                // There are three layouts. With "fh" the points start at field 5. FH2 adds shadow
                // radius, color and offset in fields 5 to 7, so points start at 8. FreeHand.prefix
                // also adds an alpha bitmap name at 8, so points start at 9.
                int subcount = 5;
                String alphaBmp = null;
                short shadowradius = 0;
                int shadowcolor = 0;
                byte shadox = 0;
                if(type.equals(FreeHand.FH2) || type.equals(FreeHand.prefix)) {
                    shadowradius = toshort(strs[5]);
                    shadowcolor = parseColor(strs[6]);
                    shadox = tobyte(strs[7]);
                    subcount = 8;
                    if(type.equals(FreeHand.prefix)) {
                        alphaBmp = strs[8];
                        subcount = 9;
                    }
                }
                FreeHand fh = new FreeHand(fview, parseColor(strs[1]), tobyte(strs[2]), tobyte(strs[3]), shadowradius, shadowcolor, shadox, alphaBmp);
                fh.z = toshort(strs[4]);
                PolySel.add_Poly_str(fview, fh, strs, subcount, hex);
                // A stroke with fewer than two points is not stored, though gen still runs on it.
                if(fh.pts.size() > 1)
                    oset(objs, idx, fh);
                fh.gen("LoadState fh");
            } else if(type.equals("m")) { // Mesh
                Mesh m = fview.addMesh(objs, idx, todim(a, strs[1], hex), todim(a, strs[2],hex), todim(a, strs[3],hex), todim(a, strs[4],hex),
                        toshort(strs[5]), tobyte(strs[6]), tobyte(strs[7]));
                // Every field from 8 on is a vertex float, so field 8 fills verts[0].
                for(int vidx = 8; vidx<strs.length;vidx++)
                    m.verts[vidx-8] = tofloat(strs[vidx]);
            } else if(type.equals("pgca") || type.equals("pgca_ps") || type.equals("pgca2") || type.equals("pgca_ps2")) { // PGcolorAdj
                PGcolorAdj.parseState(objs, idx, fview, strs, hex);
            } else if(type.equals("sh")) { // Shadow
                Shadow.parseState(objs, idx, fview, strs, hex);
            } else if(type.equals("g")) { // Group
                Group g = Group.parseState(objs, idx, fview, strs);
                if(g != null) {
                    String gs = extra.getString(Gradient.PREFIX+idx);
                    if(gs != null) {
                        Gradient g2 = Gradient.fromState(a, gs);
                        // When the gradient needs outlines, each rectangle and oval child gets its
                        // own copy, while the group keeps the original.
                        if(g2.needOutlines()) {
                            for(Obj o : g.objs) {
                                if(o.type == Obj.TypeMRect)
                                    ((MRect)o).grad = g2.copy(a);
                                else if(o.type == Obj.TypeOval)
                                    ((Oval)o).grad = g2.copy(a);
                            }
                        }
                        g.grad = g2;
                        // With bundle_hex, the children are stopped before the group regenerates.
                        if(bundle_hex) {
                            g.stopChildren("loadState");
                            g.gen("LoadState group");
                        }
                    }
                }
            }
        }
        // The linking pass runs after all entries are loaded, so a shadow index may point at an
        // entry that appears later in the bundle.
        for(Obj b : objs) {
            if(b == null)
                continue;
            PolySel ps = PolySel.get_polysel(b);
            if(ps == null)
                continue;
            short index = ps.shadow_idx;
            if(index < 0)
                continue;
            // Out-of-range indexes and targets that are not polygon selections are reported
            // through Util.msg and skipped.
            if(index >= objs.size()) {
                Util.msg(a, "bug idx " + index + ">="+objs.size());
                continue;
            }
            Obj b2 = objs.get(index);
            PolySel ops = PolySel.get_polysel(b2);
            if(ops == null) {
                Util.msg(a, "ops == null");
                continue;
            }
            PolySel.shadowCopy(ps, ops);
        }
    }
    /**
     * A negative idx appends. Otherwise the list is padded with nulls up to idx: with size 2 and
     * idx 4, three nulls are added and slot 4 is then set.
     */
    static void oset(ArrayList<Obj> objs, int idx, Obj mb) {
        if(idx < 0) {
            objs.add(mb);
            return;
        }
        int r = idx+1 - objs.size();
        if(r > 0) {
            for(int x = 0;x < r;x++)
                objs.add(null);
        }
        objs.set(idx, mb);
    }
}
