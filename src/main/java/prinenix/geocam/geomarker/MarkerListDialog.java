/*
 * Shows a full-screen table of the markers returned by a KmlManager, one row each with a show
 * checkbox, name, longitude, latitude, date added and distance. Tapping a column header picks that
 * column as the sort key, or on repeat flips the direction, moves the arrow to that header and
 * rebuilds the rows through reInit. reInit recomputes distances from the GeoCam position, sorts,
 * removes every row but the header and inflates new rows. Row actions write back through the
 * KmlManager: the checkbox changes visibility and re-exports, a tap opens the map on that marker,
 * and a long press asks before deleting. sortType and sortDir are the state shared between the
 * header listeners and sortMarkers.
 */
package prinenix.geocam.geomarker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.ToastManager;
import prinenix.geocam.gauges.PositionIndicator;
import prinenix.geocam.util.EventHandler;
import prinenix.geocam.util.GeocamDecimalFormat;
import prinenix.geocam.util.MetricConverter;

public class MarkerListDialog extends Dialog {
  /**
   * 0 sorts by name, 1 by date, 2 by distance; any other value falls back to name order.
   */
  private int sortType = 0;
  /**
   * Positive means ascending and negative means descending; the constructor sets it to 1 before
   * any header can be clicked.
   */
  private int sortDir = 0;
  /**
   * HTML entities rendered through Html.fromHtml and prefixed to the active header as the sort
   * indicator.
   */
  private final String arrowUp = "&#x25B2; ";
  private final String arrowDown = "&#x25BC; ";
  /**
   * Plain header texts, kept so the arrow can be removed from a header when another column becomes
   * active.
   */
  private final String nameString;
  private final String dateString;
  private final String distString;
  
  public MarkerListDialog(final Activity context, final KmlManager kmm) {
    super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    setContentView(R.layout.markerlist);
    final TableLayout tl = (TableLayout)findViewById(R.id.markerListTable);
    final TextView backButton = (TextView)findViewById(R.id.reviewbackarrow);
    backButton.setText(Html.fromHtml("&#10094;"));
    (findViewById(R.id.reviewbackbutton)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Makes the on-screen back button behave like the system back action.
          MarkerListDialog.this.onBackPressed();
        }
      });
    // Must follow setContentView, because it looks up the header views.
    setCorrectTextSize(context);
    ToastManager.showToast(context, R.string.markerlistexpl, Toast.LENGTH_SHORT);

    final TextView nameHeader = (TextView)findViewById(R.id.markerlistname);
    final TextView dateHeader = (TextView)findViewById(R.id.markerlistdate);
    final TextView distHeader = (TextView)findViewById(R.id.markerlistdist);
    // Captured before any arrow is added, so these hold the bare header labels.
    nameString = nameHeader.getText().toString();
    dateString = dateHeader.getText().toString();
    distString = distHeader.getText().toString();

    nameHeader.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Clicking the active column negates the direction; clicking another column selects it
          // in ascending order. For example, name ascending (1) clicked again becomes -1, and
          // clicking date then gives sortType 1 with sortDir 1.
          if (sortType == 0) {
            sortDir = sortDir * -1;
          } else {
            sortType = 0;
            sortDir = 1;
          }
          context.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Only the clicked header shows an arrow; the other two get their plain text back.
                nameHeader.setText(Html.fromHtml((sortDir > 0 ? arrowUp : arrowDown)) +
                            nameString);
                dateHeader.setText(dateString);
                distHeader.setText(distString);
              }
            });
          // Rebuilds the rows in the new order.
          reInit(context, kmm, tl);
        }
      });

    dateHeader.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (sortType == 1) {
            sortDir = sortDir * -1;
          } else {
            sortType = 1;
            sortDir = 1;
          }
          context.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                nameHeader.setText(nameString);
                dateHeader.setText(Html.fromHtml((sortDir > 0 ? arrowUp : arrowDown)) +
                            dateString);
                distHeader.setText(distString);
              }
            });
          reInit(context, kmm, tl);
        }
      });

    distHeader.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (sortType == 2) {
            sortDir = sortDir * -1;
          } else {
            sortType = 2;
            sortDir = 1;
          }
          context.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                nameHeader.setText(nameString);
                dateHeader.setText(dateString);
                distHeader.setText(Html.fromHtml((sortDir > 0 ? arrowUp : arrowDown)) +
                            distString);
              }
            });
          reInit(context, kmm, tl);
        }
      });

    // Starts sorted by name, ascending.
    sortType = 0;
    sortDir = 1;
    nameHeader.setText(Html.fromHtml((sortDir > 0 ? arrowUp : arrowDown)) +
                nameString);
    dateHeader.setText(dateString);
    distHeader.setText(distString);
    reInit(context, kmm, tl);
  }

  public void setCorrectTextSize(final Activity a) {
    final TextView dateHeader = (TextView)findViewById(R.id.markerlistdate);
    final TextView distHeader = (TextView)findViewById(R.id.markerlistdist);
    final TextView latHeader = (TextView)findViewById(R.id.markerlistlat);
    final TextView lonHeader = (TextView)findViewById(R.id.markerlistlon);
    final TextView nameHeader = (TextView)findViewById(R.id.markerlistname);
    final TextView showHeader = (TextView)findViewById(R.id.markerlistshow);
      
    // measure(0, 0) uses unspecified constraints, so each header reports its natural width at its
    // current text size.
    dateHeader.measure(0, 0);
    distHeader.measure(0, 0);
    latHeader.measure(0, 0);
    lonHeader.measure(0, 0);
    nameHeader.measure(0, 0);
    showHeader.measure(0, 0);
      
    int maxLength = dateHeader.getMeasuredWidth();
    maxLength = Math.max(maxLength, distHeader.getMeasuredWidth());
    maxLength = Math.max(maxLength, latHeader.getMeasuredWidth());
    maxLength = Math.max(maxLength, lonHeader.getMeasuredWidth());
    maxLength = Math.max(maxLength, nameHeader.getMeasuredWidth());
    maxLength = Math.max(maxLength, showHeader.getMeasuredWidth());

    // fit six columns into 90% of the window width
    double multi = a.getWindow().getDecorView().getWidth() * 0.9f / 6.0 / (maxLength * 1f);
    final float textSize = (float)(dateHeader.getTextSize() * multi);
    dateHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    distHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    latHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    lonHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    nameHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    showHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
  }
    
  public void reInit(final Context context, final KmlManager kmm, final TableLayout tl) {
    // sortMarkers sorts the list it receives in place and refreshes each marker's distance first.
    List<GeoMarker> sortedMarkers = sortMarkers(context, kmm.getMarkers());
    // keep the header row, remove all marker rows
    List<View> toRemove = new ArrayList<View>();
    // Starts at index 1 to keep the header row. Children are collected first and removed
    // afterwards, because removing during the index loop would shift the remaining rows.
    for (int i = 1; i < tl.getChildCount(); i++) {
      toRemove.add(tl.getChildAt(i));
    }
    for (View tv : toRemove) {
      tl.removeView(tv);
    }
      
    final LayoutInflater inflater = (LayoutInflater) context
      .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    final int textColor = Color.rgb(223, 223, 223);
    // Each row's listeners capture their own marker, so actions apply to the marker shown in that
    // row.
    for (final GeoMarker m : sortedMarkers) {
      TableRow tr = (TableRow) inflater.inflate(R.layout.markertable_row,
                                                null);
      CheckBox cb = (CheckBox)tr.findViewById(R.id.markershowcb);
      cb.setChecked(m.getShow());
      cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            m.show(isChecked);
            // Every toggle re-exports all markers through the KmlManager.
            kmm.exportToKml(context);
          }
        });
      cb.setScaleX(0.75f);
      cb.setScaleY(0.75f);

      TextView name = (TextView) tr.findViewById(R.id.markername);
      name.setText(m.getName());
      TextView lon = (TextView) tr.findViewById(R.id.markerlon);
      // Indices 0 to 2 are shown as degrees, minutes and seconds; a positive index 3 picks E,
      // otherwise W. Longitude comes from getX.
      int[] degMinSec = PositionIndicator.getDegMinSec(m.getX());
      lon.setText(degMinSec[0] + "\u00B0" + degMinSec[1] + "'" 
                    + degMinSec[2] + "\"" + (degMinSec[3] > 0 ? "E": "W"));
      TextView lat = (TextView) tr.findViewById(R.id.markerlat);
      degMinSec = PositionIndicator.getDegMinSec(m.getY());
      lat.setText(degMinSec[0] + "\u00B0" + degMinSec[1] + "'" + degMinSec[2] + "\"" 
                    + (degMinSec[3] > 0 ? "N": "S"));
      TextView date = (TextView) tr.findViewById(R.id.markerdate);
      // Markers without a date show N/A.
      date.setText(m.getDateAdded() == null ? "N/A" : 
                     GeoMarker.MARKER_DATE_FORMAT_SIMPLE.format(m.getDateAdded()));

      TextView dist = (TextView) tr.findViewById(R.id.markerdistance);
      // Only positive distances are shown; 0 and the uncomputed -1, for example when the context
      // is not a GeoCam, both show N/A.
      dist.setText(m.getDistance() > 0 ? 
                     GeocamDecimalFormat.INTEGER
                     .format(MetricConverter.outputDistance(m.getDistance())) + MetricConverter.unitString : 
                     "N/A");
      name.setTextColor(textColor);
      lon.setTextColor(textColor);
      lat.setTextColor(textColor);
      date.setTextColor(textColor);
      dist.setTextColor(textColor);
      tr.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Opening the map needs the GeoCam activity, so rows in other contexts ignore taps.
            if (context instanceof GeoCam) {
              EventHandler.showGeoMap((GeoCam)context, kmm, m);
            }
          }
        });

      tr.setOnLongClickListener(new View.OnLongClickListener() {
          @Override 
          public boolean onLongClick(View v) {
            // Asks for confirmation; OK deletes the marker and rebuilds the table, while Cancel
            // does nothing.
            AlertDialog.Builder builder =
              new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
            builder.setMessage(context.getString(R.string.deletemarkerquestion) + " " + m.getName() + "?");
            builder.setPositiveButton(R.string.okk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  kmm.deleteMarker(context, m, true);
                  reInit(context, kmm, tl);
                }
              });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {  
                }
              });
            builder.show();
            // Returning true consumes the long press, so the row's click listener does not fire as
            // well.
            return true;
          }
        });

      tl.addView(tr);
    }

    tl.invalidate();
  }

  private List<GeoMarker> sortMarkers(Context c, final List<GeoMarker> markers) {
    // Distances are refreshed before sorting so the distance order uses current values.
    calculateMarkerDistances(c, markers);
    // Lists of 0 or 1 markers need no sorting.
    if (markers.size() <= 1) return markers;

    // The comparators are inner classes of GeoMarker; the first marker only supplies the required
    // outer instance.
    Comparator<GeoMarker> comp = markers.get(0).new NameComparator();
    switch (sortType) {
      case 0:
        comp = markers.get(0).new NameComparator();
        break;
      case 1:
        comp = markers.get(0).new DateAddedComparator();
        break;
      case 2:
        comp = markers.get(0).new DistanceComparator();
        break;
      default:
        break;
    }
    Collections.sort(markers, comp);
    // Descending order is ascending order reversed, so ties also swap their relative order.
    if (sortDir < 0) {
      Collections.reverse(markers);
    }
    return markers;
  }

  private void calculateMarkerDistances(Context c, List<GeoMarker> markers) {
    // Outside GeoCam there is no viewer position, so distances keep their earlier values
    // (initially -1).
    if (!(c instanceof GeoCam)) return;
      
    GeoCam g = (GeoCam)c;
    double x = g.getPositionX();
    double y = g.getPositionY();
    for (GeoMarker m : markers) {
      // The viewer's position is compared with each marker's longitude (getX) and latitude (getY);
      // the result is stored for display and for DistanceComparator.
      m.setDistance(Triangulate.calcDistance(x, y, m.getX(), m.getY(), true));
    }
  }
}
