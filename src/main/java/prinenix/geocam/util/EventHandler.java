/*
 * Static handlers behind the app's buttons and drawer menu: they throttle repeated taps, ask for
 * confirmation, open upgrade and store pages, start other activities and build the second-level
 * menu panes. Most show* methods inflate a layout and fill a ListView with one inflated row per
 * option. They mark the current choice, and on a tap they update static settings in
 * GaugeStyleManager, CameraManager or GeoCam and commit the choice to the shared preference file.
 * Each pane goes to scrollMenuStep2, which swaps it into the step-two container and slides the
 * menu sideways; scrollMenuStep1 slides it back. The state they share is lastAddMillis for
 * throttling, and isMenuStep2 and menuSlide for the slide.
 */
package prinenix.geocam.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.ToastManager;
import prinenix.geocam.camera.CameraManager;
import prinenix.geocam.camera.CameraView;
import prinenix.geocam.customviews.AltitudeModeSpinnerAdapter;
import prinenix.geocam.customviews.CursorBozSizeSpinnerAdapter;
import prinenix.geocam.customviews.GpsFormatSpinnerAdapter;
import prinenix.geocam.customviews.ViewArrayAdapter;
import prinenix.geocam.gauges.CompassGauge;
import prinenix.geocam.gauges.Cursor;
import prinenix.geocam.gauges.GaugeStyleManager;
import prinenix.geocam.gauges.PositionIndicator;
import prinenix.geocam.geomarker.GeoMarker;
import prinenix.geocam.geomarker.KmlManager;
import prinenix.geocam.geomarker.MarkerListDialog;
import prinenix.geocam.geomarker.Triangulate;
import prinenix.geocam.map.GMapsActivity;
import prinenix.geocam.photo.CustomWatermarkPic;
import prinenix.geocam.photo.CustomWatermarkText;
import prinenix.geocam.photo.PhotoGalleryActivity;
import prinenix.geocam.photo.PictureProcessor;
import prinenix.geocam.photo.WatermarkScaleSpinnerAdapter;

/**
 * Holds only static members and keeps no instance, so every handler takes the activity, camera
 * manager or KML manager it works on as an argument.
 */
public class EventHandler {  
  
	/**
	 * Shortcut for the asking form; the user must confirm before the activity closes.
	 */
	public static void exit(final Activity gc) {
		exit(gc, true);
	}
    /**
     * Time of the last accepted tap, shared by every throttled handler below. Each handler returns
     * at once when less than 1000 ms have passed since this time (3000 ms for video), so taps on
     * different buttons block each other too. For example, a picture taken at t=0 turns openMenu
     * at t=600 into a no-op, and a video request at t=2500 is dropped as well. It is volatile
     * because handlers may read it from threads other than the one that wrote it.
     */
    public static volatile long lastAddMillis = 0;
    /**
     * Both paths are throttled, but only the asking path records the time. A second back press
     * within a second of showing the dialog therefore cannot stack a second dialog, while the
     * silent path leaves the timestamp as it was.
     */
    public static void exit(final Activity gc, boolean shouldAsk) {
    	if (System.currentTimeMillis() - lastAddMillis < 1000) return;
        if (shouldAsk == false) {
            gc.finish();
        } else {
            lastAddMillis = System.currentTimeMillis();
	    	AlertDialog.Builder builder = new AlertDialog.Builder(gc, android.R.style.Theme_Material_Light_Dialog);
			builder.setMessage(R.string.exit);
			builder.setPositiveButton(R.string.okk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int id) {
					// finish runs first so the activity can close the normal way. The process is
					// killed in finally whether or not finish threw, so a confirmed exit ends the
					// app even when finish fails.
					try {
						gc.finish();
					} catch (final Exception ex) {
					} finally {
						Process.killProcess(Process.myPid());
					}
				}
			});
			// Cancel only lets the dialog close; nothing else changes.
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int id) {
				}
			});
			builder.show();
        }
	}
    
    /**
     * Shows the geostudio layout full screen. An outside touch cannot close it, and its single
     * button only dismisses it.
     */
    public static void showGeoStudio(final Activity gc) {
		final Dialog d = new Dialog(gc, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		d.setCanceledOnTouchOutside(false);
		d.setContentView(R.layout.geostudio);
		Button checkItOut = (Button) d.findViewById(R.id.studiocheckitout);
		checkItOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				d.dismiss();
			}
		});
		d.show();
	}
    
    public static void showDoc(final Activity gc) {
    	// The throttle is checked and set on the calling thread; only the start of the browser
    	// activity is posted to the UI thread.
    	if (System.currentTimeMillis() - lastAddMillis < 1000) return;
    	lastAddMillis = System.currentTimeMillis();
        gc.runOnUiThread(new Runnable() {
            public void run() {
            	// A fixed web address is opened with ACTION_VIEW, so whichever installed app
            	// handles that link shows it.
            	String uri = "http://www.vendor.example/";
            	Intent i = new Intent(Intent.ACTION_VIEW);
            	i.setData(Uri.parse(uri));
            	gc.startActivity(i);
            }
        });
    }
    
    /**
     * Starts the in-app photo gallery. A failing start is logged and not rethrown, so the caller
     * never sees the exception.
     */
    public static void openGallery(final Activity activity) {
    	if (System.currentTimeMillis() - lastAddMillis < 1000) return;
    	lastAddMillis = System.currentTimeMillis();
    	try {
    		activity.startActivity(new Intent(activity, PhotoGalleryActivity.class));
    	} catch (Exception ex) {
    		GeoCam.LogException(ex);
    	}
    }
    
    /**
     * Closing the drawer is posted to the UI thread. Because this call shares the throttle, a
     * close within a second of any other handled tap is silently dropped.
     */
    public static void closeMenu(final GeoCam gc) {
    	if (System.currentTimeMillis() - lastAddMillis < 1000) return;
    	lastAddMillis = System.currentTimeMillis();
    	gc.runOnUiThread(new Runnable() {
            public void run() {
            	gc.closeDrawer();
            }
        });
    }
    
    /**
     * Mirror of closeMenu. It opens the drawer under the same one-second rule.
     */
    public static void openMenu(final GeoCam gc) {
    	if (System.currentTimeMillis() - lastAddMillis < 1000) return;
    	lastAddMillis = System.currentTimeMillis();
    	gc.runOnUiThread(new Runnable() {
            public void run() {
            	gc.openDrawer();
            }
        });
    }
    
    /**
     * Asks the user to rate the app; only the positive button has any effect.
     */
    public static void rate(final Activity gc) {
    	if (System.currentTimeMillis() - lastAddMillis < 1000) return;
    	lastAddMillis = System.currentTimeMillis();
    	AlertDialog.Builder builder = new AlertDialog.Builder(gc, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.rate);
        builder.setMessage(R.string.rategeocam);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	gc.runOnUiThread(new Runnable() {
                    public void run() {
                    	// The store details page is addressed by this app's own package name, read
                    	// at run time, not by a fixed id.
                    	String uri = "market://details?id=" + gc.getPackageName();
                    	Intent i = new Intent(Intent.ACTION_VIEW);
                    	i.setData(Uri.parse(uri));
                    	gc.startActivity(i);
                    	// Once the store page is open, the rate image is removed and HAS_RATED_KEY
                    	// is set to 1. commit writes synchronously, so the flag is on disk even if
                    	// the user leaves the app at once.
                    	removeRateView(gc);
                    	SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
                    	SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(PreferenceLoader.HAS_RATED_KEY, 1);
                        editor.commit();
                    }
                });
            }
        });
        // No only closes the dialog; the rate image stays and nothing is saved.
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
    
    /**
     * Detaches the rate image only when its direct parent is a LinearLayout; under any other
     * parent the view stays where it is.
     */
    public static void removeRateView(final Activity gc) {
    	View ratePic = gc.findViewById(R.id.rateImage);
    	if (ratePic.getParent() instanceof LinearLayout) {
    		((LinearLayout) ratePic.getParent()).removeView(ratePic);
    	}
    }
    
    public static void takePicture(GeoCam gc, CameraManager camManager) {
    	// The throttle check sits inside the try, and every error from the capture path is logged
    	// and swallowed, so a tap never crashes the activity.
    	try {
	    	if (System.currentTimeMillis() - lastAddMillis < 1000) return;
	    	lastAddMillis = System.currentTimeMillis();
	    	// A screenshot is taken only while CameraView.INUSE is true. Otherwise a short toast,
	    	// moved 50 px up from its default place, reports the camera as busy.
	    	if (CameraView.INUSE) {
                GeoCam.LogEvent("Taking screenshot");
	    		camManager.takeScreenShot(gc);
	    	} else {
                GeoCam.LogWarning("Camera locked by another process");
	    		Toast cameraInUse = Toast.makeText(gc, R.string.cameraprocess, Toast.LENGTH_SHORT);
				cameraInUse.setGravity(Gravity.NO_GRAVITY, 0, -50);
				cameraInUse.show();
	    	}
    	} catch (Exception ex) {
    		GeoCam.LogException(ex);
    	}
    }
    
    public static void takeVideo(GeoCam gc, CameraManager cm) {
    	try {
	    	// The window here is 3000 ms, measured against the shared timestamp, so a picture or
	    	// menu tap within the last three seconds also blocks a video start.
	    	if (System.currentTimeMillis() - lastAddMillis < 3000) return;
	    	lastAddMillis = System.currentTimeMillis();
	    	// The free build never reaches the camera and gets the upgrade dialog instead, but it
	    	// still uses up the throttle window.
	    	if (GeoCam.FREE_VERSION == true) {
	    		showUpgradeDialog(gc, R.string.videoupgrade);
	    	} else {
		    	// Same INUSE rule and busy toast as takePicture.
		    	if (CameraView.INUSE) {
		    		cm.takeVideo(gc);
		    	} else {
		    		Toast cameraInUse = Toast.makeText(gc, R.string.cameraprocess, Toast.LENGTH_SHORT);
					cameraInUse.setGravity(Gravity.NO_GRAVITY, 0, -50);
					cameraInUse.show();
		    	}
	    	}
    	} catch (Exception ex) {
            // Any failure is logged and also shown to the user with a long toast.
            GeoCam.LogException(ex);
    		ToastManager.showToast(gc, R.string.videounkerror, Toast.LENGTH_LONG);
    	}
    }
    
    /**
     * Sends the app logs by mail after a typed check. The dialog runs on the caller's thread and
     * the log collection runs on a worker thread.
     */
    public static void emailLogs(final Activity gc) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(gc, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle("Enter password for logs:");
        final EditText input = new EditText(gc);
        // Plain text input, so the typed characters stay visible while typing.
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        // Set up the buttons
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The input dialog closes before the check, so a wrong entry ends the whole flow
                // with only the toast.
                dialog.cancel();
                // The typed text must match a fixed string exactly, case included; any other text
                // stops here.
                if (!"LOG_PASSWORD_PLACEHOLDER".equals(input.getText().toString())) {
                    ToastManager.showToast(gc, R.string.wrongpass, Toast.LENGTH_SHORT);
                    return;
                }
                // An indeterminate spinner covers the wait. It cannot be cancelled by back or by
                // an outside touch, so the user waits until the logs are gathered.
                final ProgressDialog processingDialog = new ProgressDialog(gc, android.R.style.Theme_Material_Light_Dialog);
                processingDialog.setIndeterminate(true);
                processingDialog.setMessage(gc.getResources().getString(R.string.gettinglogs));
                processingDialog.setCanceledOnTouchOutside(false);
                processingDialog.setCancelable(false);
                processingDialog.getWindow().setGravity(Gravity.CENTER);
                processingDialog.show();
                // LogGrabber.grabLogs runs on this worker thread so the UI thread stays
                // responsive. Only the dismiss of the spinner is posted back to the UI thread.
                new Thread() {
                    public void run() {
                        String logs = LogGrabber.grabLogs();
                        gc.runOnUiThread(new Runnable() {
                            public void run() {
                                processingDialog.dismiss();
                            }
                        });
                        // The mail intent carries the logs as body text under a fixed subject and
                        // recipient. It goes through a chooser so the user picks the mail app.
                        Intent i = new Intent(Intent.ACTION_SENDTO);
                        i.setData(Uri.fromParts("mailto", "info@vendor.example", null));
                        i.putExtra(Intent.EXTRA_SUBJECT, "New logs");
                        i.putExtra(Intent.EXTRA_TEXT, logs);
                        gc.startActivity(Intent.createChooser(i, "Send email..."));
                    }
                }.start();
            }
        });
        // Cancel closes the input dialog and nothing is collected.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    
    
    /**
     * Takes any Context, so non-activity callers can use it. txt becomes the dialog title. The
     * checkitout button closes the dialog and opens the store listing of a fixed package id; nothx
     * only closes it.
     */
    public static void showUpgradeDialog(final Context gc, int txt) {
		final Dialog d = new Dialog(gc, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		d.setTitle(txt);
		d.setContentView(R.layout.geocam);
		Button checkItOut = (Button) d.findViewById(R.id.checkitout);
		Button noThx = (Button) d.findViewById(R.id.nothx);
		checkItOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				d.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=prinenix.geocam"));
				gc.startActivity(intent);
			}
		});
		noThx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				d.dismiss();
			}
		});
		d.show();
	}
    
    /**
     * Throttled wrapper around KmlManager.exportToKmz. Exceptions from the export are logged and
     * swallowed.
     */
    public static void exportKmz(Context context, KmlManager kmm) {
    	try {
	    	if (System.currentTimeMillis() - lastAddMillis < 1000) return;
	    	lastAddMillis = System.currentTimeMillis();
	    	kmm.exportToKmz(context);
    	} catch (Exception ex) {
    		GeoCam.LogException(ex);
    	}
    }
    
    
    /**
     * Exposure picker: the current luminosity offset of CameraManager is shown and changed live as
     * the wheel turns.
     */
    public static void showLuminosityDialog(final GeoCam gc, final CameraManager cm) {	
    	LayoutInflater inflater = (LayoutInflater)gc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.luminosity, null);
		NumberPicker luminPicker = (NumberPicker) view.findViewById(R.id.luminosityPicker);
		// The picker works on a zero-based range, with picker value = offset - MIN. For instance,
		// with MIN -2 and MAX 2 the picker runs 0..4, and a current offset of 1 shows as value 3.
		luminPicker.setMaxValue(CameraManager.MAX_LUMINOSITY_OFFSET - CameraManager.MIN_LUMINOSITY_OFFSET);
        luminPicker.setMinValue(0);
        luminPicker.setValue(CameraManager.CURRENT_LUMINOSITY_OFFSET - CameraManager.MIN_LUMINOSITY_OFFSET);
        ArrayList<String> displayedVals = new ArrayList<String>();
        // One label per offset from MIN to MAX inclusive. The label count therefore equals the
        // picker's value count, which setDisplayedValues requires. Each label is the offset times
        // STEP_LUMINOSITY_OFFSET, with a plus sign only for positive values (negatives keep their
        // own minus), followed by eV.
        for (int i = CameraManager.MIN_LUMINOSITY_OFFSET; i <= CameraManager.MAX_LUMINOSITY_OFFSET; i++) {
            double luminDouble = i * CameraManager.STEP_LUMINOSITY_OFFSET;
            displayedVals.add((luminDouble > 0.0 ? "+" : "")  + GeocamDecimalFormat.TWO_DIGITS.format(luminDouble) + "eV");
        }
        // The list is copied into a String array of the same size because the picker only accepts
        // an array.
        String[] displayedValsArray = new String[displayedVals.size()];
        displayedValsArray = displayedVals.toArray(displayedValsArray);
        luminPicker.setDisplayedValues(displayedValsArray);
        luminPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Maps the picker value back to an offset by adding MIN. For example, value 3 with
                // MIN -2 sets offset 1. The camera is updated on every step of the wheel, not on
                // close.
                cm.setLuminosity(newVal + CameraManager.MIN_LUMINOSITY_OFFSET);
            }
        });
        // Wrapping lets the wheel roll from the largest offset to the smallest. Blocking
        // descendant focus keeps the picker's inner text field from taking focus, so values can
        // only be chosen by scrolling.
        luminPicker.setWrapSelectorWheel(true);
        luminPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        scrollMenuStep2(gc, view);
	}
    
    
    /**
     * Background colour that marks the chosen row in the plain option lists (video quality,
     * picture quality, picture size and flash); the colour-effect list uses a drawable instead.
     */
    private static final int SELECTION_COLOR = Color.rgb(240, 30, 0);
    /**
     * Lists the colour effects the camera reports and highlights the active one.
     */
    public static void showColorEffectDialog(final GeoCam gc, final CameraManager cm) {	
    	final LayoutInflater inflater = (LayoutInflater)gc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.coloreffect, null);
		ListView colorModes = (ListView) view.findViewById(R.id.colorEffect);
		final List<String> cModes = cm.getSupportedColorModes();
		View selection = null;
		String currentMode = cm.getParameters().getColorEffect();
		final List<View> cModesViews = new ArrayList<View>();
		for (String cMode : cModes) {
			View v = inflater.inflate(R.layout.textitemlist, null);
			TextView tv = (TextView) v.findViewById(R.id.textitemtextview);
			tv.setTypeface(GaugeStyleManager.squareFont);
			tv.setText(cMode);
			// Matching ignores case and skips null entries, so a null current mode leaves no row
			// selected.
			if (cMode != null && currentMode != null && cMode.toLowerCase().equals(currentMode.toLowerCase())) {
				selection = v;
			}
			cModesViews.add(v);
		}		
		// The chosen row's own background is saved before it is replaced. On a tap, every other
		// row gets that saved drawable back. When nothing matched, the saved value is null and the
		// other rows lose their background.
		final Drawable oldBck = selection != null ? selection.getBackground() : null;
		final Drawable newBck = gc.getResources().getDrawable(R.drawable.green_color);
		if (selection != null) {
			selection.setBackground(newBck);
		}
		// Rows are passed in the same order as cModes, so a click index is also an index into
		// cModes.
		ArrayAdapter<?> adapter = new ViewArrayAdapter(gc, android.R.layout.simple_list_item_1, cModesViews.toArray());
		colorModes.setAdapter(adapter);
		colorModes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int index, long id) {
				try {
					for (View cMode : cModesViews)
						if (!cMode.equals(v))
							cMode.setBackground(oldBck);
					v.setBackground(newBck);
					// Camera failures when applying the mode are logged, and the new highlight
					// stays even if the camera call failed.
					cm.setColorMode(cModes.get(index));
				} catch (Exception ex) {
					GeoCam.LogException(ex);
				}
			}
		});
		scrollMenuStep2(gc, view);
	}

    
    /**
     * Five fixed video quality labels; the choice is saved as a row position, not as text.
     */
    public static void showVideoQualityDialog(final GeoCam gc) {
        LayoutInflater inflater = (LayoutInflater)gc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.picsize, null);
        ListView picsize = (ListView) view.findViewById(R.id.picSize);
        List<String> pSizes = new ArrayList<String>();
        pSizes.add("HIGH");
        pSizes.add("1080p");
        pSizes.add("720p");
        pSizes.add("480p");
        pSizes.add("LOW");
        final SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
        // The stored value is the row index, default 0 (HIGH), and the row whose position equals
        // it is highlighted. indexOf finds the right row because the five labels differ.
        int quality = prefs.getInt(PreferenceLoader.VIDEO_QUALITY_KEY, 0);
        View selection = null;
        final List<View> pSizeViews = new ArrayList<View>();
        for (String quString : pSizes) {
            View v = inflater.inflate(R.layout.textitemlist, null);
            TextView tv = (TextView) v.findViewById(R.id.textitemtextview);
            tv.setTypeface(GaugeStyleManager.squareFont);
            tv.setText(quString);
            int pos = pSizes.indexOf(quString);
            if (pos == quality) { selection = v; }
            pSizeViews.add(v);
        }
        // Same background handling as the colour-effect list, but the highlight is the solid
        // SELECTION_COLOR.
        final Drawable oldBck = selection != null ? selection.getBackground() : null;
        if (selection != null) { selection.setBackgroundColor(SELECTION_COLOR); }
        ArrayAdapter<?> adapter = new ViewArrayAdapter(gc, android.R.layout.simple_list_item_1, pSizeViews.toArray());
        picsize.setAdapter(adapter);
        picsize.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int index, long id) {
                try {
                    for (View vO : pSizeViews) {
                        if (!vO.equals(v)) { vO.setBackground(oldBck); }
                    }
                    v.setBackgroundColor(SELECTION_COLOR);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The tapped row index is saved, so the label order above is part of the
                    // stored format: moving a label changes what a saved index means.
                    editor.putInt(PreferenceLoader.VIDEO_QUALITY_KEY, index);
                    editor.commit();
                } catch (Exception ex) { /* ignored */ }
            }
        });
        scrollMenuStep2(gc, view);
    }

    
    /**
     * Picture quality list with four localised labels. Each row stands for one stored quality
     * number.
     */
    public static void showPictureQualityDialog(final GeoCam gc) {
        LayoutInflater inflater = (LayoutInflater)gc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.picsize, null);
        ListView picsize = (ListView) view.findViewById(R.id.picSize);
        List<String> pSizes = new ArrayList<String>();
        pSizes.add(gc.getResources().getString(R.string.lossless));
        pSizes.add(gc.getResources().getString(R.string.high));
        pSizes.add(gc.getResources().getString(R.string.medium));
        pSizes.add(gc.getResources().getString(R.string.low));
        final SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
        // The stored value is a quality number, default 95, which the switch turns into a row: 100
        // is lossless (0), 95 high (1), 90 medium (2) and 60 low (3). Any other number highlights
        // the lossless row.
        int quality = prefs.getInt(PreferenceLoader.PICTURE_QUALITY_KEY, 95);
        int qMode;
        switch (quality) {
            case 90: qMode = 2; break;
            case 95: qMode = 1; break;
            case 60: qMode = 3; break;
            case 100: qMode = 0; break;
            default: qMode = 0; break;
        }

        View selection = null;
        final List<View> pSizeViews = new ArrayList<View>();
        for (String quString : pSizes) {
            View v = inflater.inflate(R.layout.textitemlist, null);
            TextView tv = (TextView) v.findViewById(R.id.textitemtextview);
            tv.setTypeface(GaugeStyleManager.squareFont);
            tv.setText(quString);
            int pos = pSizes.indexOf(quString);
            if (pos == qMode) { selection = v; }
            pSizeViews.add(v);
        }
        final Drawable oldBck = selection != null ? selection.getBackground() : null;
        if (selection != null) { selection.setBackgroundColor(SELECTION_COLOR); }
        // The reverse of the switch, from row index to the stored number; for example, tapping the
        // medium row (index 2) saves 90. It must stay in step with the switch and with the label
        // order.
        final int[] qualities = {100, 95, 90, 60};
        ArrayAdapter<?> adapter = new ViewArrayAdapter(gc, android.R.layout.simple_list_item_1, pSizeViews.toArray());
        picsize.setAdapter(adapter);
        picsize.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int index, long id) {
                try {
                    for (View vO : pSizeViews) {
                        if (!vO.equals(v)) { vO.setBackground(oldBck); }
                    }
                    // A failed save is ignored, and the highlight still moves to the tapped row.
                    v.setBackgroundColor(SELECTION_COLOR);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(PreferenceLoader.PICTURE_QUALITY_KEY, qualities[index]);
                    editor.commit();
                } catch (Exception ex) { /* ignored */ }
            }
        });
        scrollMenuStep2(gc, view);
    }
    
    
    /**
     * Picture sizes come as strings from CameraManager, and the chosen string is saved as it is.
     */
    public static void showPictureSizeDialog(final GeoCam gc, final CameraManager cm) {
    	LayoutInflater inflater = (LayoutInflater)gc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.picsize, null);
		ListView picsize = (ListView) view.findViewById(R.id.picSize);
		final String currentPictureSize = cm.getCurrentPictureSize();
		final List<String> pSizes = cm.getSupportedPictureSizes();
		View selection = null;
		final List<View> pSizeViews = new ArrayList<View>();
		for (String quString : pSizes) {
			View v = inflater.inflate(R.layout.textitemlist, null);
			TextView tv = (TextView) v.findViewById(R.id.textitemtextview);
			tv.setTypeface(GaugeStyleManager.squareFont);
			tv.setText(quString);
			// The row whose string equals the current size is highlighted; if none is equal, no
			// row is.
			if (quString.equals(currentPictureSize)) selection = v;			
			pSizeViews.add(v);
		}
		final Drawable oldBck = selection != null ? selection.getBackground() : null;
		if (selection != null) selection.setBackgroundColor(SELECTION_COLOR);
		ArrayAdapter<?> adapter = new ViewArrayAdapter(gc, android.R.layout.simple_list_item_1, pSizeViews.toArray());
		picsize.setAdapter(adapter);
		picsize.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int index, long id) {
				// The size string is read before the try, and it is what gets saved under
				// PICTURE_SIZE_KEY_2.
				String quality = pSizes.get(index);
				try {
					for (View vO : pSizeViews)
						if (!vO.equals(v))
							vO.setBackground(oldBck);
					v.setBackgroundColor(SELECTION_COLOR);
					SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
			        SharedPreferences.Editor editor = prefs.edit();
			        editor.putString(PreferenceLoader.PICTURE_SIZE_KEY_2, quality);
			        editor.commit();	
                    // photoParamsUpdated is called only after the commit has written the new size.
                    cm.photoParamsUpdated();
				} catch (Exception ex) {
					GeoCam.LogException(ex);
				}
			}
		});
		scrollMenuStep2(gc, view);
	}
    
    
    /**
     * Only slides in the zoomratios layout; no rows or listeners are set up here.
     */
    public static void showZoomRatioDialog(final GeoCam gc, final CameraManager cm) {	
    	LayoutInflater inflater = (LayoutInflater)gc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.zoomratios, null);
		scrollMenuStep2(gc, view);
	}
    
    
    public static void showFlashModeDialog(final GeoCam gc) {
        LayoutInflater inflater = (LayoutInflater)gc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.picsize, null);
        ListView fModeListView = (ListView) view.findViewById(R.id.picSize);
        final SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
        // Flash mode is stored as a row index, default 0: 0 off, 1 auto, 2 always, matching the
        // list order below.
        int fModeValue = prefs.getInt(PreferenceLoader.FLASH_MODE, 0);
        final List<String> flashModes = Arrays.asList(gc.getString(R.string.flashmode_off),
                gc.getString(R.string.flashmode_auto), gc.getString(R.string.flashmode_always));
        View selection = null;
        final List<View> flashModeViews = new ArrayList<View>();
        for (String flMode : flashModes) {
            View v = inflater.inflate(R.layout.textitemlist, null);
            TextView tv = (TextView) v.findViewById(R.id.textitemtextview);
            tv.setTypeface(GaugeStyleManager.squareFont);
            tv.setText(flMode);
            int pos = flashModes.indexOf(flMode);
            if (pos == fModeValue) { selection = v; }
            flashModeViews.add(v);
        }
        final Drawable oldBck = selection != null ? selection.getBackground() : null;
        if (selection != null) { selection.setBackgroundColor(SELECTION_COLOR); }
        ArrayAdapter<?> adapter = new ViewArrayAdapter(gc, android.R.layout.simple_list_item_1, flashModeViews.toArray());
        fModeListView.setAdapter(adapter);
        fModeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int index, long id) {
                try {
                    for (View vO : flashModeViews) {
                        if (!vO.equals(v)) { vO.setBackground(oldBck); }
                    }
                    v.setBackgroundColor(SELECTION_COLOR);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(PreferenceLoader.FLASH_MODE, index);
                    editor.commit();
                } catch (Exception ex) { /* ignored */ }
            }
        });
        scrollMenuStep2(gc, view);
    }
    
    
    public static void showMarkersDialog(final GeoCam gc, final KmlManager kmm) {	
    	LayoutInflater inflater = (LayoutInflater)gc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.markers, null);
		ListView markerMenu = (ListView) view.findViewById(R.id.markerMenu);
		// Four marker actions; the click index below follows this array order.
		String[] items = {gc.getResources().getString(R.string.setmarkeraddhere),
						  gc.getResources().getString(R.string.setmarkeraddcoords),
						  gc.getResources().getString(R.string.setmarkerlist),
						  gc.getResources().getString(R.string.setmeasuredelete)};
		List<View> views = new ArrayList<View>();
		for (String menuString : items) {
			View v = inflater.inflate(R.layout.textitemlist, null);
			TextView tv = (TextView) v.findViewById(R.id.textitemtextview);
			tv.setTypeface(GaugeStyleManager.squareFont);
			tv.setText(menuString);
			views.add(v);
		}
		ArrayAdapter<?> adapter = new ViewArrayAdapter(gc, android.R.layout.simple_list_item_1, views.toArray());
		markerMenu.setAdapter(adapter);
		markerMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int index, long id) {
				// Row 0 adds a marker at the current position, but only once GeoCam reports GPS
				// ready and the accuracy value is at most PositionIndicator.MIN_ACC; a larger
				// value shows a long toast instead. The drawer closes before the accuracy check,
				// so it closes even when the add is refused.
				if (index == 0) {
					if (GeoCam.GPS_READY == false) {
						ToastManager.showToast(gc,  R.string.gpsnotready, Toast.LENGTH_SHORT);
					} else {
						gc.closeDrawer();
						if (gc.getOverlayView().getPositionIndicator().getAccuracy() > PositionIndicator.MIN_ACC) {
							ToastManager.showToast(gc,  R.string.gpcaccpb, Toast.LENGTH_LONG);
						} else {
							kmm.addMarker(gc);
						}
					}
				} else if (index == 1) {
					// Row 1 hands coordinate entry to KmlManager, and row 2 opens the marker list
					// dialog.
					kmm.addMarkerFromCoords(gc);
				} else if (index == 2) {
					new MarkerListDialog(gc, kmm).show();
				} else if (index == 3) {
					// Row 3 deletes every marker only from the confirm button; cancel does
					// nothing.
					AlertDialog.Builder builder = new AlertDialog.Builder(gc, android.R.style.Theme_Material_Light_Dialog);
					builder.setMessage(R.string.deleteallmarkersquestion);
					builder.setPositiveButton(R.string.okk, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int id) {
							kmm.deleteAllMarkers(gc, true);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int id) {
						}
					});
					builder.show();
				}
			}
		});
		scrollMenuStep2(gc, view);
	}
    
    
    /**
     * Opens the map activity with a centre in the extras. Without a marker it sends GeoCam's Y as
     * lat and X as lon, with ismarker false. With a marker it sends the marker's own Y and X, with
     * ismarker true.
     */
    public static void showGeoMap(GeoCam gc, KmlManager kmm, GeoMarker currentMarker) {
    	Intent i = new Intent(gc, GMapsActivity.class);
    	Bundle bundle = new Bundle();
    	if (currentMarker == null) {
    		bundle.putDouble("lat", gc.getPositionY());
        	bundle.putDouble("lon", gc.getPositionX());
        	bundle.putBoolean("ismarker", false);
    	} else {
    		bundle.putDouble("lat", currentMarker.getY());
        	bundle.putDouble("lon", currentMarker.getX());
        	bundle.putBoolean("ismarker", true);
    	}
    	
    	i.putExtras(bundle);
    	gc.startActivity(i);
    }
    
    public static void showMapsDialog(final GeoCam gc, final KmlManager kmm) {	
    	LayoutInflater inflater = (LayoutInflater)gc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.maps, null);
		ListView mapsMenu = (ListView) view.findViewById(R.id.mapsMenu);
		// Two map actions: row 0 opens the map at the current position, and row 1 exports KMZ.
		String[] items = {gc.getResources().getString(R.string.setstartgmaps),
						  gc.getResources().getString(R.string.setexportkmz)};
		List<View> views = new ArrayList<View>();
		for (String menuString : items) {
			View v = inflater.inflate(R.layout.textitemlist, null);
			TextView tv = (TextView) v.findViewById(R.id.textitemtextview);
			tv.setTypeface(GaugeStyleManager.squareFont);
			tv.setText(menuString);
			views.add(v);
		}
		ArrayAdapter<?> adapter = new ViewArrayAdapter(gc, android.R.layout.simple_list_item_1, views.toArray());
		mapsMenu.setAdapter(adapter);
		mapsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int index, long id) {
				// The drawer closes before either action, so it closes even when the free build
				// then shows the upgrade dialog.
				gc.closeDrawer();
				if (index == 0) {
			    	showGeoMap(gc, kmm, null);
				} else if (index == 1) {
				    if (GeoCam.FREE_VERSION == true) {
				    	showUpgradeDialog(gc, R.string.upgradekmz);
				    } else {
				    	// exportToKmz is called directly here, outside the throttle and the try of
				    	// exportKmz.
				    	kmm.exportToKmz(gc);
				    }
				}
			}
		});
		scrollMenuStep2(gc, view);
	}
    
    
    /**
     * Each row closes the drawer and starts GeoCam's triangulation in one mode: row 0 distance, 1
     * height, 2 bearing.
     */
    public static void showMeasureDialog(final GeoCam gc) {	
    	LayoutInflater inflater = (LayoutInflater)gc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.measure, null);
		ListView measureMenu = (ListView) view.findViewById(R.id.measureMenu);
		String[] items = {gc.getResources().getString(R.string.setmeasurelength),
						  gc.getResources().getString(R.string.setmeasureheight),
						  gc.getResources().getString(R.string.setshowbearings)};
		List<View> views = new ArrayList<View>();
		for (String menuString : items) {
			View v = inflater.inflate(R.layout.textitemlist, null);
			TextView tv = (TextView) v.findViewById(R.id.textitemtextview);
			tv.setTypeface(GaugeStyleManager.squareFont);
			tv.setText(menuString);
			views.add(v);
		}
		ArrayAdapter<?> adapter = new ViewArrayAdapter(gc, android.R.layout.simple_list_item_1, views.toArray());
		measureMenu.setAdapter(adapter);
		measureMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int index, long id) {
				gc.closeDrawer();
				if (index == 0) {
			    	gc.startTriangulate(Triangulate.MEASURE_TYPES.DISTANCE);
				} else if (index == 1) {
			    	gc.startTriangulate(Triangulate.MEASURE_TYPES.HEIGHT);
				} else if (index == 2) {
					gc.startTriangulate(Triangulate.MEASURE_TYPES.BEARING);
				}
			}
		});
		scrollMenuStep2(gc, view);
	}
    
    
    public static void showStyleDialog(final GeoCam cam, final GaugeStyleManager gm) {	
    	LayoutInflater inflater = (LayoutInflater)cam.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.style, null);
		ListView styleMenu = (ListView) view.findViewById(R.id.stylemenu);
		// Five gauge styles; the row index is also the number saved for the style.
		String[] items = {cam.getResources().getString(R.string.brightcursorstyle),
						  cam.getResources().getString(R.string.lightcursorstyle),
						  cam.getResources().getString(R.string.cockpitcursorstyle),
                          cam.getResources().getString(R.string.aquacursorstyle),
                          cam.getResources().getString(R.string.hiviscursorstyle)};
		List<View> views = new ArrayList<View>();
		for (String menuString : items) {
			View v = inflater.inflate(R.layout.textitemlist, null);
			TextView tv = (TextView) v.findViewById(R.id.textitemtextview);
			tv.setTypeface(GaugeStyleManager.squareFont);
			tv.setText(menuString);
			views.add(v);
		}
		ArrayAdapter<?> adapter = new ViewArrayAdapter(cam, android.R.layout.simple_list_item_1, views.toArray());
		styleMenu.setAdapter(adapter);
        styleMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int index, long id) {
				// Each branch applies the style through GaugeStyleManager first and then commits
				// its number, 0 for bright up to 4 for high visibility.
				if (index == 0) {
                    gm.changeStyle(GaugeStyleManager.GaugeStyle.BRIGHT);
                    SharedPreferences prefs = cam.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(PreferenceLoader.SHARED_PREF_GAUGESTYLE_KEY, 0);
                    editor.commit();
				} else if (index == 1) {
                    gm.changeStyle(GaugeStyleManager.GaugeStyle.DARK_LIGHT);
                    SharedPreferences prefs = cam.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(PreferenceLoader.SHARED_PREF_GAUGESTYLE_KEY, 1);
                    editor.commit();
				} else if (index == 2) {
                    gm.changeStyle(GaugeStyleManager.GaugeStyle.COCKPIT);
                    SharedPreferences prefs = cam.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(PreferenceLoader.SHARED_PREF_GAUGESTYLE_KEY, 2);
                    editor.commit();
                } else if (index == 3) {
                    gm.changeStyle(GaugeStyleManager.GaugeStyle.AQUA);
                    SharedPreferences prefs = cam.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(PreferenceLoader.SHARED_PREF_GAUGESTYLE_KEY, 3);
                    editor.commit();
                } else if (index == 4) {
                    gm.changeStyle(GaugeStyleManager.GaugeStyle.HIGH_VIS);
                    SharedPreferences prefs = cam.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(PreferenceLoader.SHARED_PREF_GAUGESTYLE_KEY, 4);
                    editor.commit();
                }
			}
		});
		scrollMenuStep2(cam, view);
	}
    
    
    public static void showCalibrateDialog(final GeoCam gc) {
    	LayoutInflater inflater = (LayoutInflater)(gc.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View view = inflater.inflate(R.layout.calibrate, null);
    	ListView calibrateMenu = (ListView) view.findViewById(R.id.calibmenu);
		// Two rows, so the click index is 0 for calibrate or 1 for reset.
		String[] items = {gc.getResources().getString(R.string.setcalibcalib), gc.getResources().getString(R.string.setcalibreset)};
		List<View> views = new ArrayList<View>();
		for (String menuString : items) {
			View v = inflater.inflate(R.layout.textitemlist, null);
			TextView tv = (TextView) v.findViewById(R.id.textitemtextview);
			tv.setTypeface(GaugeStyleManager.squareFont);
			tv.setText(menuString);
			views.add(v);			
		}
		ArrayAdapter<?> adapter = new ViewArrayAdapter(gc, android.R.layout.simple_list_item_1, views.toArray());
		calibrateMenu.setAdapter(adapter);
		calibrateMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int index, long id) {
				if (index == 0) {
					gc.closeDrawer();
					// Calibration closes the drawer and hands over to GeoCam's triangulation in
					// CALIBRATE mode.
					gc.startTriangulate(Triangulate.MEASURE_TYPES.CALIBRATE);
				} else if (index == 1) {
					// Reset zeroes both offsets in memory and in the preferences in one commit, so
					// the two always agree afterwards.
					GeoCam.NULL_ELEVATION = 0.0f;
					GeoCam.NULL_INCLINAISON = 0.0f;
					SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putFloat(PreferenceLoader.NULL_ELEVATION_KEY, GeoCam.NULL_ELEVATION);
					editor.putFloat(PreferenceLoader.NULL_INCLINAISON_KEY, GeoCam.NULL_INCLINAISON);
					editor.commit();
				} else if (index == 2) {
					MetricConverter.switchUnits(gc);
				}
			}
		});
    	scrollMenuStep2(gc, view);
    }
    
    /**
     * Two watermark switches, each followed by a scale spinner, shown as rows of one list.
     */
    public static void showWatermarkDialog(final GeoCam gc) {
    	LayoutInflater inflater = (LayoutInflater)gc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.sethud, null);
		ListView settingsMenu = (ListView) view.findViewById(R.id.sethudmenu);
		List<View> items = new ArrayList<View>();
		
		View watermarkTopLeftView = inflater.inflate(R.layout.checkboxlist, null);
		final CheckBox watermarkTopLeftBox = (CheckBox) watermarkTopLeftView.findViewById(R.id.checkboxlistbox);
		// Each box takes its state from the preferences before its listener is attached, so
		// setting it here does not run the listener.
		boolean checked = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).getBoolean(PreferenceLoader.WATERMARK_TOP_LEFT_KEY, false);
		watermarkTopLeftBox.setChecked(checked);
		watermarkTopLeftBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking hands over to CustomWatermarkText.createNew. Unchecking clears the text
				// in PictureProcessor and saves false.
				if (isChecked) {
					CustomWatermarkText.createNew(gc);
				} else {
					PictureProcessor.setCustomWatermarkText(null);
					SharedPreferences.Editor prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).edit();
					prefs.putBoolean(PreferenceLoader.WATERMARK_TOP_LEFT_KEY, false);
					prefs.commit();
				}
			}
		});
		TextView tvTL = (TextView)watermarkTopLeftView.findViewById(R.id.checkboxlisttext);
		tvTL.setTypeface(GaugeStyleManager.squareFont);
		tvTL.setText(R.string.tagimages);
        items.add(watermarkTopLeftView);
        
        View watermarkTopLeftScaleView = inflater.inflate(R.layout.comboboxlistviewitem, null);
        Spinner comboBoxTL = (Spinner)watermarkTopLeftScaleView.findViewById(R.id.comboboxitem);
        WatermarkScaleSpinnerAdapter adapterTL = new WatermarkScaleSpinnerAdapter(gc, 0);
        comboBoxTL.setAdapter(adapterTL);
        comboBoxTL.setSelection(adapterTL.getIndexForCurrentMode());
        comboBoxTL.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions start at 0 and scales start at 1, so position 0 saves scale 1
                // and position 2 saves scale 3. The new scale is applied in memory before it is
                // saved.
                int newScale = position + 1;
                CustomWatermarkText.setScale(newScale);
                SharedPreferences.Editor prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).edit();
                prefs.putInt(PreferenceLoader.WATERMARK_TOP_LEFT_SCALE_KEY, newScale);
                prefs.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { /* ignored */ }
        });
        items.add(watermarkTopLeftScaleView);
        
        View watermarkTopRightView = inflater.inflate(R.layout.checkboxlist, null);
		final CheckBox watermarkTopRightBox = (CheckBox) watermarkTopRightView.findViewById(R.id.checkboxlistbox);
		checked = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).getBoolean(PreferenceLoader.WATERMARK_TOP_RIGHT_KEY, false);
		watermarkTopRightBox.setChecked(checked);
		watermarkTopRightBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Same pattern for the picture watermark: checking calls
				// CustomWatermarkPic.createNew, and unchecking clears the picture and saves false
				// under the top-right key.
				if (isChecked) {
					CustomWatermarkPic.createNew(gc);
				} else {
					PictureProcessor.setCustomWatermarkPic(null);
					SharedPreferences.Editor prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).edit();
					prefs.putBoolean(PreferenceLoader.WATERMARK_TOP_RIGHT_KEY, false);
					prefs.commit();
				}
			}
		});		
		TextView tvTR = (TextView)watermarkTopRightView.findViewById(R.id.checkboxlisttext);
		tvTR.setTypeface(GaugeStyleManager.squareFont);
		tvTR.setText(R.string.tagimagespic);
        items.add(watermarkTopRightView);
        
        View watermarkTopRightScaleView = inflater.inflate(R.layout.comboboxlistviewitem, null);
        Spinner comboBox = (Spinner)watermarkTopRightScaleView.findViewById(R.id.comboboxitem);
        WatermarkScaleSpinnerAdapter adapter = new WatermarkScaleSpinnerAdapter(gc, 1);
        comboBox.setAdapter(adapter);
        comboBox.setSelection(adapter.getIndexForCurrentMode());
        comboBox.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same position-plus-one scale rule as the text watermark, saved under the
                // top-right scale key.
                int newScale = position + 1;
                CustomWatermarkPic.setScale(newScale);
                SharedPreferences.Editor prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).edit();
                prefs.putInt(PreferenceLoader.WATERMARK_TOP_RIGHT_SCALE_KEY, newScale);
                prefs.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        items.add(watermarkTopRightScaleView);
        
        // Rows go to the adapter in the order they were added: text box, text scale, picture box,
        // picture scale.
        ArrayAdapter<?> arrAdapter = new ViewArrayAdapter(gc, android.R.layout.simple_list_item_1, items.toArray());
		settingsMenu.setAdapter(arrAdapter);
        
    	scrollMenuStep2(gc, view);
    }
    
    public static void showHudDialog(final GeoCam gc) {
    	LayoutInflater inflater = (LayoutInflater)gc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.sethud, null);
		ListView settingsMenu = (ListView) view.findViewById(R.id.sethudmenu);
		List<View> items = new ArrayList<View>();
		
		// Display options. Each checkbox starts from a static flag, or from a preference for the
		// last one, before its listener is attached.
		View metricUnitsView = inflater.inflate(R.layout.checkboxlist, null);
		final CheckBox metricUnitsCB = (CheckBox) metricUnitsView.findViewById(R.id.checkboxlistbox);
		// The metric box is checked only when the unit string equals METERS. Toggling it switches
		// MetricConverter between meters and imperial.
		metricUnitsCB.setChecked(MetricConverter.unitString.equals(MetricConverter.METERS));
		metricUnitsCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					MetricConverter.useMeters(gc);
				} else {
					MetricConverter.useImperial(gc);
				}
			}
		});
		TextView tvAUM = (TextView)metricUnitsView.findViewById(R.id.checkboxlisttext);
		tvAUM.setTypeface(GaugeStyleManager.squareFont);
		tvAUM.setText(R.string.setcalibunits);
        items.add(metricUnitsView);
		
		View showCompassView = inflater.inflate(R.layout.checkboxlist, null);
		final CheckBox showCompassCB = (CheckBox) showCompassView.findViewById(R.id.checkboxlistbox);
		showCompassCB.setChecked(GaugeStyleManager.SHOW_COMPASS);
		showCompassCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each display toggle sets its static flag in memory first and then commits the
				// same value under its own key.
				GaugeStyleManager.SHOW_COMPASS = isChecked;
		    	SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putBoolean(PreferenceLoader.SHOW_COMPASS_KEY, GaugeStyleManager.SHOW_COMPASS);
		        editor.commit();				
			}
		});
		TextView tvAC = (TextView)showCompassView.findViewById(R.id.checkboxlisttext);
		tvAC.setTypeface(GaugeStyleManager.squareFont);
		tvAC.setText(R.string.togglecompass);
        items.add(showCompassView);
		
		View showElevInclView = inflater.inflate(R.layout.checkboxlist, null);
		final CheckBox showElevIncliCB = (CheckBox) showElevInclView.findViewById(R.id.checkboxlistbox);
		showElevIncliCB.setChecked(GaugeStyleManager.SHOW_ELEV_INCL);
		showElevIncliCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GaugeStyleManager.SHOW_ELEV_INCL = isChecked;
		    	SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putBoolean(PreferenceLoader.SHOW_ELEV_INCL_KEY, GaugeStyleManager.SHOW_ELEV_INCL);
		        editor.commit();
			}
		});
		TextView tvEI = (TextView)showElevInclView.findViewById(R.id.checkboxlisttext);
		tvEI.setTypeface(GaugeStyleManager.squareFont);
		tvEI.setText(R.string.toggleelevincl);
        items.add(showElevInclView);
		
		View showGPSView = inflater.inflate(R.layout.checkboxlist, null);
		final CheckBox showGPSCB = (CheckBox) showGPSView.findViewById(R.id.checkboxlistbox);
		showGPSCB.setChecked(GaugeStyleManager.SHOW_GPS);
		showGPSCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GaugeStyleManager.SHOW_GPS = isChecked;
				SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putBoolean(PreferenceLoader.SHOW_GPS_KEY, GaugeStyleManager.SHOW_GPS);
		        editor.commit(); 
			}
		});
		TextView tvGPS = (TextView)showGPSView.findViewById(R.id.checkboxlisttext);
		tvGPS.setTypeface(GaugeStyleManager.squareFont);
		tvGPS.setText(R.string.togglegps);
        items.add(showGPSView);
		
		View showTimeView = inflater.inflate(R.layout.checkboxlist, null);
		final CheckBox showTimeCB = (CheckBox) showTimeView.findViewById(R.id.checkboxlistbox);
		showTimeCB.setChecked(GaugeStyleManager.SHOW_TIME);
		showTimeCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Time and altitude save isChecked directly; the value is the same as the flag
				// just set.
				GaugeStyleManager.SHOW_TIME = isChecked;
				SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putBoolean(PreferenceLoader.DISPLAY_TIME_KEY, isChecked);
		        editor.commit();				
			}
		});
		TextView tv = (TextView)showTimeView.findViewById(R.id.checkboxlisttext);
		tv.setTypeface(GaugeStyleManager.squareFont);
		tv.setText(R.string.setshowdatetime);
        items.add(showTimeView);
		
		View showAltiView = inflater.inflate(R.layout.checkboxlist, null);
		final CheckBox showAltiCB = (CheckBox) showAltiView.findViewById(R.id.checkboxlistbox);
		showAltiCB.setChecked(GaugeStyleManager.SHOW_ALTITUDE);
		showAltiCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GaugeStyleManager.SHOW_ALTITUDE = isChecked;
				SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putBoolean(PreferenceLoader.DISPLAY_ALTITUDE_KEY, isChecked);
		        editor.commit();
			}
		});
		tv = (TextView)showAltiView.findViewById(R.id.checkboxlisttext);
		tv.setTypeface(GaugeStyleManager.squareFont);
		tv.setText(R.string.setshowalti);
        items.add(showAltiView);
		
		View showCursorView = inflater.inflate(R.layout.checkboxlist, null);
		final CheckBox showCursorCB = (CheckBox) showCursorView.findViewById(R.id.checkboxlistbox);
		showCursorCB.setChecked(GaugeStyleManager.DRAW_CURSOR);
		showCursorCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GaugeStyleManager.DRAW_CURSOR = isChecked;
				SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putBoolean(PreferenceLoader.SHOW_CURSOR_KEY, GaugeStyleManager.DRAW_CURSOR);
		        editor.commit();				
			}
		});
		tv = (TextView)showCursorView.findViewById(R.id.checkboxlisttext);
		tv.setTypeface(GaugeStyleManager.squareFont);
		tv.setText(R.string.toggleshowcursor);
        items.add(showCursorView);
		
		View showNumericView = inflater.inflate(R.layout.checkboxlist, null);
		final CheckBox showNumericCB = (CheckBox) showNumericView.findViewById(R.id.checkboxlistbox);
		showNumericCB.setChecked(GaugeStyleManager.SHOW_NUMERIC);
		showNumericCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GaugeStyleManager.SHOW_NUMERIC = isChecked;
				SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putBoolean(PreferenceLoader.SHOW_NUMERIC_KEY, GaugeStyleManager.SHOW_NUMERIC);
		        editor.commit();				
			}
		});

        // The cursor-size spinner is added to the list before the numeric row, so it appears just
        // above that checkbox.
        View cursorSizeView = inflater.inflate(R.layout.comboboxlistviewitem, null);
        Spinner comboBox = (Spinner)cursorSizeView.findViewById(R.id.comboboxitem);
        CursorBozSizeSpinnerAdapter adapter = new CursorBozSizeSpinnerAdapter(gc);
        comboBox.setAdapter(adapter);
        comboBox.setSelection(adapter.getIndexForCurrentMode());
        comboBox.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes Cursor.BoxSizes.values() directly, so the adapter
                // must list the sizes in enum order. The enum name, not the position, is saved.
                GaugeStyleManager.CURSOR_SIZE = Cursor.BoxSizes.values()[position];
                SharedPreferences.Editor prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).edit();
                prefs.putString(PreferenceLoader.CURSOR_SIZE_KEY, GaugeStyleManager.CURSOR_SIZE.name());
                prefs.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        items.add(cursorSizeView);
        
		tv = (TextView)showNumericView.findViewById(R.id.checkboxlisttext);
		tv.setTypeface(GaugeStyleManager.squareFont);
		tv.setText(R.string.togglenumeric);
        items.add(showNumericView);
	
		View showMils = inflater.inflate(R.layout.checkboxlist, null);
		final CheckBox showMilsCB = (CheckBox) showMils.findViewById(R.id.checkboxlistbox);
		// Checked means MILS_6400. Unchecking always falls back to DEGREES, so any other compass
		// format also ends up as DEGREES. Only the boolean is saved.
		showMilsCB.setChecked(GaugeStyleManager.COMPASS_FORMAT.equals(CompassGauge.CompassTypes.MILS_6400));
		showMilsCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					GaugeStyleManager.COMPASS_FORMAT = CompassGauge.CompassTypes.MILS_6400;
				} else {
					GaugeStyleManager.COMPASS_FORMAT = CompassGauge.CompassTypes.DEGREES;
				}
				SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putBoolean(PreferenceLoader.COMPASS_MILS_KEY, isChecked);
		        editor.commit();
			}
		});
		tv = (TextView)showMils.findViewById(R.id.checkboxlisttext);
		tv.setTypeface(GaugeStyleManager.squareFont);
		tv.setText(R.string.compassmils);
        items.add(showMils);
		
		View percentsView = inflater.inflate(R.layout.checkboxlist, null);
		final CheckBox percentsCB = (CheckBox) percentsView.findViewById(R.id.checkboxlistbox);
		percentsCB.setChecked(GaugeStyleManager.SLOPES_AS_PERCENT);
		percentsCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GaugeStyleManager.SLOPES_AS_PERCENT = isChecked;
				SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putBoolean(PreferenceLoader.SLOPES_AS_PERCENT, GaugeStyleManager.SLOPES_AS_PERCENT);
		        editor.commit();			
			}
		});
		tv = (TextView)percentsView.findViewById(R.id.checkboxlisttext);
		tv.setTypeface(GaugeStyleManager.squareFont);
		tv.setText(R.string.slopesaspercent);
        items.add(percentsView);
        
        View calibrateView = inflater.inflate(R.layout.checkboxlist, null);
		final CheckBox calibrateCB = (CheckBox) calibrateView.findViewById(R.id.checkboxlistbox);
		// This box has no static flag; its state lives only in the preference, which defaults to
		// true when unset.
		boolean checked = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).getBoolean(PreferenceLoader.SHOW_CALIBRATE_PREF_NAME, true);
		calibrateCB.setChecked(checked);
		calibrateCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putBoolean(PreferenceLoader.SHOW_CALIBRATE_PREF_NAME, isChecked);
		        editor.commit();
			}
		});
		tv = (TextView)calibrateView.findViewById(R.id.checkboxlisttext);
		tv.setTypeface(GaugeStyleManager.squareFont);
		tv.setText(R.string.toggleshowcalib);
        items.add(calibrateView);
		
		// Row order in the list is the order of the add calls above.
		ArrayAdapter<?> arrAdapter = new ViewArrayAdapter(gc, android.R.layout.simple_list_item_1, items.toArray());
		settingsMenu.setAdapter(arrAdapter);
    	scrollMenuStep2(gc, view);
    }
    
    
    /**
     * GPS settings: coordinate format, true north and altitude mode.
     */
    public static void showGpsDialog(final GeoCam gc) {
    	LayoutInflater inflater = (LayoutInflater)gc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.setgps, null);
		ListView settingsMenu = (ListView) view.findViewById(R.id.setgpsmenu);
		List<View> items = new ArrayList<View>();
		
		View formatView = inflater.inflate(R.layout.comboboxlistviewitem, null);
		Spinner comboBox = (Spinner)formatView.findViewById(R.id.comboboxitem);
		GpsFormatSpinnerAdapter formatAdapter = new GpsFormatSpinnerAdapter(gc);
		comboBox.setAdapter(formatAdapter);
		comboBox.setSelection(formatAdapter.getIndexForCurrentMode());
		comboBox.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position indexes PositionIndicator.CoordinateTypes.values(), so the
				// adapter order must follow the enum. The name is saved.
				GaugeStyleManager.GPS_FORMAT = PositionIndicator.CoordinateTypes.values()[position];
				SharedPreferences.Editor prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).edit();
				prefs.putString(PreferenceLoader.GPS_FORMAT_KEY, GaugeStyleManager.GPS_FORMAT.name());
				prefs.commit();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        items.add(formatView);
		
		View trueNorthView = inflater.inflate(R.layout.checkboxlist, null);
		final CheckBox trueNorthCB = (CheckBox) trueNorthView.findViewById(R.id.checkboxlistbox);
		trueNorthCB.setChecked(GaugeStyleManager.SHOW_TRUE_NORTH);
		trueNorthCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The in-memory flag is updated first, then the same value is committed under
                // SHOW_TRUE_NORTH_KEY.
                GaugeStyleManager.SHOW_TRUE_NORTH = isChecked;
				SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putBoolean(PreferenceLoader.SHOW_TRUE_NORTH_KEY, GaugeStyleManager.SHOW_TRUE_NORTH);
		        editor.commit();
			}
		});
		TextView tv = (TextView)trueNorthView.findViewById(R.id.checkboxlisttext);
		tv.setTypeface(GaugeStyleManager.squareFont);
		tv.setText(R.string.trueNorth);
        items.add(trueNorthView);
        
        View altitudeModeView = inflater.inflate(R.layout.comboboxlistviewitem, null);
		Spinner altitudeModeComboBox = (Spinner)altitudeModeView.findViewById(R.id.comboboxitem);
		AltitudeModeSpinnerAdapter altitudeModeAdapter = new AltitudeModeSpinnerAdapter(gc);
		altitudeModeComboBox.setAdapter(altitudeModeAdapter);
		altitudeModeComboBox.setSelection(altitudeModeAdapter.getIndexForCurrentMode());
		altitudeModeComboBox.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// AltitudeTypes follows the same rule: the position indexes the enum, and the name
				// is saved.
				GaugeStyleManager.ALTITUDE_MODE = PositionIndicator.AltitudeTypes.values()[position];
				SharedPreferences.Editor prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).edit();
				prefs.putString(PreferenceLoader.ALTITUDE_MODE_KEY, GaugeStyleManager.ALTITUDE_MODE.name());
				prefs.commit();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        items.add(altitudeModeView);
		
		ArrayAdapter<?> adapter = new ViewArrayAdapter(gc, android.R.layout.simple_list_item_1, items.toArray());
		settingsMenu.setAdapter(adapter);
    	scrollMenuStep2(gc, view);
    }
    
    
    /**
     * The only camera option is autofocus; the static CameraManager.USE_AUTOFOCUS and its
     * preference are set together.
     */
    public static void showCameraDialog(final GeoCam gc) {
    	LayoutInflater inflater = (LayoutInflater)gc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.setcam, null);
		ListView settingsMenu = (ListView) view.findViewById(R.id.setcammenu);
		List<View> items = new ArrayList<View>();
		
		View autoFocusView = inflater.inflate(R.layout.checkboxlist, null);
		final CheckBox autoFocusCB = (CheckBox) autoFocusView.findViewById(R.id.checkboxlistbox);
		autoFocusCB.setTypeface(GaugeStyleManager.squareFont);
		autoFocusCB.setChecked(CameraManager.USE_AUTOFOCUS);
		autoFocusCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				CameraManager.USE_AUTOFOCUS = isChecked;
				SharedPreferences prefs = gc.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putBoolean(PreferenceLoader.USE_AUTOFOCUS_KEY, CameraManager.USE_AUTOFOCUS);
		        editor.commit();
			}
		});
		TextView tv = (TextView)autoFocusView.findViewById(R.id.checkboxlisttext);
		tv.setTypeface(GaugeStyleManager.squareFont);
		tv.setText(R.string.useautofocus);
        items.add(autoFocusView);
		
		ArrayAdapter<?> adapter = new ViewArrayAdapter(gc, android.R.layout.simple_list_item_1, items.toArray());
		settingsMenu.setAdapter(adapter);
    	scrollMenuStep2(gc, view);
    }
    
    
    /**
     * True from the moment a pane starts sliding in until scrollMenuStep1 starts. It is set at
     * once, not when the slide finishes.
     */
    public static boolean isMenuStep2 = false;
    /**
     * Counts the slides started; a slide stops posting once a later one has started, so the pane
     * ends where the last slide takes it.
     */
    private static volatile int menuSlide = 0;
    /**
     * Puts a pane into the step-two container and slides the menu scroll view from left to right,
     * one step at a time, on a background thread.
     */
    public static void scrollMenuStep2(final GeoCam gc, View view) {
    	// The old pane is removed before the new one is added, so the container holds exactly one
    	// pane.
    	gc.getMenuStep2View().removeAllViews();
    	gc.getMenuStep2View().addView(view);
		gc.getMenuStep2View().refreshDrawableState();
    	final View scrollView = gc.getMenuScrollView();
    	// Taking a new number makes any earlier slide, in either direction, stop at its next loop
    	// check.
    	final int slide = ++menuSlide;
    	new Thread() {
    		public void run() {
    			// Moves 2 px per step with a 1 ms pause, from 0 up to the last even value below
    			// the width; with width 301 that is 0, 2 ... 300, or 151 posts. The width is read
    			// again on each step, and scrollTo is posted to the UI thread because views may
    			// only be changed there.
    			for (int x = 0; x < gc.getMenuScrollView().getWidth() && slide == menuSlide; x += 2) {
    				final int finalX = x;
    				gc.runOnUiThread(new Runnable() {
	                    public void run() {
	                    	scrollView.scrollTo(finalX, 0);
	        		    	scrollView.invalidate();
	                    }
	                });
    				// An interrupt only cuts the pause short; the loop carries on.
    				try {
						Thread.sleep(1);
					} catch (InterruptedException e) {				
					}
    			}
    		}
    	}.start();
    	isMenuStep2 = true;
    }
    
    /**
     * The reverse slide, starting at width - 1 and moving 2 px toward 0 on each step; the last
     * step is 0 whatever the width.
     */
    public static void scrollMenuStep1(final GeoCam gc) {
    	final View scrollView = gc.getMenuScrollView();
    	// A new number here stops a forward slide that is still running.
    	final int slide = ++menuSlide;
    	new Thread() {
    		public void run() {
    			// With width 300, x runs 299, 297 ... 1, -1, and the clamp turns -1 into 0. With
    			// width 301 it runs 300 ... 0 and stops at -2. Width 0 posts just one step, to 0.
    			for (int x = gc.getMenuScrollView().getWidth() - 1; x > -2 && slide == menuSlide; x -= 2) {
    				final int finalX = Math.max(0, x);
    				gc.runOnUiThread(new Runnable() {
	                    public void run() {
	                    	scrollView.scrollTo(finalX, 0);
	        		    	scrollView.invalidate();
	                    }
	                });
    				try {
						Thread.sleep(1);
					} catch (InterruptedException e) {				
					}
    			}
    		}
    	}.start();
    	// Cleared at once, like the forward flag, before the slide back has finished.
    	isMenuStep2 = false;
    }
    
    /**
     * Slides back only when a pane is showing, so calling it at step one does nothing.
     */
    public static void checkStep1Enabled(GeoCam gc) {
    	if (EventHandler.isMenuStep2 == true) {
    		EventHandler.scrollMenuStep1(gc);
    	}
    }
    
    public static boolean isSdCardMissing(Context context) {
        // Verify if device has ext. storage mounted
        String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED counts as missing, read-only mounts included. The
        // toast is shown here, so callers only need the returned boolean.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            ToastManager.showToast(context, R.string.extstorageuna, Toast.LENGTH_SHORT);
            return true;
        }
        return false;
    }
}
