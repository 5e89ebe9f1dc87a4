/*
 * Builds a bundle as key, tab, value lines appended to s, which MBundleGet later parses. Each
 * object is stored under "o" plus its index, and its gradient under Gradient.PREFIX plus the same
 * index.
 */
package com.brarinor.andcamera;

public class MBundlePut {
    void putString(String key, String value) {
        s += key + "\t" + value + "\n";
    }
    void putInt(String key, int value) {
        putString(key, Integer.toString(value));
    }
    void putBoolean(String key, boolean value) {
        putString(key, value ? "t" : "f");
    }
    void putFloat(String key, float value) {
        putString(key, Float.toString(value));
    }
    /**
     * A rectangle or oval whose gradient was assigned by its group is skipped, since the group's
     * own gradient entry covers it. For an image stamp, the call recurses into the wrapped object
     * unless the stamp type is Turi.
     */
    void putGrad(int idx, Obj o) {
        if(o instanceof MRect) {
            MRect r = (MRect)o;
            if(r.grad != null) {
                if(!r.group_assigned_grad)
                    putString(Gradient.PREFIX+idx, r.grad.state());
            }
        } else if(o instanceof Oval) {
            Oval r = (Oval)o;
            if(r.grad != null) {
                if(!r.group_assigned_grad)
                    putString(Gradient.PREFIX+idx, r.grad.state());
            }
        } else if(o instanceof Group) {
            Group g = (Group)o;
            if(g.grad != null)
                putString(Gradient.PREFIX+idx, g.grad.state());
        } else if(o instanceof ImageStamp) {
            ImageStamp is = (ImageStamp)o;
            if(is.obj != null && is.itype != ImageStamp.Turi)
                putGrad(idx, (Obj)is.obj);
        }
    }
    void putObj(int idx, Obj o, boolean oldPoly) {
        // The state is written first and the gradient after it under the same index, so loadState
        // finds both.
        putString("o"+idx, o.state(oldPoly));
        putGrad(idx, o);
    }
    String s = "";
}
