/*
 * Selects the area of colour-similar pixels around a reference pixel and turns its boundary into
 * polygons. flood starts a background thread that floods outward from (refx, refy), marking
 * visited pixels in the bw bit grid and collecting non-matching neighbours as border nodes. Border
 * nodes that touch, diagonals included, are linked into a graph, and branches are pruned until
 * only nodes on rings are left. The longest ring becomes pts, and further rings become hole
 * PolySels. A progress dialog stays up until the thread finishes. stop_flood_thread runs before
 * each new thread because the thread writes bw, pts and holes.
 */
package com.brarinor.andcamera;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class ColorAdjPolySel extends PolySel {
	/**
	 * Reference pixel whose colour the flood matches against.
	 */
	int refx, refy;
	boolean changed;
	Bitmap jpg_bmp;
	/**
	 * Per-channel tolerance in 0–255 units; a pixel matches when each channel is within 10 of the
	 * reference.
	 */
	float Tr=10, Tg=10, Tb=10;
	float refr, refg, refb;
	/**
	 * One bit per pixel, indexed [y][x>>3].
	 */
	byte[][] bw;
	Thread flood_thread;
	ProgressDialog progress;
	ColorAdjPolySel(FilterView view, int x, int y) {
		super(view);
		type=Obj.TypeColorAdjPolySel;
		refx=x;
		refy=y;
		rect_mode=false;
	}
	/**
	 * Out-of-bitmap points are ignored; a valid point only marks changed and redraws, without
	 * flooding again.
	 */
	void flood_move(int x, int y) {
		if(x<0 || y<0) return;
		if(x>=jpg_bmp.getWidth() || y>= jpg_bmp.getHeight()) {
			return;
		}
		refx=x;
		refy=y;
		changed=true;
		fv.invalidate();
	}
	/**
	 * Example: x=13 sets bit 5 of byte 1 in row y.
	 */
	void set_bw(int x, int y) {
		byte[] row=bw[y];
		int base=x>>3;
		int idx=x%8;
		row[base]|=1<<idx;
	}
	boolean get_bw(int x, int y) {
		byte[] row=bw[y];
		int base=x>>3;
		int idx=x%8;
		return ((1<<idx) & row[base]) !=0;
	}
	/**
	 * Waits for the thread to end, so two floods never write the shared fields at once.
	 */
	void stop_flood_thread() {
		if(flood_thread!=null && flood_thread.isAlive()) {
			flood_thread.interrupt();
			try {
				flood_thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	final int OK=0;
	final int VISITED=1;
	final int BORDER=2;
	/**
	 * Only flooded pixels are marked visited, so one border pixel can be reported by several
	 * neighbours; duplicates are removed after the flood.
	 */
	int accept(int x, int y) {
		if(get_bw(x, y)) {
			return VISITED;
		}
		int rgb=jpg_bmp.getPixel(x, y);
		float r=Color.red(rgb);
		float g=Color.green(rgb);
		float b=Color.blue(rgb);
		boolean in=Math.abs(r-refr)<=Tr && Math.abs(g-refg)<=Tg && Math.abs(b-refb)<=Tb;
		if(in) {
			return OK;
		}
		return BORDER;
	}
	class Node {
		public Node(int px, int py) {
			x=px; y=py;
		}
		int x, y;
		ArrayList<Node> link=new ArrayList<Node>();
		boolean vi;
		Node prev;
	}
	/**
	 * Drops the middle node of three consecutive collinear nodes, wrapping around the ring. For
	 * (0,0),(1,0),(2,0), cos = 2/(1·2) = 1, so (1,0) goes. Removals wait until the scan ends so
	 * the indices stay valid.
	 */
	void line_reduce(ArrayList<Node> path) {
		if(path.size()<3) return;
		ArrayList<Node> rm=new ArrayList<Node>();
		int n=path.size();
		for(int i=0;i<n;i++) {
			Node p=path.get(i);
			Node p1=path.get((i+1)%n);
			Node p2=path.get((i+2)%n);
			int x1=p1.x-p.x;
			int y1=p1.y-p.y;
			int x2=p2.x-p.x;
			int y2=p2.y-p.y;
			double cos=(x1*x2+y1*y2);
			double d1=x1*x1+y1*y1;
			d1=Math.sqrt(d1);
			cos=cos/d1;
			double d2=x2*x2+y2*y2;
			d2=Math.sqrt(d2);
			cos=cos/d2;
			if(Math.abs(cos-1)<0.0001) {
				rm.add(p1);
			}
		}
		for(Node p:rm) {
			path.remove(p);
		}
	}
	void pathNode2Point(ArrayList<Node> path, ArrayList<PointF> pts) {
		pts.clear();
		for(Node p : path) {
			pts.add(new PointF(p.x, p.y));
		}
	}
	/**
	 * The list runs from n back along prev to the node where the search started.
	 */
	ArrayList<Node> get_path(Node n) {
		ArrayList<Node> path=new ArrayList<Node>();
		while(n!=null) {
			path.add(n);
			n=n.prev;
		}
		return path;
	}
	/**
	 * Depth-first search from h. Whenever a popped node links back to h, its prev chain closes a
	 * ring, and the longest ring is kept. prev and vi are reset first because earlier calls leave
	 * them set.
	 */
	ArrayList<Node> longest_ring(ArrayList<Node> pts, Node h) {
		ArrayList<Node> longest_path=new ArrayList<Node>();
		ArrayList<Node> stack=new ArrayList<Node>();
		for(Node p : pts) {
			p.prev=null;
			p.vi=false;
		}
		stack.add(h);
		while(stack.size()>0) {
			int top=stack.size()-1;
			Node org=stack.get(top);
			stack.remove(top);
			org.vi=true;
			for(Node n : org.link) {
				if(n==h) {
					ArrayList<Node> nodes=get_path(org);
					if(nodes.size()>longest_path.size()) {
						longest_path=nodes;
					}
				}
				// vi is set on pop, not push, so a node can be pushed again and its prev taken by
				// the later pusher.
				if(n.vi)
					continue;
				n.prev=org;
				stack.add(n);
			}
		}
		return longest_path;
	}
	/**
	 * A node with fewer than two links cannot lie on a ring. Removing one can drop a neighbour
	 * below two, so passes repeat until one removes nothing.
	 */
	void clean_non_ring(ArrayList<Node> edges) {
		ArrayList<Node> rm=new ArrayList<Node>();
		do {
			rm.clear();
			for(Node n : edges) {
				if(n.link.size()<2) {
					for(Node nn :n.link) {
						nn.link.remove(n);
					}
					rm.add(n);
					n.link=null;
				}
			}
			for(Node n : rm) {
				edges.remove(n);
			}
		} while(rm.size()>0);
	}
	/**
	 * Compares every pair. A squared distance of 1 or 2 links horizontal, vertical and diagonal
	 * neighbours.
	 */
	void gen_graph(ArrayList<Node> edges) {
		for(int i=0;i<edges.size()-1;i++) {
			Node ni=edges.get(i);
			for(int j0=i+1;j0<edges.size();j0++) {
				Node nj=edges.get(j0);
				int Dx=ni.x-nj.x;
				int Dy=ni.y-nj.y;
				if(Dx*Dx+Dy*Dy<=2) {
					// connected
					ni.link.add(nj);
					nj.link.add(ni);
				}
			}
		}
		if(flood_thread.isInterrupted()) {
			return;
		}
		clean_non_ring(edges);
	}
	/**
	 * Unlinks path nodes from their neighbours and removes them, so later searches cannot reuse
	 * them.
	 */
	void del_path_from_pts(ArrayList<Node> pts, ArrayList<Node> path) {
		for(Node n : path) {
			for(Node nn : n.link) {
				nn.link.remove(n);
			}
			n.link=null;
			n.prev=null;
			pts.remove(n);
		}
	}
	/**
	 * Tries each node as a start and stops early once a ring covers more than half of the
	 * remaining nodes. It returns null when no ring is found; otherwise the ring is removed,
	 * simplified, and the leftovers pruned.
	 */
	ArrayList<Node> find_best(ArrayList<Node> pts) {
		int max_s=0;
		ArrayList<Node> longest_path=null;
		for(Node p : pts) {
			ArrayList<Node> path=longest_ring(pts, p);
			if(path==null || path.size()<=max_s)
				continue;
			max_s=path.size();
			longest_path=path;
			if(path.size()>pts.size()/2) {
				break;
			}
			if(flood_thread.isInterrupted())
				return null;
		}
		if(longest_path!=null) {
			del_path_from_pts(pts, longest_path);
			line_reduce(longest_path);
			clean_non_ring(pts);
		}
		return longest_path;
	}
	/**
	 * True when every node has exactly two links, i.e. the nodes form a cycle with no branches.
	 */
	boolean is_pure_hole(ArrayList<Node> pts) {
		for(Node p : pts) {
			if(p.link.size()!=2) {
				return false;
			}
		}
		return true;
	}
	/**
	 * After each hole is removed, the scan restarts because pts has changed. It ends when a full
	 * pass finds no branch-free ring of three or more nodes.
	 */
	void find_pure_holes(ArrayList<Node> pts, ArrayList<ArrayList<Node>> holes) {
		while(true) {
			boolean got=false;
			for(Node p : pts) {
				if(flood_thread.isInterrupted()) {
					return;
				}
				ArrayList<Node> path=longest_ring(pts, p);
				if(!is_pure_hole(path) || path.size()<3) {
					continue;
				}
				holes.add(path);
				del_path_from_pts(pts, path);
				line_reduce(path);
				got=true;
				break;
			}
			if(!got) {
				clean_non_ring(pts);
				return;
			}
		}
	}
	void flood() {
		jpg_bmp=fv.update_jpg_bmp();
		stop_flood_thread();
		if(progress==null) {
			progress = ProgressDialog.show(fv.act, null, Util.Rstr(fv.act, R.string.Processing), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					stop_flood_thread();
					progress=null;
				}
			});
			progress.setCancelable(true);
		}
		flood_thread=new Thread(new Runnable() {
			@Override
			public void run() {
				int rgb=jpg_bmp.getPixel(refx, refy);
				refr=Color.red(rgb);
				refg=Color.green(rgb);
				refb=Color.blue(rgb);
				// Rows are one byte-group wider and one row taller than the bitmap, because the
				// right and bottom edge checks read bw at x = width and y = height.
				int bw_wd=(jpg_bmp.getWidth()+1+7)/7; // bw is for mark visited pixel. 
				int bw_high=jpg_bmp.getHeight()+1;
				bw=new byte[bw_high][bw_wd];
				ArrayList<Point> begin_pts=new ArrayList<Point>();
				ArrayList<Point> next_pts=new ArrayList<Point>();
				begin_pts.add(new Point(refx, refy));
				ArrayList<Node> graph_edges=new ArrayList<Node>();
				int bmp_wd=jpg_bmp.getWidth();
				int bmp_high=jpg_bmp.getHeight();
				// Breadth-first in generations: the lists swap, and each pass expands the points
				// queued by the previous one.
				while(true) {
					// flood all ok or edge pixels, accept edge pixels
					ArrayList<Point> temp=begin_pts;
					begin_pts=next_pts;
					next_pts=temp;
					begin_pts.clear();
					for(Point pt : next_pts) {
						if(flood_thread.isInterrupted())
							return;
						int x=pt.x;
						int y=pt.y;
						if(get_bw(x, y)) {
							continue;
						}
						set_bw(x, y);
						int xx, yy;
						int result;
						{
							xx=x-1;
							yy=y;
							if(x>0) {
								result=accept(xx, yy);
								if(result==OK) {
									begin_pts.add(new Point(xx, yy));
								}
								else if(result==BORDER) {
									graph_edges.add(new Node(xx, yy));
								}
							}
							else {
								graph_edges.add(new Node(0, y));
							}
						}
						{
							xx=x+1;
							yy=y;
							if(x<bmp_wd-1) {
								result=accept(xx, yy);
								if(result==OK) {
									begin_pts.add(new Point(xx, yy));
								}
								else if(result==BORDER) {
									graph_edges.add(new Node(xx, yy));
								}
							}
							else if(!get_bw(xx, yy)){
								graph_edges.add(new Node(xx, yy));
							}
						}
						{
							xx=x;
							yy=y-1;
							if(y>0) {
								result=accept(xx, yy);
								if(result==OK) {
									begin_pts.add(new Point(xx, yy));
								}
								else if(result==BORDER) {
									graph_edges.add(new Node(xx, yy));
								}
							}
							else {
								graph_edges.add(new Node(x, 0));
							}
						}
						{
							xx=x;
							yy=y+1;
							if(y<bmp_high-1) {
								result=accept(xx, yy);
								if(result==OK) {
									begin_pts.add(new Point(xx, yy));
								}
								else if(result==BORDER) {
									graph_edges.add(new Node(xx, yy));
								}
							}
							else if(!get_bw(xx, yy)){
								graph_edges.add(new Node(xx, yy));
							}
						}
					}
					// The flood ends when a generation queues no new matching pixels.
					if(begin_pts.size()==0) {
						break;
					}
				}
				// all edges have been retrieved; sort them and drop duplicates.
				Comparator<Node> comparator=new Comparator<Node>() {
				    @Override public int compare(Node p1, Node p2) {
				        int dif = p1.y - p2.y ;
				        if(dif!=0) return dif;
				        return p1.x - p2.x ;
				    }
				};
				
				// Sorting by y, then x, puts equal coordinates side by side, so comparing each
				// node with the one before it finds every duplicate.
				Collections.sort(graph_edges, comparator);
				ArrayList<Node> rm=new ArrayList<Node>();
				for(int i=1;i<graph_edges.size();i++) {
					Node cur=graph_edges.get(i);
					Node prev=graph_edges.get(i-1);
					if(cur.x==prev.x && cur.y==prev.y) {
						rm.add(cur);
					}
				}
				for(Node n : rm) {
					// remove matches by identity, since Node does not override equals, so only the
					// collected duplicate objects are removed.
					graph_edges.remove(n);
				}
				bw=null;
				gen_graph(graph_edges);
				if(flood_thread.isInterrupted()) {
					return;
				}
				// The first and longest ring becomes the outline; branch-free holes are taken
				// next, then any remaining rings with more than two nodes.
				ArrayList<Node> longest_ring=find_best(graph_edges);
				if(flood_thread.isInterrupted()) {
					return;
				}
				ArrayList<ArrayList<Node>> holes=new ArrayList<ArrayList<Node>>();
				find_pure_holes(graph_edges, holes);
				if(flood_thread.isInterrupted()) {
					return;
				}
				while(graph_edges.size()>2) {
					if(flood_thread.isInterrupted()) {
						return;
					}
					ArrayList<Node> ring=find_best(graph_edges);
					if(ring==null)
						break;
					if(ring.size()<=2) {
						// find_best has already removed these nodes, so the loop still shrinks
						// graph_edges.
						continue;
					}
					holes.add(ring);
				}
				if(flood_thread.isInterrupted()) {
					return;
				}
				if(longest_ring!=null) {
					// If no ring was found, pts keeps its previous points.
					pathNode2Point(longest_ring, pts);
				}
				// The holes found replace the previous flood's; with none found there are none.
				ColorAdjPolySel.this.holes=null;
				if(holes.size()>0) {
					ColorAdjPolySel.this.holes=new ArrayList<>();
					for(ArrayList<Node> hole_pts : holes) {
						PolySel hole=new PolySel(fv);
						hole.pts=new ArrayList<PointF>();
						pathNode2Point(hole_pts, hole.pts);
						ColorAdjPolySel.this.holes.add(hole);
					}
				}
				gen_bmp();
				changed=false;
				// The dialog is a view, so it is dismissed on the UI thread.
				fv.act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(progress!=null) {
							progress.dismiss();
							progress=null;
						}
					}
				});	
			}
		});
		flood_thread.start();
	}
}
