// Stand-in for the Google Maps fragment (the map renderer is not served): a plain view that draws
// the map's polygons and markers on a flat background, no tiles, and hands a long press to the
// map's long-click listener and a tap on a marker to its marker-click listener.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private static final int MARKER_TOUCH_RADIUS = 24;
    private MapView view;
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new MapView(inflater.getContext());
        for (OnMapReadyCallback callback : waiting) getMapAsync(callback);
        waiting.clear();
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (view == null) {
            waiting.add(callback);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(view.map);
            }
        });
    }

    private static final class MapView extends View {
        final GoogleMap map = new GoogleMap(this);
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GestureDetector gestures;

        MapView(Context context) {
            super(context);
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (map.longClickListener != null)
                        map.longClickListener.onMapLongClick(map.getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    Marker marker = markerAt(e.getX(), e.getY());
                    // A tap on a marker does nothing more when the listener returns false or is
                    // unset; the real map then centres the camera and opens the marker's info
                    // window.
                    return marker != null && map.markerClickListener != null && map.markerClickListener.onMarkerClick(marker);
                }
            });
        }

        private Marker markerAt(float x, float y) {
            Projection projection = map.getProjection();
            for (Marker marker : new ArrayList<Marker>(map.markers)) {
                Point p = projection.toScreenLocation(marker.getPosition());
                if (Math.hypot(p.x - x, p.y - y) <= MARKER_TOUCH_RADIUS) return marker;
            }
            return null;
        }

        /**
         * Touches feed only this long-press and tap detector, so dragging and pinching neither pan
         * nor zoom, unlike the real map.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return gestures.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(60, 80, 60));
            Projection projection = map.getProjection();
            for (Polygon polygon : map.polygons) {
                Path path = new Path();
                for (LatLng point : polygon.getPoints()) {
                    Point p = projection.toScreenLocation(point);
                    if (path.isEmpty()) path.moveTo(p.x, p.y);
                    else path.lineTo(p.x, p.y);
                }
                path.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(polygon.getFillColor());
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(polygon.getStrokeWidth());
                paint.setColor(polygon.getStrokeColor());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(255, 140, 0));
            // Every marker is the same orange dot of radius 8; its icon and title are never drawn.
            for (Marker marker : map.markers) {
                Point p = projection.toScreenLocation(marker.getPosition());
                canvas.drawCircle(p.x, p.y, 8, paint);
            }
        }
    }
}
