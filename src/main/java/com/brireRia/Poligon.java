/*
 * Named, ordered list of LogicPoint vertices with index-based editing and a planar area computed
 * from x and y only; z is ignored.
 */
package com.brireRia;

import java.util.ArrayList;

public class Poligon {
	
	private String name = "Poligon";
	private ArrayList<LogicPoint> points = new ArrayList<LogicPoint>();
	
	public Poligon(String poligonName) {
		name = poligonName;
	}

	public String getPoligonName() {
		return name;
	}

	public void setPoligonName(String name) {
		this.name = name;
	}
	
	public LogicPoint getPoint(int index) {
		return points.get(index);
	}
	
	public void addPoint(LogicPoint point) {
		points.add(point);
	}
	
	public int getNumberOfPoints() {
		return points.size();
	}
	
	public void setPointAt(int position, LogicPoint point) {
		points.set(position, point);
	}
	
	public void insertPointAt(int position, LogicPoint point) {
		points.add(position, point);
	}
	
	public void removePointAt(int position) {
		points.remove(position);
	}
	
	/**
	 * LogicPoint does not override equals, so this removes the first entry that is the same
	 * object.
	 */
	public void removePoint(LogicPoint point) {
		points.remove(point);
	}
	
	public void removeAllPoints() {
		points.clear();
	}
	
	/**
	 * Shoelace formula: sums x[i]*y[j] - x[j]*y[i] with j wrapping to 0, halves it and drops the
	 * sign, so vertex direction does not matter. Square (0,0),(2,0),(2,2),(0,2) gives (0+4+4+0)/2
	 * = 4; fewer than three points give 0.
	 */
	public double getPoligonAreaSize() {
		double Area = 0;
		for (int i = 0; i < points.size(); i++) {
			int j = (i + 1) % points.size();
			Area += points.get(i).getX() * points.get(j).getY();
			Area -= points.get(j).getX() * points.get(i).getY();
		}
		Area /= 2.0;
		if (Area < 0)
			Area = -Area;
		return Area;
	}
}
