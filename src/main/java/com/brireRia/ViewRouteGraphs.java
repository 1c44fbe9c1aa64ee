package com.brireRia;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Path;

/**
 * The graphs of a route: ViewAreaGraphs' elevation graph, with the same pan and zoom, drawn as an
 * open line, and over it the speed in km/h when showSpeedGraph is set.
 */
public class ViewRouteGraphs extends ViewAreaGraphs {

	public RouteData routeData;
	public boolean showSpeedGraph = true;

	private double maxSpeed = 10;   // km/h at the top of the speed scale
	private int speedStep = 5;

	public ViewRouteGraphs(Activity context) {
		super(context);
	}

	public void setRouteData(RouteData data) {
		this.routeData = data;
		if (data.routeLength <= 0)
			data.routeLength = (float)Utility.calculateRouteLength(data.routeLocations);

		// The route goes in as an area whose perimeter is the route length, so the x scale spans
		// the route. The closing offset back to the first point is dropped.
		AreaData area = new AreaData();
		area.areaLocations = data.routeLocations;
		area.perimeter = data.routeLength;
		setAreaData(area);
		if (this.pointOffsets.size() > 1)
			this.pointOffsets.remove(this.pointOffsets.size() - 1);

		// Speeds are m/s; the scale tops out at the next multiple of 10 km/h above the maximum.
		double max = 0;
		for (int i = 0; i < data.routeLocations.size(); i++) {
			if (data.routeLocations.get(i).speed * 3.6 > max)
				max = data.routeLocations.get(i).speed * 3.6;
		}
		this.maxSpeed = (((int)max)/10)*10 + 10;
		if (this.maxSpeed <= 50)
			this.speedStep = 5;
		else if (this.maxSpeed <= 100)
			this.speedStep = 10;
		else
			this.speedStep = 25;
	}

	@Override
	public void onDraw(Canvas canvas) {
		synchronized (this.locker) {
			super.onDraw(canvas);
			if (!this.showSpeedGraph)
				return;

			float axisY = this.screenHeight - this.bottomOffset;
			double pixelsPerKmh = (this.graphHeight * 0.80) / this.maxSpeed;
			canvas.drawText("Speed", this.screenWidth - this.rightOffset - 40f * this.density, 15, this.dp_paint7);
			canvas.drawText("km/h", this.screenWidth - this.rightOffset, this.topOffset - 12, this.dp_paint7);
			for (int val = this.speedStep; axisY - val * pixelsPerKmh > this.topOffset; val += this.speedStep)
				canvas.drawText("" + val, this.screenWidth - this.rightOffset, (float)(axisY - val * pixelsPerKmh), this.dp_paint7);

			// Points sit at the same x as the elevation graph's; the line stops at the first point
			// past the right edge and is clipped at the y axis.
			Path pathSpeed = new Path();
			double currentX = this.leftOffset + this.xOffset;
			int n = this.routeData.routeLocations.size();
			for (int i = 0; i < n; i++) {
				float y = (float)(axisY - this.routeData.routeLocations.get(i).speed * 3.6 * pixelsPerKmh);
				if (i == 0)
					pathSpeed.moveTo((float)currentX, y);
				else
					pathSpeed.lineTo((float)currentX, y);
				if (currentX > this.screenWidth || i == n - 1)
					break;
				currentX += this.pointOffsets.get(i).getX() * this.pixelsPerMeterX;
			}
			canvas.save();
			canvas.clipRect(this.leftOffset, 0, this.screenWidth, this.screenHeight);
			canvas.drawPath(pathSpeed, this.paint_LineSpeed);
			canvas.restore();
		}
	}
}
