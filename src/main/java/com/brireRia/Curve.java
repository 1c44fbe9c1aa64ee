/*
 * Keeps a named, ordered list of LogicPoint vertices with index-based insert, replace and remove,
 * and measures the length of the open path through them.
 */
package com.brireRia;

import java.util.ArrayList;

public class Curve
{
	private String name = "Polygon";	
	
	private ArrayList<LogicPoint> points = new ArrayList<LogicPoint>();
			
	public Curve(String curveName) 
	{	
		name = curveName;
	}
		
	public String getPoligonName()
	{
		return name;
	}
	
	public void setPoligonName(String name)
	{
		this.name = name;			
	}
	   
	public LogicPoint getPoint(int index)
	{
		return points.get(index);
	}
	
	public void addPoint(LogicPoint point)
	{
		points.add(point);
	}
	
	public int getNumberOfPoints()
	{
		return points.size();
	}
	
	public void setPointAt(int position, LogicPoint point)
	{
		points.set(position, point);
	}
	
	public void insertPointAt(int position, LogicPoint point)
	{
		points.add(position, point);
	}
	
	public void removePointAt(int position)
	{
		points.remove(position);			
	}
	
	public void removePoint(LogicPoint point)
	{
		// Removes the first element that equals point; nothing changes when no element matches.
		points.remove(point);			
	}
	
	public void removeAllPoints()
	{
		points.clear();			
	}
	
	/**
	 * Sums the straight-line distances between consecutive points without closing back to the
	 * first point. For example, (0,0), (3,4), (3,10) gives 5 + 6 = 11, and fewer than two points
	 * give 0. Each segment is computed in float precision before it is added to the double total.
	 */
	public double getCurveLength()
	{
		double length = 0;  
		
		float dx;		
		float dy;
				
		for(int i = 0; i < points.size()-1; i++)
		{
			dx = (float)(points.get(i+1).getX() - points.get(i).getX());
			dy = (float)(points.get(i+1).getY() - points.get(i).getY());
			
			float len = (float)Math.sqrt(dx*dx + dy*dy);
			
			length = length + len;
		}		
		
		return length;
	}
	
	
}// end class
