/*
 * An osmdroid overlay that draws nothing and only watches touches: dragging the map clears
 * MercedesMain.refreshmapall, and hides MercedesMain.car and stops its animation.
 */
package com.misanor.mercedes.driver;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapOverlay extends Overlay {

	public MapOverlay(Context ctx) {
		super(ctx);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		// Returns false in every case, so the event still reaches the map and other overlays and
		// panning keeps working.
		if (e.getAction() == MotionEvent.ACTION_MOVE ) {
			MercedesMain.refreshmapall = false;
	        MercedesMain.car.setVisibility(View.INVISIBLE);
	        MercedesMain.car.clearAnimation();
		}
		return false;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
