package com.brarinor.andcamera;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;

// a simple grid hash array of polygon edges

public class GridHash
{
	class Edge
	{
		Edge(PointF a, PointF b, int index){ this.a= a; this.b= b; this.index= index; }
		PointF a, b;
		int index;		// some identification to identify the original Path. 
	};

	/**
	 * Indexed [y][x]. Cells are created on first use, and null means an empty cell.
	 */
	ArrayList<Edge> hGrids[][];
	int hGridSize, xN, yN;

	GridHash(float imgW, float imgH, int hGridSize)
	{
		this.hGridSize= hGridSize;
		// Rounds up, then adds one extra cell so the ceil in grid_bbox stays in range at the far
		// edge. For example, imgW=100 with size 32 gives 5 columns; x=100 maps to ceil 4.
		xN= (int) ((imgW + hGridSize - 1) / hGridSize) + 1;
		yN= (int) ((imgH + hGridSize - 1) / hGridSize) + 1;
		hGrids= new ArrayList[yN][xN];
	}

	void addGrid_pts(ArrayList<PointF> pts)
	{
		int sz= pts.size();
		// The closing edge runs from the last point back to the first; index is the edge's
		// position in the point list.
		for(int i= 0; i < sz; i++)
			addEdge(pts.get(i), pts.get((i + 1) % sz), i);
	}

	// grid cells covered by the bounding box of a[xy] - b[xy], clamped to the grid
	Rect grid_bbox(float ax, float ay, float bx, float by)
	{
		int x0= (int) (Math.min(ax, bx) / hGridSize);
		if (x0 < 0)
			x0= 0;
		int y0= (int) (Math.min(ay, by) / hGridSize);
		if (y0 < 0)
			y0= 0;
		// Ceil makes a box ending exactly on a cell boundary also cover the next cell. For
		// example, 64/32 also takes cell 2.
		int x1= (int) Math.ceil(Math.max(ax, bx) / hGridSize);
		if (x1 >= xN)
			x1= xN - 1;
		int y1= (int) Math.ceil(Math.max(ay, by) / hGridSize);
		if (y1 >= yN)
			y1= yN - 1;
		return new Rect(x0, y0, x1, y1);
	}
	
	// adds the edge to every grid cell its bounding box covers
	void addEdge(PointF a, PointF b, int index)
	{
		Edge entry= new Edge(a, b, index);
		// An edge is stored in every cell its box covers, so the same Edge can come back from
		// several cells.
		Rect r= grid_bbox(a.x, a.y, b.x, b.y);
		for(int y= r.top; y <= r.bottom; y++){
			for(int x= r.left; x <= r.right; x++){
				ArrayList<Edge> list= hGrids[y][x];
				if (list == null){
					list= new ArrayList<Edge>();
					hGrids[y][x]= list;
				}
				list.add(entry);
			}
		}
	}

	// returns the edges whose bounding box lies within radius of the point; does NOT sort.
	ArrayList<Edge> find(float imgX, float imgY, float radius)
	{
		ArrayList<Edge> list= new ArrayList<Edge>();
		Rect r= grid_bbox(imgX - radius, imgY - radius, imgX + radius, imgY + radius);
		for(int y= r.top; y <= r.bottom; y++){
			for(int x= r.left; x <= r.right; x++){
				ArrayList<Edge> list2= hGrids[y][x];
				if (list2 == null)
					continue;
				for(Edge entry : list2){
					float min_x= Math.min(entry.a.x, entry.b.x);
					float min_y= Math.min(entry.a.y, entry.b.y);
					float max_x= Math.max(entry.a.x, entry.b.x);
					float max_y= Math.max(entry.a.y, entry.b.y);
					boolean intersect= true;
					// This is a box test widened by radius, not a true point-to-segment distance.
					if (imgX < min_x - radius
					|| imgY < min_y - radius
					|| imgX > max_x + radius
					|| imgY > max_y + radius)
						intersect= false;
					if (intersect == false)
						continue;
					// Removes duplicates caused by edges that span several cells; the check is a
					// linear scan.
					if (list.contains(entry) == false)
						list.add(entry);
				}
			}
		}
		return list;
	}
}
