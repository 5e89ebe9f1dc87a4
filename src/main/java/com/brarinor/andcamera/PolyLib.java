/*
 * Builds and edits polygon selections: it unions and subtracts rings of PointF, traces the opaque
 * regions of a bitmap into outlines with holes, offsets outlines inward or outward, and turns
 * typed text or stored outline strings into PolySel objects. Union and difference clip each edge
 * of one ring against the edges of the other with get_line_intersection and collect the kept
 * pieces as Edge objects. edge2poly then chains pieces that share PointF instances back into
 * rings. Crossings found by the first clipping pass are stored as IntList records and reused by
 * the second pass, so the pass with the flag false must run after the pass with it true. Tracing
 * keeps its bitmap and visited mask in the instance fields bmp and bw, links border corners into a
 * Node graph and keeps the longest ring. The static fv is set by OR_polySel, NOT_polySel and
 * text2poly, and OR reads it.
 */
package com.brarinor.andcamera;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Set;

public class PolyLib {
    /**
     * Result codes of accept: OK for a pixel the fill may enter, VISITED for one already marked in
     * bw, and BORDER for a frame pixel or a transparent one.
     */
    final int OK = 0;
    final int VISITED = 1;
    final int BORDER = 2;
    /**
     * OR calls fv.invalidate, so OR_polySel, NOT_polySel or text2poly must have set this before
     * OR, or OR_multi which calls it, runs.
     */
    static FilterView fv;

    //
    //  is the point in the polygon?
    //
    static boolean pointInside(ArrayList<PointF> pts, PointF pt) {
        return pointInside(pts, pt.x, pt.y);
    }
    /**
     * Even-odd ray test: counts the edges crossed by a ray from (x, y) toward smaller x, and an
     * odd count means inside. For the square (0,0),(10,0),(10,10),(0,10) and the point (5,5), the
     * edge at x=10 is skipped as wholly right and the edge at x=0 is counted, so cnt is 1 and the
     * result is true.
     */
    static boolean pointInside(ArrayList<PointF> pts, float x, float y) {
        int cnt = 0;
        int npts = pts.size();
        for (int i = 0; i < npts; i++) {
            PointF pt_i = pts.get(i);
            PointF pt_ip1 = pts.get((i + 1) % npts);
            // A horizontal edge has no single crossing with the line at height y, and its slope
            // would make the crossing formula below infinite.
            if (pt_i.y == pt_ip1.y) {
                continue;
            }
            float miny = Math.min(pt_i.y, pt_ip1.y);
            float maxy = Math.max(pt_i.y, pt_ip1.y);
            // The y range is half-open, with the lower end included and the upper excluded, so
            // where the boundary passes through height y at a vertex, only one of the vertex's two
            // edges counts it.
            if (maxy < y || miny > y || maxy == y) {
                continue;
            }
            // An edge lying wholly right of x cannot meet the leftward ray.
            if (Math.min(pt_i.x, pt_ip1.x) > x) {
                continue;
            }
            // Counted when the edge lies wholly left of x, or when its x at height y, computed as
            // (y - y_i) / (dy/dx) + x_i, is left of x. A crossing exactly at x is not counted.
            if (Math.max(pt_i.x, pt_ip1.x) < x || (double) (y - pt_i.y) / ((double) (pt_ip1.y - pt_i.y) / (pt_ip1.x - pt_i.x)) + pt_i.x < x) {
                cnt++;
            }
        }
        return (cnt & 1) != 0;
    }

    //
    //  Do the two polygons have overlaps?
    //
    static boolean poly_overlap(ArrayList<PointF> ps1, ArrayList<PointF> ps2) {
        for (PointF pt:ps2) {
            if (pointInside(ps1, pt)) {
                return true;
            }
        }
        for (PointF pt:ps1) {
            if (pointInside(ps2, pt)) {
                return true;
            }
        }
        int n_ps1 = ps1.size();
        int n_ps2 = ps2.size();
        PointF pt_jp1, pt_kp1;
        for (int j = 0; j < n_ps1; j++) {
            PointF pt_j = ps1.get(j);
            pt_jp1 = ps1.get((j+1) % n_ps1);
            for (int k = 0; k < n_ps2; k++) {
                PointF pt_k = ps2.get(k);
                pt_kp1 = ps2.get((k+1) % n_ps2);
                int f = get_line_intersection(pt_j.x, pt_j.y, pt_jp1.x, pt_jp1.y, pt_k.x, pt_k.y, pt_kp1.x, pt_kp1.y, null);
                // Only a crossing strictly inside at least one of the two edges counts. Edges
                // meeting where both have an end vertex set neither IN flag, so rings that touch
                // only at corners are not reported here.
                if ((f & (IN_01 | IN_23)) != 0) {
                    return  true;
                }
            }
        }
	    return false;
    }

    //
    //  Is ps2 entirely inside ps1?
    //
    static boolean polyInside(ArrayList<PointF> ps1, ArrayList<PointF> ps2) {
        for (PointF pt:ps2) {
            if (!pointInside(ps1, pt)) {
                return false;
            }
        }
        return true;
    } 

    /**
     * One crossing between an edge of one ring and an edge of the other, keyed by the PointF
     * objects at the ends of both edges. The second clipping pass finds it by reference comparison
     * and reuses the crossing object, so pieces from both rings end on the same instance, which
     * edge2poly needs to join them.
     */
    static class IntList {
		IntList(PointF s, PointF e, PointF so, PointF eo, PointF c) {
			edgeStart = s;
			edgeEnd = e;
			otherStart = so;
			otherEnd = eo;
			crossing = c;
		}
		PointF edgeStart;
		PointF edgeEnd;
		PointF otherStart;
		PointF otherEnd;
		PointF crossing;
	}

	//
	//  NOT operation: ps minus ps1
	//

	static ArrayList<Poly> NOT(Poly ps,Poly ps1) {
		ArrayList<Edge> edges = new ArrayList<>();
		ArrayList<IntList> inList = new ArrayList<>();
		OR_(ps.pts, ps1.pts, edges, inList, true);
		NOT_partial(ps.pts, ps1.pts, edges, inList, false);
		return edge2poly(edges);
	}

    //
    //  Adds the parts of the edges of ps1 inside ps to edges, for edge2poly
    //
	static ArrayList<PointF> NOT_partial(ArrayList<PointF> ps,ArrayList<PointF>ps1, ArrayList<Edge> edges, ArrayList<IntList> inList, boolean genInList) {
		RectF MpBB = PolyLib.get_bbox(ps);
		// fgP is larger than the width plus height of the bounding box of ps; the probe line used
		// in the vertex test below runs from ofs behind joinPt0 to fgP ahead of it along the edge
		// direction.
		float fgP = MpBB.width() + MpBB.height() + 10;
		float ofs = fgP / 2;
		int ps1N = ps1.size();
		int psN = ps.size();
		PointF joinPt;
		for (int j = 0; j < ps1N; ++j) {
			PointF joinPt0 = ps1.get(j);
			PointF joinPt1 = ps1.get((j+1) % ps1N);
			float dx = joinPt1.x - joinPt0.x;
			float dy = joinPt1.y - joinPt0.y;
			float nX = (float)Math.sqrt(dx * dx + dy * dy);
			dx /= nX;
			dy /= nX;
			float ofsX = joinPt0.x - dx * ofs;
			float ofsY = joinPt0.y - dy * ofs;
			float ofsX1 = joinPt0.x + dx * fgP;
			float ofsY1 = joinPt0.y + dy * fgP;
			class MINT {
				public MINT(PointF pt, int flags) { 
					this.pt = pt; 
					this.flags = flags;
				}
				PointF pt;
				float dist;
				int flags;
			}
			ArrayList<MINT> mint = new ArrayList<MINT>();

			for (int i = 0; i < psN; ++i) {
				PointF cutPt = new PointF();
				PointF joinPt0_i = ps.get(i);
				PointF joinPt0_ip1 = ps.get((i+1) % psN);
				int flags = get_line_intersection(joinPt0.x, joinPt0.y, joinPt1.x, joinPt1.y, joinPt0_i.x, joinPt0_i.y, joinPt0_ip1.x, joinPt0_ip1.y, cutPt);
				if (flags == 0) {
					continue;
				}
				// cutDis is the distance of the crossing from joinPt0 along the unit direction. A
				// crossing within 0.0001 of an end is replaced by that vertex object itself, so
				// pieces meeting there share one PointF.
				float cutDis = (cutPt.x - joinPt0.x) * dx + (cutPt.y - joinPt0.y) * dy;
				if (Math.abs(cutDis) < 0.0001f) {
					cutPt = joinPt0;
				}
				else if (Math.abs(cutDis - nX) < 0.0001f) {
					cutPt = joinPt1;
				}
				else if (cutDis > 0 && cutDis < nX) {	
					if (!genInList) {
						for (IntList k:inList) {
							if (k.edgeStart == joinPt0_i && k.edgeEnd == joinPt0_ip1 && k.otherStart == joinPt0 && k.otherEnd == joinPt1) {
								cutPt = k.crossing;
							}
						}
					}
					else {
						inList.add(new IntList(joinPt0, joinPt1, joinPt0_i, joinPt0_ip1, cutPt));
					}
				}
				// A crossing at the far vertex of the other edge is taken as a crossing only when
				// the chord from ps[i] to ps[i+2] meets the probe line strictly inside it, meaning
				// the two neighbours of that vertex lie on opposite sides of the line. A crossing
				// at the near vertex sets TOUCH_2 but not IN_23 and adds nothing here, so each
				// vertex is judged once, from the edge that ends at it.
				if ((flags & TOUCH_3) != 0) {
					PointF r1 = ps.get((i+2) % psN);
					int flags2 = get_line_intersection(ofsX, ofsY, ofsX1, ofsY1, joinPt0_i.x, joinPt0_i.y, r1.x, r1.y,null);
					if ((flags2 & IN_01) != 0) {
						mint.add(new MINT(joinPt0_ip1, flags));
					}
				}
				else if ( (flags & IN_23) != 0) {
					mint.add(new MINT(cutPt, flags));
				}
			}
			// isIn1 starts as the state of the edge start and then tracks the state before each
			// crossing. isIn2 decides whether the last piece is kept.
			boolean isIn1 = pointInside(ps, joinPt0);
			boolean isIn2 = pointInside(ps, joinPt1);
			// With no crossings the edge is kept whole only when both ends are inside ps.
			if (mint.size()  == 0) {
				if (isIn1 && isIn2) {
					edges.add(new Edge(joinPt0, joinPt1));
				}
			}
			else {
				for (MINT i:mint) {
					// Sorting by the position along the edge puts the crossings in the order they
					// are met from joinPt0 to joinPt1.
					i.dist = (i.pt.x - joinPt0.x) * dx + (i.pt.y - joinPt0.y) * dy;
				}
				Collections.sort(mint, new Comparator<MINT>() {
					@Override
					public int compare(MINT a, MINT b) {
						if (a.dist < b.dist) {
							return -1;
						}
						else if  (a.dist > b.dist) {
							return 1;
						}
						else {
							return 0;
						}
					}});
				// The piece from the start to the first crossing is kept when the start lies
				// inside ps.
				joinPt = mint.get(0).pt;
				if (isIn1) {
					edges.add(new Edge(joinPt0, joinPt));
					isIn1 = true;
				}
				// When the first crossing is the start vertex itself, its pointInside result is
				// unreliable, so the midpoint of the first two crossings decides. isIn1 is set to
				// the opposite because the loop keeps a stretch when isIn1 is false.
				if ((mint.get(0).flags & TOUCH_0) != 0 && mint.size() > 1) {
					PointF joinPt2 = mint.get(1).pt;
					isIn1 = !pointInside(ps, (joinPt.x + joinPt2.x) / 2, (joinPt.y + joinPt2.y) / 2);
				}
				// A stretch between crossings i and i+1 is kept when isIn1 is false, which means
				// the edge was outside before crossing i and so is inside after it. The state
				// flips at every crossing.
				for (int i=0; i < mint.size() - 1; ++i) {
					if (!isIn1) {
						joinPt0 = mint.get(i).pt;
						joinPt = mint.get(i+1).pt;
						edges.add(new Edge(joinPt0, joinPt));
					}
					isIn1 = !isIn1;
				}
				if (isIn2) {
					edges.add(new Edge(mint.get(mint.size() - 1).pt, joinPt1));
				}
			}	
		}
		// The result is the pieces appended to edges; the return value is always null.
		return null;
	}

	/**
	 * A ring with optional holes; holes is null when there are none.
	 */
	static class Poly {
		Poly() {}
		Poly(ArrayList<PointF> pts, ArrayList<ArrayList<PointF>> holes) {
			this.pts = pts;
			this.holes = holes;
		}
		ArrayList<PointF> pts;
		ArrayList<ArrayList<PointF>> holes;
	}

	/**
	 * Each round picks the edge with the smallest x, walks a chain of edges joined by shared
	 * PointF objects into a ring, and removes those edges from the list. A ring overlapping an
	 * existing polygon, without overlapping one of its holes, becomes a hole of that polygon; any
	 * other ring starts a new polygon. A ring inside another has no smaller x than the ring around
	 * it, so outer rings tend to be built first. The loop stops once two or fewer edges remain,
	 * and an empty result is returned as null.
	 */
	static ArrayList<Poly> edge2poly(ArrayList<Edge> edges) {
		ArrayList<Poly>  polys = new ArrayList<>();
		ArrayList<PointF> poly = null;
		Edge edge;
		while (true) {
			if (edges.size() <= 2) {
				break;
			}
			// start from the edge with the smallest x
			Edge leftmost = null;
			float leftX = Integer.MAX_VALUE;
			for (Edge k:edges) {
				float minx = Math.min(k.start.x, k.end.x);
				// The test uses greater-than, so on a tie the edge found later wins.
				if (minx > leftX) {
					continue;
				}
				leftmost = k;
				leftX = minx;
			}
			poly = new ArrayList<PointF>();
			PointF pt;
			PointF q;
			PointF s;
			// Edges may point either way. When the start is new, pt keeps it. When the end is
			// already in the ring, the walk continues from pt instead, which follows a reversed
			// edge. When both ends are present, pt and s are null, no edge matches, and the ring
			// closes.
			for (edge = leftmost; edge != null;) {
				q = edge.start;
				s = edge.end;
				if (!poly.contains(q)) {
					poly.add(q);
					pt = q;
				}
				else {
					pt = null;
				}
				if (!poly.contains(s)) {
					poly.add(s);
				}
				else {
					s = pt;
				}
				edges.remove(edge);
				// continue with an edge that shares the last added point
				edge = null;
				for (Edge k:edges) {
					// Matching is by reference, so pieces only join where both were given the same
					// PointF object.
					if (k.start == s || k.end == s) {
						edge = k;
						break;
					}
				}
			}
			Poly poly1 = null;
			for (Poly k:polys) {
				if (poly_overlap(k.pts, poly)) {
					if (!hole_overlap(k.holes, poly)) {
						poly1 = k;
						break;
					}
				}
			}
			if (poly1 != null) {
				if (poly1.holes == null) {
					poly1.holes = new ArrayList<>();
				}
				poly1.holes.add(poly);
			}
			else {
				poly1 = new Poly();
				poly1.pts = poly;
				polys.add(poly1);
			}
		}
		if (polys.size() == 0) {
			return null;
		}
		return polys;
	}

	//
	//  Do the holes overlap poly?
	//
	static boolean hole_overlap(ArrayList<ArrayList<PointF>> holes, ArrayList<PointF> poly) {
		if (holes == null) {
			return false;
		}
		for (ArrayList<PointF> i:holes) {
			if (poly_overlap(i, poly)) {
				return true;
			}
		}
		return false;
	}

	//
	//  OR two polygons 
	//
	static ArrayList<Poly> OR(Poly ps,Poly ps1) {
		ArrayList<Edge> edges = new ArrayList<>();
		ArrayList<IntList> inList = new ArrayList<>(); 
		OR_(ps.pts, ps1.pts, edges, inList, true);
		OR_(ps1.pts, ps.pts, edges, inList, false);
		//
		// merge holes of the two
		//
		hole_or(ps, ps1);
		hole_or(ps1, ps);
		ArrayList<Poly> polys = edge2poly(edges);
		// add the holes of both inputs to the polygons they overlap
		for (Poly k:polys) {
			if (ps.holes != null) {
				for (ArrayList<PointF> l:ps.holes) {
					if (poly_overlap(k.pts, l)) {
						if (k.holes == null) {
							k.holes = new ArrayList<>();
						}
						k.holes.add(l);
					}
				}
			}
			if (ps1.holes != null) {
				for (ArrayList<PointF> l:ps1.holes) {
					if (poly_overlap(k.pts, l)) {
						if (k.holes == null) {
							k.holes = new ArrayList<>();
						}
						k.holes.add(l);
					}
				}
			}
		}
		// Needs the static fv to have been set.
		fv.invalidate();
		return polys;
	}
	//
	// replace each hole of ps that overlaps ps1 with that hole minus ps1
	// 
	static void hole_or(Poly ps,Poly ps1) {
		if (ps.holes == null) {
			return;
		}
		ArrayList<ArrayList<PointF>> del = new ArrayList<>();
		ArrayList<ArrayList<PointF>> add = new ArrayList<>();
		for (ArrayList<PointF> i:ps.holes) {
			if (poly_overlap(i, ps1.pts)) {
				del.add(i);
				ArrayList<Poly> m = NOT(new Poly(i,null),ps1);
				if (m != null) {
					for (Poly k:m) {
						add.add(k.pts);
					}
				}
			}
		}
		// Removal and addition wait until after the loop, since changing ps.holes while iterating
		// over it would throw a ConcurrentModificationException.
		for (ArrayList<PointF> i:del) {
			ps.holes.remove(i);
		}
		for (ArrayList<PointF> i:add) {
			ps.holes.add(i);
		}
	}

	//
	//  OR multiple polygons
	//  the first polygon is ORed with one it overlaps and the result put back to ps;
	//  a first polygon without overlap moves to the result.
	//
	static ArrayList<Poly> OR_multi(ArrayList<Poly> ps) {
		ArrayList<Poly>  polyL = new ArrayList<Poly> ();
		if (ps.size() < 2) {
			return ps;
		}
		// Caps the rounds at twice the starting count, since unions put new polygons back into ps.
		int count = ps.size() * 2;
		int i = 0;
		while (true) {
			if (ps.size() <= 1 || i >= count) {
				break;
			}
			Poly poly1 = ps.get(0);
			Poly poly2 = null;
			int k;
			for (k = 1; k < ps.size(); ++k) {
				poly2 = ps.get(k);
				if (poly_overlap(poly1.pts, poly2.pts)) {
					break;
				}
			}
			// The loop ran past the end without a break, so nothing overlaps the first polygon.
			if (k == ps.size() ) {
				polyL.add(poly1);
				ps.remove(poly1);
			}
			else {
				ps.remove(poly1);
				ps.remove(poly2);
				ArrayList<Poly> pli = OR(poly1, poly2);
				for (Poly pi1:pli) {
					ps.add(pi1);
				}
			}
			++i;
		}
		// Adds the polygon left in ps when the loop stops.
		polyL.add(ps.get(0));
		return polyL;
	}

	//
	//  OR base operation: adds the parts of the edges of ps outside ps1 to edges.
	//  With genInlist the crossing points are recorded in inList, otherwise the recorded ones are reused.
	//
	static void  OR_(ArrayList<PointF>ps, ArrayList<PointF> ps1, ArrayList<Edge> edges, ArrayList<IntList> inList, boolean genInlist) {
		RectF MpBB = PolyLib.get_bbox(ps1);
		// Same probe length as in NOT_partial, here taken from the bounding box of ps1.
		float fgP = MpBB.width() + MpBB.height() + 10;
		float ofs = fgP / 2;
		int psN = ps.size();
		int ps1N = ps1.size();
		for (int i = 0; i < psN; ++i) {
			PointF joinPt0 = ps.get(i);
			PointF joinPt1 = ps.get((i+1) % psN);
			float dx = joinPt1.x - joinPt0.x;
			float dy = joinPt1.y - joinPt0.y;
			float nX = (float)Math.sqrt(dx * dx + dy * dy);
			dx /= nX;
			dy /= nX;
			float ofsX = joinPt0.x - dx * ofs;
			float ofsY = joinPt0.y - dy * ofs;
			float ofsX1 = joinPt0.x + dx * fgP;
			float ofsY1 = joinPt0.y + dy * fgP;
			class MINT {
				public MINT(PointF pt, int flags) { 
					this.pt = pt; 
					this.flags = flags;
				}
				PointF pt;
				float dist;
				int flags;
			}
			ArrayList<MINT> mint = new ArrayList<MINT>();

			for (int j = 0; j < ps1N; ++j) {
				PointF cutPt = new PointF();
				PointF joinPt0_i = ps1.get(j);
				PointF joinPt0_ip1 = ps1.get((j+1) % ps1N);
				int flags = get_line_intersection(joinPt0.x, joinPt0.y, joinPt1.x, joinPt1.y, joinPt0_i.x, joinPt0_i.y, joinPt0_ip1.x, joinPt0_ip1.y, cutPt);
				if (flags == 0) {
					continue;
				}
				float cutDis = (cutPt.x - joinPt0.x) * dx + (cutPt.y - joinPt0.y) * dy;
				// Snapping to the end vertices lets pieces from both passes share those PointF
				// objects.
				if (Math.abs(cutDis) < 0.0001f) {  
					cutPt = joinPt0;
				}
				else if (Math.abs(cutDis - nX) < 0.0001f) {
					cutPt = joinPt1;
				}
				else if (cutDis > 0 && cutDis < nX) {
					if (!genInlist) {
						for (IntList k:inList) {
							if (k.edgeStart == joinPt0_i && k.edgeEnd == joinPt0_ip1 && k.otherStart == joinPt0 && k.otherEnd == joinPt1) {
								cutPt = k.crossing;
							}
						}
					}
					else {
						inList.add(new IntList(joinPt0, joinPt1, joinPt0_i, joinPt0_ip1, cutPt));
					}
				}
				// Same vertex test as in NOT_partial: a vertex of ps1 counts as a crossing only
				// when the boundary passes through the line there.
				if ((flags & TOUCH_3) != 0) {
					PointF r1 = ps1.get((j+2) % ps1N);
					int flags2 = get_line_intersection(ofsX, ofsY, ofsX1, ofsY1, joinPt0_i.x, joinPt0_i.y, r1.x, r1.y,null);
					if ((flags2 & IN_01) != 0) {
						mint.add(new MINT(joinPt0_ip1, flags));
					}
				}
				else if ( (flags & IN_23) != 0) {
					mint.add(new MINT(cutPt, flags));
				}
			}
			boolean isIn1 = pointInside(ps1, joinPt0);
			boolean isIn2 = pointInside(ps1, joinPt1);
			// With no crossings the edge is kept whole only when both ends lie outside ps1.
			if (mint.size()  == 0) {
				if (!isIn1 && !isIn2) {
					edges.add(new Edge(joinPt0, joinPt1));
				}
			}
			else {
				for (MINT i1:mint) {
					i1.dist = (i1.pt.x - joinPt0.x) * dx + (i1.pt.y - joinPt0.y) * dy;
				}
				Collections.sort(mint, new Comparator<MINT>() {
					@Override
					public int compare(MINT a, MINT b) {
						if (a.dist < b.dist) {
							return -1;
						}
						else if  (a.dist > b.dist) {
							return 1;
						}
						else {
							return 0;
						}
					}});
				PointF joinPt = mint.get(0).pt;
				// The piece from the start to the first crossing is kept when the start is outside
				// ps1.
				if (!isIn1) {
					edges.add(new Edge(joinPt0, joinPt));
					isIn1 = false;
				}
				// A first crossing at the start vertex makes the start's state unclear; the
				// midpoint of the first two crossings decides, stored as not-inside because the
				// loop keeps a stretch when isIn1 is true.
				if ((mint.get(0).flags & TOUCH_0) != 0 && mint.size() > 1) {
					PointF joinPt2 = mint.get(1).pt;
					isIn1 = !pointInside(ps1, (joinPt.x + joinPt2.x) / 2, (joinPt.y + joinPt2.y) / 2);
				}
				// isIn1 flips at each crossing. A stretch between two crossings is kept when it
				// follows an inside state, that is, when it lies outside ps1.
				for (int i1=0; i1 < mint.size() - 1; ++i1) {
					if (isIn1) {
						joinPt0 = mint.get(i1).pt;
						joinPt = mint.get(i1+1).pt;
						edges.add(new Edge(joinPt0, joinPt));
					}
					isIn1 = !isIn1;
				}
				// The last crossing to the edge end is kept when that end is outside ps1.
				if (!isIn2) {
					edges.add(new Edge(mint.get(mint.size() - 1).pt, joinPt1));
				}	
			}	
		}
	}


	/**
	 * Intersects segments l0-l1 and r0-r1 in parametric form. It returns 0 when they do not meet,
	 * including parallel or collinear segments, where det is 0 and s and t become infinite or NaN
	 * and fail the range test. Any crossing sets TOUCH_0 or TOUCH_1 or IN_01, so a met pair never
	 * returns 0. Example: l from (0,0) to (2,0) and r from (1,-1) to (1,1) give det 4, s = t =
	 * 0.5, cutpt (1,0), and flags IN_01 | IN_23.
	 */
	static int get_line_intersection(double l0x, double l0y, double l1x, double l1y, double r0x, double r0y,double r1x, double r1y, PointF cutpt) {
		double ldx = l1x - l0x;
		double ldy = l1y - l0y;
		double rdx = r1x - r0x;
		double rdy = r1y - r0y;
		double ox = l0x - r0x;
		double oy = l0y - r0y;
		double det = -rdx * ldy + ldx * rdy;
		// s: position of the crossing on the r segment, t: on the l segment
		double s = (-ldy * ox + ldx * oy) / det;
		double t = (rdx * oy - rdy * ox) / det;
		int bb = 0;
		// The end tolerance of 0.0001 applies to the fractions s and t, not to distances.
		if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
			if (cutpt != null) {
				cutpt.x = (float) (l0x + ldx * t);
				cutpt.y = (float) (l0y + ldy * t);
			}
			if (s < .0001f) {
				bb |= TOUCH_2;
			}
			if (t < .0001f) {
				bb |= TOUCH_0;
			}
			if ((1 - s) < .0001f) {
				bb |= TOUCH_3;
			}
			if ((1 - t) < .0001f) {
				bb |= TOUCH_1;
			}
			// IN_01 marks a crossing strictly inside l, and IN_23 one strictly inside r.
			if ((bb & (TOUCH_0 | TOUCH_1)) == 0) {
				bb |= IN_01;
			}
			if ((bb & (TOUCH_2 | TOUCH_3)) == 0) {
				bb |= IN_23;
			}
		}
		return bb;
	}

	/**
	 * TOUCH_0 and TOUCH_1 mark a crossing at l0 or l1, and TOUCH_2 and TOUCH_3 one at r0 or r1.
	 */
	static final int TOUCH_0 = (1 << 0);
	static final int TOUCH_1 = (1 << 1);
	static final int TOUCH_2 = (1 << 2);
	static final int TOUCH_3 = (1 << 3);
	static final int IN_01 = (1 << 4);
	static final int IN_23 = (1 << 5);

	/**
	 * An empty list gives an inverted box, with left and top at Integer.MAX_VALUE and right and
	 * bottom at its negative.
	 */
	static RectF get_bbox(ArrayList<PointF> pt) {
		float x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = -Integer.MAX_VALUE, y1 = -Integer.MAX_VALUE;
		for (PointF i:pt) {
			if (x0 > i.x) {
				x0 = i.x;
			}
			if (y0 > i.y) {
				y0 = i.y;
			}
			if (x1 < i.x) {
				x1 = i.x;
			}
			if (y1 < i.y) {
				y1 = i.y;
			}
		}
		return new RectF(x0, y0, x1, y1);
	}

	/**
	 * Needs at least two selected objects, all polygon selections. Each is converted to a Poly
	 * that shares its point lists, the set is unioned by OR_multi, and the selected objects in
	 * objList are replaced by one new PolySel per result. Each new PolySel is also appended to
	 * sel_objs1 when it is not null.
	 */
	static void OR_polySel(FilterView fv, ArrayList<Obj> sel_objs1) {
		// Set first, because OR calls fv.invalidate.
		PolyLib.fv = fv;
		JpgEditActivity act = fv.act;
		ArrayList<Obj> sel_objs = fv.selected_objs;
		if (sel_objs == null || sel_objs.size() < 2) {
			Util.msg(act, R.string.SelectAtLeast2);
			return;
		}
		for (Obj i:sel_objs) {
			// 7: polygon selection
			if (i.type != Obj.TypePolySel) {
				Util.msg(act, R.string.SelectPolyOnly);
				return;
			}
		}
		PolySel poly1 = null;
		ArrayList<ArrayList<PointF>> holes;
		ArrayList<Poly> pls = new ArrayList<PolyLib.Poly>();
		for (Obj i:sel_objs) {
			poly1 = (PolySel)i;
			holes = null;
			if  (poly1.holes != null) {
				holes = new ArrayList<>();
				for (PolySel k:poly1.holes) {
					holes.add(k.pts);
				}
			}
			pls.add(new Poly(poly1.pts, holes));
		}
		pls = OR_multi(pls);
		for (Obj i:sel_objs) {
			fv.objList.remove(i);
		}	
		fv.selected_objs = null;
		PolySel poly = null;
		for (PolyLib.Poly k:pls) {
			poly = new PolySel(fv);
			poly.pts = k.pts;
			poly.gen_bmp();
			if (k.holes != null) {
				poly.holes = new ArrayList<>();
				for (ArrayList<PointF> l:k.holes) {
					PolySel hole = new PolySel(fv);
					hole.pts = l;
					hole.gen_bmp();
					poly.holes.add(hole);
				}
			}
			// Lets a caller collect the new objects, for example to select them afterwards.
			if (sel_objs1 != null) {
				sel_objs1.add(poly);
			}
			fv.objList.add(poly);
		}
		fv.check_invalidate();
	}

	/**
	 * Needs exactly two selected polygon selections and subtracts the second in selected_objs from
	 * the first. The inputs are removed even when the difference is empty and nothing is added.
	 */
	static void NOT_polySel(FilterView fv) {
		PolyLib.fv = fv;
		JpgEditActivity act = fv.act;
		ArrayList<Obj> sel_objs = fv.selected_objs;
		if (sel_objs == null || sel_objs.size() != 2) {
			Util.msg(act, R.string.SelectTwoPS);
			return;
		}
		for (Obj i:sel_objs) {
			// 7: polygon selection
			if (i.type != Obj.TypePolySel) {
				Util.msg(act, R.string.SelectPolyOnly);
				return;
			}
		}
		PolySel poly = null;
		ArrayList<ArrayList<PointF>> holes;
		ArrayList<Poly> pls = new ArrayList<Poly>();
		for (Obj i:sel_objs) {
			poly = (PolySel)i;
			holes = null;
			if  (poly.holes != null) {
				holes = new ArrayList<>();
				for (PolySel k:poly.holes) {
					holes.add(k.pts);
				}
			}
			pls.add(new Poly(poly.pts, holes));
		}
		pls  = NOT(pls.get(0), pls.get(1));
		for (Obj i:sel_objs) {
			fv.objList.remove(i);
		}
		fv.selected_objs = null;
		if (pls != null) {
			for (PolyLib.Poly k:pls) {
				poly = new PolySel(fv);
				poly.pts = k.pts;
				poly.gen_bmp();
				if (k.holes != null) {
					poly.holes = new ArrayList<>();
					for (ArrayList<PointF> l:k.holes) {
						PolySel hole = new PolySel(fv);
						hole.pts = l;
						hole.gen_bmp();
						poly.holes.add(hole);
					}
				}
				fv.objList.add(poly);
			}
		}
		fv.check_invalidate();
	}
	/**
	 * A piece of a result boundary. The direction is kept, but edge2poly follows pieces either
	 * way.
	 */
	static class Edge {
		Edge(PointF p1, PointF p2) {
			start = p1; end = p2;
		}
		PointF start;
		PointF end;
	};
	//
	//	Convert bitmap to poly
	//
	static class Node {
		public Node(float x1, float y1) {
			x = x1; y = y1;
		}
		ArrayList<Node> link = new ArrayList<>();
		boolean visited;
		Node prev;
		float x, y;
	};

	/**
	 * Bitmap being traced by bmp2poly and read by accept.
	 */
	Bitmap bmp;
	/**
	 * Visited mask with one bit per pixel, eight per byte: bit x & 7 of byte x >> 3 in row y. It
	 * has one row more than the bitmap height.
	 */
	byte[] [] bw;

	/**
	 * Example: x 13 sets bit 5 of byte 1 in row y.
	 */
	void set_bw(int x, int y) {
		bw [y] [x >> 3] |= (1 << (x & 7));
	}

	boolean get_bw(int x, int y) {
		return (bw [y] [x >> 3] & (1 << (x & 7))) != 0;
	}

	/**
	 * A pixel already filled reports VISITED before anything else, so the fill enters each pixel
	 * once.
	 */
	int accept(int x, int y) {
		if (get_bw(x, y)) {
			return VISITED;
		}
		// Pixels on the outer frame count as BORDER whatever their colour, so the fill never
		// reaches the first or last row or column. Example: in a 10 by 10 bitmap, pixel (9,5) is
		// BORDER.
		if (y == 0 || x == 0 || x == bmp.getWidth() - 1 || y == bmp.getHeight() - 1) {
			return BORDER;
		}
		else if  (bmp.getPixel(x, y) == 0) {
			return BORDER;
		}
		else {
			return OK;
		}
	}

	static double dist2(PointF p0, PointF p1) {
		float dx = p0.x - p1.x;
		float dy = p0.y - p1.y;
		return dx * dx + dy * dy;
	}

	//  node path to points, null for fewer than 3 nodes
	static ArrayList<PointF> path2pts(ArrayList<Node> path) {
		if (path.size() < 3) {
			return null;
		}
		ArrayList<PointF> poly = new ArrayList<>();
		for (Node k:path) {
			poly.add(new PointF(k.x, k.y));
		}
		return poly;
	}

	/**
	 * Repeats until no fillable pixel is left: scans for the first OK pixel, flood-fills its
	 * region with 8-neighbour steps, and records corner nodes where the fill meets a BORDER pixel.
	 * The nodes are linked into a graph; the longest ring through the seed becomes the outline,
	 * and further rings become holes or polygons. Returns null when the seed corner does not
	 * survive the graph cleanup, and otherwise pls.
	 */
	ArrayList<Poly> bmp2poly(Bitmap in) {
		this.bmp = in;
		int bwW = in.getWidth();
		int bwH = in.getHeight();
		ArrayList<Poly> pls = new ArrayList<Poly>();
		// The mask is rebuilt for each call, and the regions filled in earlier rounds stay marked,
		// so the next scan finds a new region.
		bw = new byte[bwH + 1] [(bwW + 1 + 7) / 7];
		ArrayList<Point> pipe = new ArrayList<>();
		while (true) {
			ArrayList<Point> pipe1 = new ArrayList<>();
			int fx = -1, fy = -1;
			// Row-major scan, so the seed is the topmost, then leftmost, unfilled opaque pixel.
			for (int j = 0; j < bwH; ++j) {
				for (int i = 0; i < bwW; ++i) {
					if (accept(i, j) == OK) {
						fx = i;
						fy = j;
						break;
					}
				}
				if (fx >= 0) {
					break;
				}
			}
			if (fx < 0) {
				return pls;
			}
			pipe1.add(new Point(fx, fy));
			ArrayList<Node> border = new ArrayList<>();
			// The seed's top-left corner is added as a node so that it can serve as the root of
			// the ring search.
			border.add(new Node(fx, fy));
			do {
				// pipe holds the pixels of the current round and pipe1 collects the next; the swap
				// reuses both lists instead of allocating.
				ArrayList<Point> pipe2 = pipe1;
				pipe1 = pipe;
				pipe = pipe2;
				pipe1.clear();
				for (Point p:pipe) {
					int x = p.x, y = p.y;
					// A pixel can be queued more than once in a round; the mark check keeps it
					// from being filled twice.
					if (get_bw(x, y)) {
						continue;
					}
					set_bw(x, y);
					if (x > 0) {
						// Nodes are pixel corners: pixel (x, y) spans x to x+1 and y to y+1. A
						// BORDER pixel on the left adds the top-left corner (x, y), and one on the
						// right adds (x+1, y), the top-right corner.
						int f = accept(x - 1, y);
						if (f == OK) {
							pipe1.add(new Point(x - 1, y));
						}
						else if (f == BORDER) {
							border.add(new Node(x, y));
						}
					}
					else if (!get_bw(0, y)){
						border.add(new Node(0, y));
					}

					if (x < bwW - 1) {
						int f = accept(x + 1, y);
						if (f == OK) {
							pipe1.add(new Point(x + 1, y));
						}
						else if (f == BORDER) {
							border.add(new Node(x + 1, y));
						}
					}
					else if (!get_bw(x + 1, y)) {
						border.add(new Node(x + 1, y));
					}

					if (y > 0) {
						int f = accept(x, y - 1);
						if (f == OK) {
							pipe1.add(new Point(x, y - 1));
						}
						else if (f == BORDER) {
							border.add(new Node(x, y));
						}
					}
					else if (!get_bw(x, 0)){
						border.add(new Node(x, 0));
					}

					if (y < bwH - 1) {
						int f = accept(x, y + 1);
						if (f == OK) {
							pipe1.add(new Point(x, y + 1));
						}
						else if (f == BORDER) {
							border.add(new Node(x, y + 1));
						}
					}
					else if (!get_bw(x, y + 1)){
						border.add(new Node(x, y + 1));
					}

					// Diagonal neighbours also add corners, so the fill and the corner set follow
					// 8-connected regions.
					if (x < bwW - 1 && y < bwH - 1) {
						int f = accept(x + 1, y + 1);
						if (f == OK) {
							pipe1.add(new Point(x + 1, y + 1));
						}
						else if (f == BORDER) {
							border.add(new Node(x + 1, y + 1));
						}
					}
					else if (x == bwW - 1 && y == bwH - 1) {
						if (!get_bw(x + 1, y + 1)) {
							border.add(new Node(x + 1, y + 1));
						}
					}
					
					if (x > 0 && y > 0) {
						int f = accept(x - 1, y - 1);
						if (f == OK) {
							pipe1.add(new Point(x - 1, y - 1));
						}
						else if (f == BORDER) {
							border.add(new Node(x, y));
						}
					}
					else if (x == 0 && y == 0) {
						if (!get_bw(0, 0)) {
							border.add(new Node(0,0));
						}
					}

					if (x > 0 && y < bwH - 1) {
						int f = accept(x - 1, y + 1);
						if (f == OK) {
							pipe1.add(new Point(x - 1, y + 1));
						}
						else if (f == BORDER) {
							border.add(new Node(x, y + 1));
						}
					}
					else if (x == 0 && y == bwH - 1) {
						if (!get_bw(x, y)) {
							border.add(new Node(x,y));
						}
					}

					if (x < bwW - 1 && y > 0) {
						int f = accept(x + 1, y - 1);
						if (f == OK) {
							pipe1.add(new Point(x + 1, y - 1));
						}
						else if (f == BORDER) {
							border.add(new Node(x + 1, y));
						}
					}
					else if (x == bwW - 1 && y == 0) {
						if (!get_bw(x, y)) {
							border.add(new Node(x,y));
						}
					}
				}
			} while (pipe1.size() > 0);
			// Sorting by y and then x puts duplicate corners next to each other.
			Collections.sort(border, new Comparator<Node>() {
					@Override
					public int compare(Node p0, Node p1) {
						if (p0.y - p1.y != 0) {
							return floatcmp(p0.y,p1.y);
						}
						else {
							return floatcmp(p0.x,p1.x); 
						}
					}

				});

				// Removal uses Node identity, since Node has no equals, so only the extra copy of
				// each pair is removed.
				int i = 1;
			ArrayList<Node> del = new ArrayList<>();
			for (; i < border.size(); ++i) {
				Node pt = border.get(i), ptm1 = border.get(i - 1);
				if (pt.x == ptm1.x && pt.y == ptm1.y) {
					del.add(pt);
				}
			}
			for (Node pt:del) {
				border.remove(pt);
			}
			gen_graph(border);
			Node root = null;
			for (Node pt:border) {
				if (pt.x == fx && pt.y == fy) {
					root = pt;
					break;
				}
			}
			// Returning null here also discards the polygons found in earlier rounds.
			if (root == null) {
				return null;
			}
			// find_best removes the outline's nodes from border, so find_longest_rings sees only
			// the nodes that are left.
			ArrayList<Node> path = find_best(border, root);
			ArrayList<PointF> pt1;
			// longest_ring gives an empty list, never null, when there is no ring; under 3 nodes
			// path2pts has no outline to give.
			if (path.size() >= 3) {
				pt1 = path2pts(path);
				ArrayList<ArrayList<Node>> edges = find_longest_rings(border);
				ArrayList<ArrayList<PointF>> holes = null;
				if (edges != null) {
					holes = new ArrayList<>();
					for (ArrayList<Node> k: edges) {
						ArrayList<PointF> ppt = path2pts(k);
						// Three-node rings whose box is at most about one unit in both directions
						// are skipped as too small.
						if (ppt.size() == 3) {
							RectF bb = get_bbox(ppt);
							if (bb.right - bb.left > 1.0001 || bb.bottom - bb.top > 1.0001) {
								;
							}
							else {
								continue;
							}
						}
						// A ring not inside this outline becomes a hole of every earlier polygon
						// that holds it; one inside none of them is added as a polygon of its own.
						if (polyInside(pt1, ppt)) {
							holes.add(ppt);
						}
						else {
							boolean m = false;
							for (Poly q:pls) {
								if (polyInside(q.pts, ppt)) {
									m = true;
									if (q.holes == null) {
										q.holes = new ArrayList<> ();
									}
									q.holes.add(ppt);
								}
							}
							if (m == false) {
							pls.add(new Poly(ppt, null));
							}
						}
					}
				}
				pls.add(new Poly(pt1, holes));
			}
		}
	}

	//  remove the middle point of three collinear ones
	static void line_reduce(ArrayList<Node> path) {
		if (path.size() < 3) {
			return;
		}
		int i0, i1, i2;
		ArrayList<Node> del = new ArrayList<>();
		for (i0 = 0; i0 < path.size(); ++i0) {
			Node pt0 = path.get(i0);
			i1 = (i0 + 1) % path.size();
			Node pt1 = path.get(i1);
			i2 = (i0 + 2) % path.size();
			Node pt2 = path.get(i2);
			float dx0 = pt1.x - pt0.x;
			float dy0 = pt1.y - pt0.y;
			float dx1 = pt2.x - pt0.x;
			float dy1 = pt2.y - pt0.y;
			double dh = dx0*dx1 + dy0*dy1;
			dh /= Math.sqrt(dx0 * dx0 + dy0 * dy0);
			dh /= Math.sqrt(dx1 * dx1 + dy1 * dy1);
			if (Math.abs(dh - 1) < 0.0001) {
				del.add(pt1);
			}
		}
		for (Node k:del) {
			path.remove(k);
		}
	}

	/**
	 * Each round takes the first node that closes a ring of three or more nodes, stores the ring,
	 * and removes its nodes from pts. The round then breaks, because pts has changed under the
	 * loop. Leftover dangling nodes are cleaned at the end. Returns null when no ring is found.
	 */
	static  ArrayList<ArrayList<Node>> find_longest_rings(ArrayList<Node> pts) {
		ArrayList<ArrayList<Node>> longest_rings = new ArrayList<>();	
		boolean b;
		while (true) {
			b = false;
			for (Node pt1:pts) {
				ArrayList<Node> ring = longest_ring(pts, pt1);
				if (ring.size() < 3) {
					continue;
				}
				b = true;
				longest_rings.add(ring);
				del_path_from_pts(pts, ring);
				line_reduce(ring);
				break;
			}
			if (!b) {
				break;
			}
		}
		clean_non_ring(pts);
		return longest_rings.size() == 0 ? null : longest_rings;
	}

	/**
	 * longest_ring returns an empty list rather than null, so the cleanup runs every time. Spikes
	 * and square corners are removed before line_reduce because their tests expect the raw unit
	 * steps that line_reduce merges.
	 */
	ArrayList<Node> find_best(ArrayList<Node> pts, Node root) {
		ArrayList<Node> path = longest_ring(pts, root);
		if (path != null) {
			del_path_from_pts(pts, path);
			clean_spike(path);
			clean_square_corner(path);
			line_reduce(path);
			clean_non_ring(pts);
		}
		return path;
	}

	/**
	 * Replaces the contents of pt with copies of the node coordinates.
	 */
	void pathNode2Point(ArrayList<Node> path,ArrayList<PointF> pt) {
		pt.clear();
		for (Node k:path) {
			pt.add(new PointF(k.x, k.y));
		}
	}

	//
	//	longest ring back to root; without diag only axis-parallel steps are taken.
	//
	static ArrayList<Node> longest_ring(ArrayList<Node> pts, Node root, boolean diag) {
		// Runs a depth-first search from root with an explicit stack. Whenever a node links back
		// to root, the prev chain from that node is a ring, and the longest ring is kept. Returns
		// an empty list, never null, when no ring is found.
		Node pt;
		ArrayList<Node> rings = new ArrayList<>();
		int n1 = 0;
		for (Node k:pts) {
			k.prev = null;
			k.visited = false;
		}
		ArrayList<Node> pts_cpy = new ArrayList<>();
		pts_cpy.add(root);
		while (pts_cpy.size() > 0) {
			pt = pts_cpy.get(pts_cpy.size() - 1);
			pts_cpy.remove(pts_cpy.size() - 1);
			pt.visited = true;
			for (Node k: pt.link) {
				// A link back to root closes a ring. It is checked before the visited test because
				// root itself is already visited. A direct neighbour of root gives a ring of two
				// nodes, which the callers reject.
				if (k == root) {
					ArrayList<Node> from_root = get_path(pt);
					if (from_root.size() > n1) {
						n1 = from_root.size();
						rings = from_root;
					}
				}
				if (!k.visited) {
					// Without diag, a step where both x and y change is refused.
					if (!diag && k.x != pt.x && k.y != pt.y) {
						continue;
					}
					k.prev = pt;
					pts_cpy.add(k);
				}
			}
		}
		return rings;
	}

	//  prefers the axis-parallel ring unless the diagonal one is much longer
	static ArrayList<Node> longest_ring(ArrayList<Node> pts, Node root)  {
		ArrayList<Node> rings = longest_ring(pts, root, false);
		ArrayList<Node> ringd = longest_ring(pts, root, true);
		int n0 = rings.size(), n1 = ringd.size();
		if (n0 == 0) {
			return ringd;
		}
		if (Math.abs((float)(n0 - n1) / n0) < 0.3) {
			return rings;
		}
		return ringd;
	}

	/**
	 * Follows prev until it is null, giving the ring from pt back to root, with root last.
	 */
	static ArrayList<Node> get_path(Node pt) {
		ArrayList<Node> from_root = new ArrayList<>();
		while (pt != null) {
			from_root.add(pt);
			pt = pt.prev;
		}		
		return from_root;
	}

	// remove any node that does not lead to a ring
	static void clean_non_ring(ArrayList<Node> pts) {
		ArrayList<Node> del = new ArrayList<>();
		while (true) {
			del.clear();
			for (Node pt:pts) {
				if (pt.link.size() >= 2) {
					continue;
				}
				for (Node k:pt.link) {
					if (k.link == null) continue;
					k.link.remove(pt);
				}
				del.add(pt);
				pt.link = null;
			}
			pts.removeAll(del);
			if (del.size() == 0) {
				break;
			}
		}
	}

	// Link all points at most sqrt 2 apart, then drop the nodes not on a ring.
	void gen_graph(ArrayList<Node> edge) {
		for (int i = 0; i < edge.size() - 1; ++i) {
			Node pt0 = edge.get(i);
			for (int j = i + 1; j < edge.size(); ++j) {
				Node pt1 = edge.get(j);
				float dx = pt0.x - pt1.x;
				float dy = pt0.y - pt1.y;
				if (dx * dx + dy * dy > 2) {
					continue;
				}
				pt0.link.add(pt1);
				pt1.link.add(pt0);
			}
		}
		clean_non_ring(edge);
	}

	/**
	 * Unlinks each ring node from its neighbours and removes it from pts. Neighbours already
	 * removed have a null link list and are skipped.
	 */
	static void del_path_from_pts(ArrayList<Node> pts, ArrayList<Node> edge) {
		for (Node pt:edge) {
			for (Node next: pt.link) {
				if (next != null && next.link != null && next != pt) {
					next.link.remove(pt);
				}
			}
			pt.link = null;
			pt.prev = null;
			pts.remove(pt);	
		}
	}

	/**
	 * Only paths of 20 nodes or more are changed. pt1 is removed when pt0 to pt1 is a unit
	 * horizontal step and pt2 lies one unit above or below pt0: (5,5),(6,5),(5,6) loses (6,5).
	 */
	void clean_spike(ArrayList<Node> path) {
		if (path.size() < 20) {
			return;
		}
		int i0, i1, i2;
		ArrayList<Node> del = new ArrayList<>();
		for (i0 = 0; i0 < path.size(); ++i0) {
			Node pt0 = path.get(i0);
			i1 = (i0 + 1) % path.size();
			Node pt1 = path.get(i1); 
			i2 = (i0 + 2) % path.size();
			Node pt2 = path.get(i2); 
			if (pt0.x != pt2.x || Math.abs(pt1.x - pt0.x) != 1) {
				continue;
			}
			if (pt0.y != pt1.y || Math.abs(pt2.y - pt0.y) != 1) {
				continue;
			}
			del.add(pt1);
		}
		for (Node pt:del) {
			path.remove(pt);
		}
	}

	

	/**
	 * Only paths of 20 nodes or more are changed. In a window of five nodes spanning exactly 3 in
	 * x and 3 in y, whose first and last steps are unit diagonals, the middle node is removed when
	 * it is 2 in x from either end. Example: (0,0),(1,1),(2,1),(2,2),(3,3) loses (2,1).
	 */
	void clean_square_corner(ArrayList<Node> path) {
		if (path.size() < 20) {
			return;
		}
		int i0, i1, i2, i3, i4;
		ArrayList<Node> del = new ArrayList<>();
		for (i0 = 0; i0 < path.size(); ++i0) {
			Node pt0 = path.get(i0);
			i1 = (i0 + 1) % path.size();
			Node pt1 = path.get(i1); 
			i2 = (i0 + 2) % path.size();
			Node pt2 = path.get(i2); 
			i3 = (i0 + 3) % path.size();
			Node pt3 = path.get(i3); 
			i4 = (i0 + 4) % path.size();
			Node pt4 = path.get(i4); 
			if (Math.abs(pt4.x - pt0.x) != 3 || Math.abs(pt4.y - pt0.y) != 3) {
				continue;
			}
			// The window continues only when pt2 is 2 in x from pt0 or from pt4.
			if (Math.abs(pt2.x - pt0.x) == 2 || Math.abs(pt2.x - pt4.x) == 2) {
			}
			else {
				continue;
			}
			if (Math.abs(pt1.y - pt0.y) != 1 || Math.abs(pt4.y - pt3.y) != 1) {
				continue;
			}
			if (Math.abs(pt1.x - pt0.x) != 1 || Math.abs(pt4.x - pt3.x) != 1) {
				continue;
			}
			del.add(pt2);
		}
		for (Node pt:del) {
			path.remove(pt);
		}
	}


	/**
	 * Comparator helper; NaN compares equal to everything.
	 */
	int floatcmp(float f1, float f2) {
		if (f1 < f2) {
			return -1;
		} else if (f1 > f2) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Draws the text into a transparent bitmap, so that only the glyph pixels are non-zero, and
	 * traces them with bmp2poly. Each outline becomes a PolySel whose holes point back to it
	 * through h_par, offset by the top-left of the new-polygon area. Several results are grouped,
	 * and a single one becomes the selected object.
	 */
	void text2poly(FilterView fv, final String txt, final int fontSize, boolean vertical, int fontFamily, int fontStyle, String fontPath) {
		this.fv = fv;
		Text text = new Text(this.fv, txt, fontSize, 0, 0, 0xffff0000, 0, 0, 0, (short)0, vertical, (short)fontFamily, (short)fontStyle, (byte)0, 0, false, 0, fontPath);
		int wx, wy;
		// Rounds the size up: 12.3 becomes 13, while 12 stays 12.
		wx = (int)(text.w + .99999);
		wy = (int)(text.h + .99999);
		Bitmap bmp1 = Bitmap.createBitmap(wx, wy, Bitmap.Config.ARGB_8888);
		bmp1.eraseColor(0);
		Canvas cV = new Canvas(bmp1);
		RectF textRF = new RectF(0, 0, wx, wy);
		text.drawText(cV, fontSize, textRF, false);
		ArrayList<Poly> pls = bmp2poly(bmp1);
		if (pls == null) {
			Util.msg(this.fv.act, "empty");
			return;
		}
		RectF inRectF = this.fv.act.getNewPolyWH();
		this.fv.ini_selected_objs();
		for (PolyLib.Poly i:pls) {
			PolySel poly = new PolySel(this.fv);
			poly.pts = i.pts;
			// Each hole gets its own PolySel.
			if (i.holes != null) {
				poly.holes = new ArrayList<>();
				for (ArrayList<PointF> j:i.holes) {
					PolySel k = new PolySel(this.fv);
					k.pts = j;
					poly.holes.add(k);
					k.h_par = poly;
				}
			}
			poly.gen_bmp();
			poly.move(inRectF.left + poly.x0, inRectF.top + poly.y0, false);
			this.fv.add_obj(poly);
			this.fv.add_selected_objs(poly);
		}
		if (this.fv.selected_objs.size() > 1) {
			Group g = Group.group(this.fv, this.fv.selected_objs);
			this.fv.check_invalidate();
			this.fv.add_obj(g);
		}
		else if (this.fv.selected_objs.size() == 1) {
			this.fv.selected_obj = this.fv.selected_objs.get(0);
		}
		// Clears the list that add_selected_objs filled, since the objects are now grouped or
		// selected.
		this.fv.selected_objs = null;
		return;

	}
	/**
	 * Below Lollipop the text is drawn and traced from a bitmap; from Lollipop on, the outline
	 * comes from the native TTF path.
	 */
	static void showDialog(JpgEditActivity act, String text0)  {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			showDialogText(act, text0);
		}
		else {
			showDialogTTF(act, text0);
		}
	}

	//
	//  For Android before 5.0 (API 21): text is rendered with the chosen font family and style.
	//
	static void showDialogText(JpgEditActivity act, final String txt) {
		LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	// Inflate and set the layout for the dialog
	// Pass null as the parent view because its going in the dialog layout
		act.top_view = (LinearLayout)inflater.inflate(R.layout.jpg_edit_text2poly, null);
		act.dialog = new Dialog(act, android.R.style.Theme_Holo_Dialog);
		act.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		act.dialog.setContentView(act.top_view);
		EditText editText = act.dialog.findViewById(R.id.editText);
		editText.setText(txt);
		Window w;
		w = act.dialog.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		// -1 lets the window keep the default screen brightness.
		lp.screenBrightness = -1;
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.x = 0;
		lp.y = 100;
		w.setAttributes(lp);
		editText = act.top_view.findViewById(R.id.editTextFontSize);
		editText.setText(Integer.toString(act.def.text_poly_font_size));
		final Spinner family_sp = act.top_view.findViewById(R.id.spinnerFamily);
		final Button buttonChooseUserFont = act.top_view.findViewById(R.id.buttonChooseUserFont);
		family_sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
							   int position, long id) {
					// position 6: user font
					boolean seleUser = (position == Text.UserFont);
					JpgEditActivity.set_vi(buttonChooseUserFont, seleUser);
					// Choosing any other family clears act.fontPath, so text2poly gets no user
					// font.
					if (seleUser)
						Text.chooseFont(act, buttonChooseUserFont, null);
					else
						act.fontPath = null;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
		// do nothing.
				}
			});
		buttonChooseUserFont.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					Text.chooseFont(act, buttonChooseUserFont, null);
				}
			});
		act.dialog.show();
	}

	/**
	 * Cancel and OK both dismiss the dialog, and any other view id returns with it still open. OK
	 * with empty text converts nothing.
	 */
	public static void onClickText2poly(JpgEditActivity act, View v) {
		final FilterView fv = act.filterView;
		final Dialog dialog = act.dialog;
		final View top_view = act.top_view;
		int id = v.getId();
		switch (id) {
			case R.id.buttonCancel:
				break;
			case R.id.buttonOK:
				EditText editText = dialog.findViewById(R.id.editText);
				String text = editText.getText().toString();
				if (text.length() > 0) {
					final Spinner family1 = top_view.findViewById(R.id.spinnerFamily);
					final Spinner style1 = top_view.findViewById(R.id.spinnerStyle);
					final CheckBox checkBoxVertical = top_view.findViewById(R.id.checkBoxVertical);
					editText = dialog.findViewById(R.id.editTextFontSize);
					final JpgEditDef def = act.def;
					// An empty or non-numeric size keeps the size shown when the dialog opened.
					// Sizes below 16 are raised to 16.
					try {
						def.text_poly_font_size = Integer.parseInt(editText.getText().toString());
					} catch (NumberFormatException e) {
					}
					if (def.text_poly_font_size < 16) {
						def.text_poly_font_size = 16;
					}
					boolean vertical = checkBoxVertical.isChecked();
					int fontFamily = family1.getSelectedItemPosition();
					int fontStyle = style1.getSelectedItemPosition();
					def.fontPath = act.fontPath;
					// A new instance for each conversion, since bmp2poly keeps its bitmap and mask
					// in instance fields.
					new PolyLib().text2poly(fv, text, def.text_poly_font_size, vertical, fontFamily, fontStyle, act.fontPath);
					act.def.save(act);
					act.check_invalidate();
				}
				break;
			default:
				return;
		}
		dialog.dismiss();
	}

	//
	//  For Android 5.0 (API 21) and later: the outline comes from a TTF font through txtbz.
	//
	static void showDialogTTF(JpgEditActivity act, String text0) {
		JpgEditDef def = act.def;
		LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
		act.top_view = (LinearLayout)inflater.inflate(R.layout.jpg_edit_ttf2poly, null);
		act.dialog = new Dialog(act, android.R.style.Theme_Holo_Dialog);
		act.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		act.dialog.setContentView(act.top_view);
		EditText editText = act.dialog.findViewById(R.id.editText);
		editText.setText(text0);

		Window w;
		w = act.dialog.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.screenBrightness = -1;
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.x = 0;
		lp.y = 100;
		w.setAttributes(lp);
		editText = act.top_view.findViewById(R.id.editTextFontSize);
		editText.setText(Integer.toString(act.def.text_poly_font_size));
		Button buttonChooseUserFont = act.top_view.findViewById(R.id.buttonChooseUserFont);
		if (def.fontPath != null && def.fontPath.length() > 0) {
			buttonChooseUserFont.setText(def.fontPath);
		}
		buttonChooseUserFont.setOnClickListener(v -> {
			Intent it = new Intent(act, TTFMenuActivity.class);
			act.startActivityForResult(it, JpgEditActivity.REQ_FONT);
		}); 
		act.dialog.show();
	}

            //On click action for the ttf2poly dialog.
	public static void onClickTTF2poly(JpgEditActivity act, View v) {
		final FilterView fv = act.filterView;
		final Dialog dialog = act.dialog;
		final View top_view = act.top_view;
		int id = v.getId();
		switch (id) {
			case R.id.buttonCancel:
				break;
			case R.id.buttonOK:
				EditText editText = dialog.findViewById(R.id.editText);
				String text = editText.getText().toString();
				CheckBox checkBoxScriptFontMerge = dialog.findViewById(R.id.checkBoxScriptFontMerge);
				if (text.length() > 0) {
					final CheckBox checkBoxVertical = top_view.findViewById(R.id.checkBoxVertical);
					editText = dialog.findViewById(R.id.editTextFontSize);
					final JpgEditDef def = act.def;
					// An empty or non-numeric size keeps the size shown when the dialog opened.
					try {
						def.text_poly_font_size = Integer.parseInt(editText.getText().toString());
					} catch (NumberFormatException e) {
					}
					if (def.text_poly_font_size < 16) {
						def.text_poly_font_size = 16;
					}
					String str = null;
					Button buttonChooseUserFont = act.top_view.findViewById(R.id.buttonChooseUserFont);
					str = act.fontPath;
					if (str != null && str.length() == 0) {
						str = null;
					}
					boolean vertical = checkBoxVertical.isChecked();
					// def.fontPath is replaced only by a real path, so a saved path stays when
					// none is chosen, even though txtbz then gets null.
					if (str != null) {
						def.fontPath = str;
					}
					String dirPath = new CopyFiles(act).get_dir_path();
					CopyFiles.ttf_so("svgaf");
					CopyPaste.addTextOutline(fv, txtbz(dirPath, text, def.text_poly_font_size, vertical, str), checkBoxScriptFontMerge.isChecked());
					act.def.save(act);
					act.check_invalidate();
				}
				break;
			default:
				return;
		}
		dialog.dismiss();
	}

	static native String txtbz(String dir, String txt, int fontSize, boolean isVertical, String TTF_path);
	/**
	 * Rotates the vector by the angle whose cosine and sine are given: (1,0) with cos 0 and sin -1
	 * gives (0,-1).
	 */
	static PointD rotate(double x, double y, double cos1, double sin1) {
		return new PointD((x * cos1 - y * sin1),
			(x * sin1 + y * cos1));
	}

	static class PointD {
		double x, y;
		PointD(double x1, double y1) {
			this.x = x1; this.y = y1;
		}
		PointD() {

		}
	}
	//
	//  crossing of p1-p2 and p1-p0, both shifted by ofs and extended by len both ways
	//
	static PointF gen_shift_point(PointF p0, PointF p1, PointF p2, float ofs, float len) {	
		PointF f = null;

		double dx = p2.x - p1.x, dy = p2.y - p1.y;
		double dist = Math.sqrt(dx * dx + dy * dy);
		dx = dx / dist;
		dy = dy / dist;
		PointD m1 = new PointD();
		// shift p1-p2 along its normal
		PointD n1 = rotate(dx, dy, 0, -1);
		m1.x = p1.x + n1.x * ofs;
		m1.y = p1.y + n1.y * ofs;
		// extend parallel segment by len
		PointD q1 = new PointD(), q2 = new PointD();
		q1.x = (float)(m1.x + dx * len);
		q1.y = (float)(m1.y + dy * len);
		q2.x = (float)(m1.x - dx * len);
		q2.y = (float)(m1.y - dy * len);

		dx = p0.x - p1.x;
		dy = p0.y - p1.y;
		dist = Math.sqrt(dx * dx + dy * dy);

		dx = dx / dist;
		dy = dy / dist;

		// shift p1-p0 along its normal, the other way round
		n1 = rotate(dx, dy, 0, 1);

		m1.x = p1.x + n1.x * ofs;
		m1.y = p1.y + n1.y * ofs;

		// extend parallel segment by len
		PointD q3 = new PointD(m1.x + dx * len, m1.y + dy * len);
		PointD q4 = new PointD(m1.x - dx * len, m1.y - dy * len);
		PointF pt = new PointF();
		int n = PolyLib.get_line_intersection(q1.x, q1.y, q2.x, q2.y, q3.x, q3.y,
						      q4.x, q4.y, pt);
		if (n != 0) {
			f = pt;
		}
		return f;
	}

	/**
	 * With isOut true a point outside pts is accepted, and with isOut false a point inside, since
	 * the test is pointInside xor isOut. A 0.1 shift first shows which side the normals face. If it
	 * is the wrong side, p0 and p2 are swapped, which flips both normals. Returns null when
	 * neither side gives an acceptable point.
	 */
	static PointF gen_shift_point(ArrayList<PointF> pts, PointF p0, PointF p1, PointF p2, float ofs, float len, boolean isOut) {
		PointF pt;
		// A 0.1 shift tests which side the normals face before the full offset is applied.
		pt = gen_shift_point(p0,p1,p2, 0.1f, len);
		if (pt != null && (pointInside(pts, pt) ^ isOut)){
			pt = gen_shift_point(p0,p1,p2,ofs,len);
			if (pt == null || !(pointInside(pts, pt) ^ isOut)) {
				pt = null;
			}
		}
		else {
			// otherwise shift with p0 and p2 swapped
			pt = PolyLib.gen_shift_point(p2, p1, p0, ofs, len);
			if (pt == null || !(pointInside(pts, pt) ^ isOut)) {
				pt = null;
			}
		}
		return pt;
	}
	/**
	 * Like line_reduce, but it skips pt1 when it coincides with pt0, and when the distances to pt1
	 * and to pt2 differ by more than half the first. Example: (0,0),(1,0),(2,0) gives -1 and keeps
	 * (1,0), while (0,0),(2,0),(3,0) gives -0.5 and removes (2,0).
	 */
	static void line_reduce_pts(ArrayList<PointF> path) {
		if (path.size() < 3) {
			return;
		}
		int i0, i1, i2;
		ArrayList<PointF> del = new ArrayList<>();
		for (i0 = 0; i0 < path.size(); ++i0) {
			PointF pt0 = path.get(i0);
			i1 = (i0 + 1) % path.size();
			PointF pt1 = path.get(i1); 
			i2 = (i0 + 2) % path.size();
			PointF pt2 = path.get(i2); 
			float dx0 = pt1.x - pt0.x;
			float dy0 = pt1.y - pt0.y;
			float dx1 = pt2.x - pt0.x;
			float dy1 = pt2.y - pt0.y;	
			double l2 =  Math.sqrt(dx0 * dx0 + dy0 * dy0);
			double l22 =  Math.sqrt(dx1 * dx1 + dy1 * dy1);
			double dh;
			if (l2 == 0)  {
				continue;
			}
			dh = (l2 - l22) / l2;
			if (Math.abs(dh) > 0.5) {
				continue;
			}
			dh = dx0*dx1 + dy0*dy1;
			dh /= l2;
			dh /= l22;
			if (Math.abs(dh - 1) < 0.0001) {
				del.add(pt1);
			}
		}
		for (PointF k:del) {
			path.remove(k);
		}
	}
	static void del_adj_same_pts(ArrayList<PointF> pls) {
	    // delete adjacent duplicate points
		int pN = pls.size();
		// by identity: removeAll with a list would take every point at those coordinates
		Set<PointF> del = Collections.newSetFromMap(new IdentityHashMap<>());
		// The list wraps, so when the last point equals the first, the first is removed.
		for (int i = 0; i < pN; ++i) {
			PointF pt0 = pls.get(i);
			PointF pt1 = pls.get((i+1) % pN);
			if (pt1.x == pt0.x && pt1.y == pt0.y) {
				del.add(pt1);
			}
		}
		pls.removeAll(del);
	}
	/**
	 * Removes the small loops made where the path crosses itself. For each pair of non-adjacent
	 * edges that meet, the vertices on the short side are deleted, provided that side has under a
	 * quarter of the points. Deletion is by identity and happens after the scan. Returns the same
	 * list it was given, changed in place.
	 */
	static ArrayList<PointF> delCycles(ArrayList<PointF> path, float ofs1) {
		del_adj_same_pts(path);
		int pN = path.size();
		ArrayList<PointF> msP = path;
		// With three points every pair of edges is adjacent, so there is nothing to test.
		if (path.size() < 4) {
			return msP;
		}
		int i,j,n;
		int st, end;
		int m;
		int kj, kiP1 = 0;
		PointF pt0i, pt1j, pt0P1, pt1P1, pt;
		Set<PointF> del = Collections.newSetFromMap(new IdentityHashMap<>());
		// detect cycles by intersecting lines
		for (i = 0; i < pN - 1; ++i) {
			pt0i = path.get(i); 
			kiP1 = (i+1 ) % pN;
			pt0P1 = path.get(kiP1);	
			for (j = kiP1; j < pN; ++j) {
				kj = (j+1) % pN;
				// adjacent lines can be ignored.
				if (j == kiP1 || kj == i) {
					continue;
				}
				pt1j = path.get(j);
				pt1P1 = path.get(kj);
				if (kj == i || kj == kiP1) {
					continue;
				}
				n = PolyLib.get_line_intersection (pt0i.x, pt0i.y, pt0P1.x, pt0P1.y, pt1j.x, pt1j.y,  pt1P1.x, pt1P1.y, null);
				if (n == 0) {
					continue;
				}
				// delete the points of the short side of the loop closed by the crossing
				m = j - i;
				// Example with pN 20: i 2 and j 5 give m 3, under 5, so indices 3 to 5 go; i 1 and
				// j 18 give m 17, over 15, so indices 19, 20 and 21, wrapped to 19, 0 and 1, go.
				if (m > pN * 3 / 4) {
					st = j + 1;
					end = i + pN;
				}
				else if (m < pN / 4) {
					st = i + 1;
					end = j;
				}
				else {
					// no short side: nothing is deleted
					st = 0;
					end = -1;
				}
				for (m = st; m <= end; ++m) {
					pt = path.get(m % pN);
					del.add(pt);
				}
			}
		}
		path.removeAll(del);
		pN = path.size();
		return msP;
	}




	/**
	 * Drops points closer than sqrt 0.5 to the next point, merges collinear runs, and then moves
	 * each vertex ofs away from the outline, outward when isOut is true and inward otherwise.
	 * Returns null when th is interrupted or when fewer than three points survive.
	 */
	static ArrayList<PointF> resize(ArrayList<PointF> ps, float ofs, boolean isOut, Thread th) {
		int pN = ps.size();
		PointF pt,pt0,pt1;
		ArrayList<PointF> msP = new  ArrayList<>();
		// Delete points too close.
		for (int i = 0; i < pN; ++i) {
			pt0 = ps.get(i);
			pt1 = ps.get((i+1) % pN);
			float dist2 = (pt0.x - pt1.x) * (pt0.x - pt1.x) + (pt0.y - pt1.y) * (pt0.y - pt1.y);
			if (dist2 < 0.5f) {
				continue;
			}
			msP.add(pt0);
		}
		PolyLib.line_reduce_pts(msP);
		RectF bb = PolyLib.get_bbox(msP);
		// The larger side of the box is the half-length of the shifted lines, enough for them to
		// meet across the outline.
		float maxLen = Math.max(bb.width(), bb.height());
		if (isOut) {
			bb.left -= ofs + 0.5f;
			bb.top -= ofs + 0.5f;
			bb.right += ofs + 0.5f;
			bb.bottom += ofs + 0.5f;
		}
		else {
			bb.left += ofs - 0.5f;
			bb.top += ofs - 0.5f;
			bb.right += -ofs + 0.5f;
			bb.bottom += -ofs + 0.5f;
		}
		pN = msP.size();
		ArrayList<PointF> grown = new ArrayList<>();
		for (int i = 0; i < pN; ++i) {
			pt0 = msP.get((i-1+pN)%pN);
			pt1 = msP.get(i);
			pt =  msP.get((i+1) % pN);
			// Checked once per vertex, so a long offset on another thread can be stopped.
			if(th != null && th.isInterrupted()) {
				return null;
			}
			PointF ipt = PolyLib.gen_shift_point(msP, pt0, pt1, pt, ofs, maxLen,  isOut);
			if (ipt == null) {
				continue;
			}
			// drop a shifted point closer than ofs to any edge
			int k;
			for (k = 0; k < pN; ++k) {
				PointF pL0P1 = msP.get(k);
				PointF pL1P1 = msP.get((k+1) % pN);
				float dist = PolySel.point_line_dist(pL0P1, pL1P1, ipt);
				// A shifted point closer than ofs - 0.2 to any edge of the reduced outline is
				// dropped: with ofs 5, anything within 4.8 goes. A negative or NaN distance is not
				// counted.
				if (!(dist >= 0) || !(dist < (double) ofs - 0.2)) {
					continue;
				}
				break;
			}
			if (k < pN) {
				continue;
			}
			grown.add(ipt);
		}
		msP = grown;
		// Run twice because removing one loop can bring out crossings in the points left.
		msP = delCycles(msP, ofs);
		msP = delCycles(msP, ofs);
		if (msP.size() < 3) {
			msP = null;
		}
		return msP;
	}
	
	/**
	 * Inward offset that stops when th is interrupted; the overloads without a thread run to the
	 * end.
	 */
	static ArrayList<PointF> shrink(ArrayList<PointF> ps, float ofs, Thread th) {
		return resize(ps, ofs, false, th);
	}
	static ArrayList<PointF> grow(ArrayList<PointF> ps, float ofs, Thread th) {
		return resize(ps, ofs, true, th);
	}

	static  ArrayList<PointF> shrink(ArrayList<PointF> ps, float ofs) {
		return resize(ps, ofs, false, null);
	}
	static  ArrayList<PointF> grow(ArrayList<PointF> ps, float ofs) {
		return resize(ps, ofs, true, null);
	}

	/**
	 * Button ids, matched by index with str_ttf.
	 */
	static int [] ttf_ids = new int [] {
		R.id.imageButtonSpade,
		R.id.imageButtonHeart,
		R.id.imageButtonDiamond,
		R.id.imageButtonClub,};
	/**
	 * Tab-separated outline tokens, passed to PolySel.add_Poly_str after splitting.
	 */
	static String[] str_ttf = new String [] {
		"bz\tQ\t552\t-426\t552\t-271\tQ\t432\t-271\t369\t-271\tQ\t337\t-297\t348\t-247\tL\t361\t-204\tQ\t235\t-204\t248\t-247\tQ\t259\t-297\t228\t-271\tQ\t164\t-271\t44\t-271\tQ\t44\t-426\t44\t-472\tQ\t67\t-508\t91\t-543\tQ\t136\t-588\t202\t-654\tQ\t231\t-692\t261\t-730\tQ\t299\t-806\t335\t-730\tQ\t364\t-692\t394\t-654\tQ\t460\t-588\t505\t-543\tQ\t529\t-508\t552\t-472",
		"bz\tQ\t1234\t-1187\t1234\t-1047\tQ\t1097\t-896\t1058\t-851\tQ\t980\t-775\t903\t-701\tQ\t874\t-671\t763\t-546\tQ\t659\t-339\t555\t-552\tQ\t446\t-671\t415\t-703\tQ\t335\t-779\t258\t-857\tQ\t212\t-906\t167\t-955\tQ\t126\t-1033\t86\t-1113\tQ\t86\t-1187\t86\t-1254\tQ\t98\t-1314\t112\t-1373\tQ\t143\t-1430\t176\t-1488\tQ\t237\t-1523\t301\t-1557\tQ\t387\t-1557\t542\t-1557\tQ\t616\t-1465\t636\t-1439\tQ\t661\t-1404\t665\t-1410\tQ\t671\t-1420\t679\t-1430\tQ\t690\t-1445\t700\t-1459\tQ\t704\t-1465\t778\t-1557\tQ\t935\t-1557\t1021\t-1557\tQ\t1083\t-1523\t1146\t-1490\tQ\t1177\t-1430\t1208\t-1373\tQ\t1220\t-1314\t1234\t-1254\n",
		"bz\tQ\t558\t-490\t556\t-488\tQ\t536\t-470\t518\t-451\tQ\t499\t-434\t482\t-416\tQ\t458\t-392\t436\t-368\tQ\t421\t-350\t370\t-286\tQ\t302\t-172\t239\t-275\tQ\t179\t-350\t164\t-368\tQ\t141\t-392\t118\t-416\tQ\t100\t-434\t82\t-451\tQ\t63\t-470\t45\t-488\tQ\t43\t-490\t131\t-572\tQ\t179\t-631\t235\t-698\tQ\t301\t-808\t305\t-800\tQ\t323\t-771\t343\t-741\tQ\t371\t-698\t401\t-655\tQ\t421\t-631\t441\t-607\tQ\t475\t-571\t508\t-536\tQ\t532\t-513\t557\t-490",
		"bz\tQ\t589\t-406\t589\t-349\tQ\t550\t-309\t513\t-269\tQ\t453\t-269\t429\t-269\tQ\t397\t-280\t366\t-293\tQ\t352\t-313\t359\t-267\tL\t378\t-204\tQ\t251\t-204\t271\t-266\tQ\t278\t-311\t264\t-291\tQ\t233\t-279\t202\t-269\tQ\t178\t-269\t118\t-269\tQ\t80\t-309\t43\t-349\tQ\t43\t-406\t43\t-460\tQ\t73\t-503\t105\t-547\tQ\t161\t-547\t183\t-547\tQ\t196\t-541\t166\t-577\tQ\t166\t-631\t166\t-687\tQ\t211\t-729\t257\t-772\tQ\t316\t-772\t374\t-772\tQ\t419\t-729\t465\t-687\tQ\t465\t-631\t465\t-580\tQ\t434\t-540\t449\t-547\tQ\t471\t-547\t527\t-547\tQ\t558\t-503\t589\t-460",
	};
	/**
	 * Finds the index of the clicked id. An unknown id returns without adding anything; otherwise
	 * the outline is built into a new PolySel, set with half the selection window height, added to
	 * the view and selected.
	 */
	static void addTTFS(FilterView fv, int id) {
		PolySel p = new PolySel(fv);
		int i = 0;
		for (;;++i) {
			if (i >= ttf_ids.length) {
				break;
			}
			if (ttf_ids[i] == id) {
				break;
			}
		}
		String s2 = null;
		if (i < ttf_ids.length) {
			s2 = str_ttf[i];
		}
		if (s2 == null) {
			return;
		}
		String []s = s2.split("\t");
		PolySel.add_Poly_str(fv, p, s, 0, false);
		p.set(0,0, fv.sel_win.h / 2.0f, fv.sel_win.h / 2.0f);
		fv.objList.add(p);
		fv.select_obj(p);
	}
}
