/*
 * Binds two or more objects so they move, resize, flip, rotate, hide, delete and change depth as a
 * unit, keeping the group's box equal to the union of its members' boxes. Changes of geometry are
 * spread over up to cpuN threads, each taking every N-th member, and the threads are joined before
 * anything follows. With a gradient there are two cases: a background bitmap is drawn on a worker
 * thread (gen, gen_, read through wait_bmp), or, when the gradient needs outlines, copies are
 * pushed into the MRect and Oval members. Membership is saved as indices into fv.objList.
 */
package com.brarinor.andcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.ArrayList;

public class Group extends Obj{
    // object group. There are several (>=2) objects in one group
    // Members of the group cannot be adjusted one by one. If one member
    // is touched, the whole group will be touched
    ArrayList<Obj> objs;    // objects in group

    Gradient grad;          // apply to contained objects if not null
                            //   currently support MRect and Oval

    Bitmap bmp;             // gradient background bitmap
    Bitmap tbmp;            // temporary bitmap, may be interrupted

    Thread thread; // to generate BItmap when grad!=null

    // next 2 members track completion of the group's objects.
    // "completed" stores the objects already done, "obj" stores the
    // current object.
    ArrayList<Obj> completed = new ArrayList<>();   // store completed objects
    Obj obj;                // last object

    int bg;                 // background color

    static final String GROUP="g";

    /**
     * Keeps the caller's list itself rather than a copy and marks each member with this group.
     * ungroup later hands that same list back as the selection.
     */
    Group(FilterView fv, ArrayList<Obj> objs) {
        super(fv, TypeGroup);

        this.objs = objs;
        update_bbox();
        for (Obj o: this.objs)
            o.group = this;
    }

    void update_bbox(){
        RectF r=bbox(objs);
        x0 = r.left;
        x1 = r.right;
        y0 = r.top;
        y1 = r.bottom;
        w = r.width();
        h = r.height();
    }

    /**
     * The replacement is appended at the end, so member order changes, and o1 keeps its group
     * reference.
     */
    void replace(Obj o1, Obj o2)
    // replace o1 with o2
    {
        objs.remove(o1);
        objs.add(o2);
        o2.group = this;
        update_bbox();
    }

    /**
     * Starts from the integer extremes, so an empty list gives an inverted rectangle. For example,
     * members (0,0,10,10) and (5,-2,20,8) give (0,-2,20,10).
     */
    static RectF bbox(ArrayList<Obj> al)
    // bounding box of objects in objs
    {
        float x0=Integer.MAX_VALUE, y0=Integer.MAX_VALUE, x1=Integer.MIN_VALUE, y1=Integer.MIN_VALUE;

        for (Obj o:al){
            if (x0 > o.x0) x0 = o.x0;
            if (y0 > o.y0) y0 = o.y0;
            if (x1 < o.x1) x1 = o.x1;
            if (y1 < o.y1) y1 = o.y1;
        }
        return new RectF(x0, y0, x1, y1);
    }

    @Override
    void move(float x, float y, boolean regen) {
        // Only the offset is applied, so w and h stay unchanged.
        float dx = x-x0, dy=y-y0;
        x0 = x;
        y0 = y;
        x1 += dx;
        y1 += dy;

        // The thread count is min(cpuN, members). With 4 CPUs and 6 members, thread 0 moves
        // members 0 and 4, thread 1 moves 1 and 5, thread 2 moves 2, and thread 3 moves 3.
        byte N = fv.act.cpuN;
        if (N > objs.size()) N = (byte) objs.size();
        Thread threads[] = new Thread[N];
        for (int i=0; i<N; i++){
            final int i1 = i;
            final byte N1 = N;
            threads[i1] = new Thread(() ->{
                for (short k=(byte)i1; k<objs.size(); k+=N1){
                    Obj o = objs.get(k);
                    o.move(o.x0+dx, o.y0+dy, o.move_gen);
                }
            });
            threads[i1].start();
        }

        for (byte i=0; i<N; i++){
            try {
                threads[i].join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Regeneration runs one member at a time on the calling thread, after all the moves have
        // joined, and is controlled by each member's own move_gen.
        for (Obj o: objs)
            if (o.move_gen)
                o.gen("Group move");
    }

    /**
     * Moves only the group's own box through Obj.move without regenerating, and leaves the members
     * where they are.
     */
    void moveWithout_objs(float x, float y){
        super.move(x, y, false);
    }

    void set_(float x, float y, float width, float height, boolean regen)
    {
        // If the size is unchanged this becomes a plain move, or nothing at all when the position
        // is also the same.
        if (width==this.w && height==this.h){
            if (x == x0 && y==y0) return; // no change
            move(x, y, regen);
            return;
        }
        // Stops this group's thread and its members' threads before their geometry changes.
        stop_thread("group set_");
        float xratio, yratio, ox0, oy0;

        // Members scale about the old top-left corner. Resizing (0,0) 100x50 to (10,10) 200x100
        // turns a member at (20,10) of size 30x20 into (50,30) of size 60x40.
        xratio = width / this.w;
        yratio = height / this.h;
        ox0 = x0;
        oy0 = y0;

        x0 = x;
        y0 = y;
        this.w = width;
        this.h = height;
        x1 = x0+this.w;
        y1 = y0+this.h;

        int cpuN = fv.act.cpuN;
        final int N = cpuN > objs.size() ? objs.size() : cpuN;
        Thread threads[] = new Thread[N];
        for (int i=0; i<N; i++){
            final int i1 = i;
            threads[i1] = new Thread(() ->{
                for (int k=i1; k<objs.size(); k+=N){
                    Obj o = objs.get(k);
                    o.set(x + (o.x0-ox0) * xratio,
                            y + (o.y0-oy0) * yratio,
                            o.w * xratio,
                            o.h * yratio, false);
                }
            });
            threads[i1].start();
        }
        for (int i=0; i<N; i++){
            try {
                threads[i].join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (regen) gen("Group 2");
    }

    @Override
    void set(float x, float y, float width, float height, boolean regen) {
        set_(x, y, width, height, regen);
    }

    /**
     * Needs at least two objects. It does not add the group to fv.objList, and if `al` is the
     * current multi-selection, the new group becomes the single selection instead.
     */
    static Group group(FilterView fv, ArrayList<Obj> al){
        if (al==null || al.size() < 2) {
            Util.msg(fv.act, R.string.SelectObjToGroup);
            return null;
        }
        Group newg = new Group(fv, al);
        for (Obj m: al){
            if (m.opolySel != null)
                m.opolySel.rect_mode = true;
            m.group = newg;
        }
        if (fv.selected_objs == al){
            fv.selected_objs = null;
            fv.selected_obj = newg;
        }
        return newg;
    }

    /**
     * Members are freed and become the multi-selection again, and only the group object leaves
     * fv.objList. When a gradient was set, each member is regenerated.
     */
    static void ungroup(FilterView fv){
        Obj s = fv.selected_obj;
        if (s == null || s.type != TypeGroup){
            Util.msg(fv.act, R.string.SelectGroupToUngroup);
            return;
        }

        Group g = (Group) s;
        for (Obj o: g.objs) {
            o.group = null;
            if (g.grad != null)
                o.gen("ungroup");
        }
        fv.objList.remove(g);
        fv.selected_obj = null;
        fv.selected_objs = g.objs;
        fv.check_invalidate();
    }

    @Override
    String state(boolean hex) {
        String s="g";
        for (Obj o: objs)
            s = s + "\t" + fv.objList.indexOf(o);
        return s;
    }

    /**
     * ss[0] is the "g" tag, and indices outside objList are skipped. If fewer than two remain,
     * group() returns null and that null is passed to LoadState.oset and returned.
     */
    static Group parseState(ArrayList<Obj> objList, int idx0, FilterView fv, String[] ss)
    {
        ArrayList<Obj> ao = new ArrayList<>();
        for (int i=1; i<ss.length; i++){
            int idx = Integer.parseInt(ss[i]);
            if (idx >=0 && idx<objList.size())
                ao.add(objList.get(idx));
        }
        Group g = group(fv, ao);
        LoadState.oset(objList, idx0, g);
        return g;
    }

    @Override
    void onDelete() {
        for (Obj o: objs){
            fv.objList.remove(o);
        }
    }

    @Override
    void flipLeftRight() {
        // Mirrors each member inside the group box. In a group spanning 0..100, a member at 10..30
        // moves to 70..90 and then flips its own content.
        for (Obj o: objs){
            o.move(x0+x1-o.x1, o.y0, o.move_gen);
            o.flipLeftRight();
        }
    }

    @Override
    void flipUpDown() {
        for (Obj o: objs){
            o.move(o.x0, y0+y1-o.y1, o.move_gen);
            o.flipUpDown();
        }
    }

    /**
     * Unlike group(fv, al), this also adds the group to fv.objList and selects it.
     */
    static void group(FilterView fv){
        Group g = group(fv, fv.selected_objs);
        if (g==null) return;
        fv.selected_objs=null;
        fv.objList.add(g);
        fv.select_obj(g);
        fv.check_invalidate();
    }

    void stopChildren(String info)
    {
        for (Obj o: objs) o.stop_thread(info);
    }

    @Override
    void rotate(short degree) {
        // Rotation is refused while a gradient is set.
        if (grad != null) {
            Util.msg(fv.act, R.string.GroupGradient);
            return;
        }
        float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
        stopChildren("rotate");
        double rad = degree * Math.PI / 180;
        double cost = Math.cos(rad), sint = Math.sin(rad);
        x0 = y0 = Integer.MAX_VALUE;
        x1 = y1 = Integer.MIN_VALUE;
        for (Obj o:objs){
            // Members that cannot rotate around the centre rotate in place, and then their centre
            // is turned by the rotation matrix. At 90°, an offset of (10,0) becomes (0,10).
            if (o.rotate(degree, cx, cy)) continue; // object rotated itself around the group center

            float dx = (o.x0 + o.x1) / 2 - cx, dy = (o.y0 + o.y1) / 2 - cy;
            double x_new = cx + dx * cost - dy * sint, y_new = cy + dx * sint + dy * cost;
            o.rotate(degree);
            o.moveCenter((float)x_new, (float)y_new, true);
        }
        // The box is rebuilt from the rotated members, replacing the extremes set just before the
        // loop.
        update_bbox();
        gen("group rotate");
    }

    /**
     * Recurses into nested groups, so `all` ends up holding only objects that are not groups.
     */
    void gather(ArrayList<Obj> all)
    // collect all objects in this group, including those in sub-groups
    {
        for (Obj o: objs){
            if (o.type==TypeGroup)
                ((Group)o).gather(all);
            else
                all.add(o);
        }
    }

    void gen_()
    // generate bitmap <bmp> in thread. Not called when grad == null
    {
        // The size is snapped with PolySel.snap, and the bitmap is cleared to grad.bg before the
        // gradient is drawn into it.
        int w1=PolySel.snap(w);
        int h1=PolySel.snap(h);

        tbmp = Bitmap.createBitmap(w1,h1, Bitmap.Config.ARGB_8888);
        tbmp.eraseColor(grad.bg); // could be transparent
        Canvas c = new Canvas(tbmp);

        grad.set_bm(w1, h1, null);
        grad.draw(fv.act, c, null, 0, 0);

        // bmp is published only when the thread was not interrupted, so a non-null bmp means
        // generation finished.
        if (Thread.currentThread().isInterrupted())
            bmp = null;
        else
            bmp = tbmp;
    }

    @Override
    void stop_thread(String info) {
        // Member threads are stopped first. The join waits for the generator so it cannot write
        // bmp after a new generation starts.
        stopChildren(info);
        if (thread==null) return;
        if (!thread.isAlive()) return;
        thread.interrupt();
        try {
            if (thread!=null)
                thread.join(); // must
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    boolean gen(String info) {
        // bmp is cleared first so wait_bmp treats it as unfinished. A background thread is started
        // only for a gradient that does not need outlines, and the children are always
        // regenerated.
        bmp = null;
        if (grad != null && !grad.needOutlines()) {
            stop_thread("group gen");
            bmp = null; // must here (already above); bmp!=null means finish
            thread = new Thread(() -> gen_());
            thread.start();
        }
        gen_children();
        return true;
    }

    /**
     * Polls with up to two 100 ms sleeps and then joins the generator. It returns null if the
     * caller or the generator is interrupted, or if the join is interrupted. If no thread exists
     * yet, it returns bmp as it currently stands.
     */
    Bitmap wait_bmp(Thread tc)
            // tc: thread to call wait_bmp.
    {
        if (thread==null){
            // Group::wait_bmp() may be invoked from other thread before gen() invokes gen_()
            // need to wait for gen_() to create the thread.
            if (tc.isInterrupted()) return null;
            SystemClock.sleep(100);
        }
        if (tc.isInterrupted()) return null;

        if (thread != null && !thread.isAlive() && bmp!=null) return bmp;

        if (tc.isInterrupted()) return null;
        if (thread!=null && thread.isInterrupted()) return null;

        SystemClock.sleep(100);
        if (tc.isInterrupted()) return null;
        try {
            if (thread!=null) // !=null, interrupted in join()
                thread.join(); // must
        } catch (InterruptedException e) {
            return null;
        }
        return bmp;
    }

    /**
     * Only MRect and Oval members take part, and each gets its own copy of the gradient. The
     * group_assigned_grad flag makes sure clearing removes only gradients this group assigned, and
     * every such member is regenerated.
     */
    private void gen_children()
    // generate all children with grad. grad could be null,
    //        clear gradient of the child
    {
        clear_completed();
        for (Obj o: objs) {
            if (o.type==TypeMRect) {
                MRect r = (MRect) o;
                if (grad != null && grad.needOutlines()) {              // grad available
                    r.grad = grad.copy(fv.act);
                    r.group_assigned_grad = true;
                } else if (r.group_assigned_grad) {                     // clear grad
                    r.grad = null;
                }
                r.gen("Group gen_children");
            }
            else if (o.type==TypeOval){
                Oval v = (Oval) o;
                if (grad != null && grad.needOutlines()){
                    v.grad = grad.copy(fv.act);
                    v.group_assigned_grad = true;
                } else if (v.group_assigned_grad)  // clear grad
                    v.grad = null;
                v.gen("Group oval");
            }
        }
    }

    static boolean isInterrupted (Thread tc){
        return tc != null && tc.isInterrupted();
    }

    /**
     * x0 and y0 here are canvas offsets that shadow the fields. Members other than Text, MRect,
     * Oval and Group are not drawn, and nested groups are drawn recursively.
     */
    boolean drawGroup(Thread tc, Canvas c, float x0, float y0)
    // draw selected group. Only draw text, rect and oval,
    //    not get_bitmap() from other objects in sequence, slower.
    // return false when interrupted
    {
        for (Obj o:objs){
            if (isInterrupted(tc)) return false;
            if (o.type==TypeText){
                Text t = (Text)o;
                RectF dstR = new RectF(t.x0-x0, t.y0-y0, t.x1-x0, t.y1-y0);
                t.drawText(c, t.font_size, dstR);
            }
            else if (o.type==TypeMRect) {
                MRect r = (MRect) o;
                r.drawRectRaw(c, x0, y0);
            }
            else if (o.type==TypeOval){
                Oval v = (Oval) o;
                RectF r = new RectF(v.x0-x0, v.y0-y0, v.x1-x0, v.y1-y0);
                v.drawOval(c, r, v.stroke_width);
            }
            else if (o.type==TypeGroup)
                ((Group)o).drawGroup(tc, c, x0, y0);
        }
        return true;
    }

    void clear_completed()
    {   completed.clear();
    }

    /**
     * Does nothing while obj is null and counts each object once. When the count reaches the
     * number of members, the list is reset and obj is regenerated if it is an ImageStamp.
     */
    void checkComplete(Obj obj1)
    // check whether all objects of the group are completed processing;
    // if yes, clear completed, and this->gen() to put results into bitmaps.
    {   if (obj == null) return;

        if (completed.contains(obj1)) return;  // already stored

        completed.add(obj1);

        if (completed.size() == objs.size()){   // all are completed, can clear
            clear_completed();
            if (obj.type==TypeImageStamp)
                ((ImageStamp)obj).gen();
        }
    }

    /**
     * Applies the flag recursively through nested groups.
     */
    void hideGroup(boolean hide){
        hidden = hide;
        for (Obj o: objs){
            if (o.type==TypeGroup)
                ((Group)o).hideGroup(hide);
            else
                o.hidden = hide;
        }
    }

    @Override
    String get_outlines(float ox0, float oy0) {
        String s="";
        for (Obj o: objs)
            s += o.get_outlines(ox0, oy0) + "\n";
        return s;
    }

    @Override
    void onDestory() {
        // The thread is stopped before the bitmap is recycled, so the generator is not drawing
        // into it.
        stop_thread("onDestroy");
        if (bmp != null){
            bmp.recycle();
            bmp = null;
        }
        tbmp = null; // tbmp and bmp share bitmap memory
    }

    /**
     * Returns true only if every member can shrink or grow.
     */
    @Override
    boolean canShrinkGrow() {
        for (Obj o:objs)
            if (!o.canShrinkGrow())
                return false;
        return true;
    }

    @Override
    boolean shrinkGrow(float px, boolean grow, boolean test)
            // scale all objects in group
    {
        // Stops at the first member that fails. When test is false, members before it keep their
        // change, and the box is recomputed only when not testing.
        for (Obj o: objs)
            if (!o.shrinkGrow(px, grow, test))
                return false;
        if (!test) update_bbox();
        return true;
    }

    @Override
    Group copyPS(float tdx, float tdy) {
        ArrayList<Obj> ol = new ArrayList<>();
        for (Obj o:objs)
            if (o.opolySel != null) {
                PolySel ps = o.opolySel.copyPS(tdx, tdy);
                ol.add(ps);
                fv.objList.add(ps);
            }
        return new Group(fv, ol);
    }

    @Override
    void adj_z(short delta) {
        // The group and each of its members are shifted by the same delta.
        super.adj_z(delta);
        for (Obj o:objs)
            o.adj_z(delta);
    }
}
