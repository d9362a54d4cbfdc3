/*
 * Lets the user annotate a set of geotagged photos one page at a time before they are turned into
 * a report. onCreate reads the photo paths and the report name from the intent extras and builds
 * one GeoReportPhotoItem per path, in the same order as the pager pages, so a page's position
 * indexes both geoPhotos and reportItems. The pager adapter inflates each page, shows a downscaled
 * photo, copies typed comments into the matching item, and fetches a satellite map on a background
 * thread, saving that map into the item too. The generate button hands every item, in page order,
 * to a GeoReport.
 */
package prinenix.geocam.georeport;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.photo.ExifManager;
import prinenix.geocam.util.BitmapUtils;

public class GeoReportEditor extends Activity {
	/**
	 * Intent extra keys for a String array of photo file paths and for the report's name; onCreate
	 * reads both from the starting intent.
	 */
	public static final String GEO_REPORT_KEY = "geophotolist";
	public static final String REPORT_NAME_KEY = "reportname";
	
	private ViewPager viewPager;
	private String[] geoPhotos;
	private String reportName = "";
	private List<GeoReportPhotoItem> reportItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reportsetup);
		Bundle extras = getIntent().getExtras();
		
		// Missing extras or a null name are only logged through GeoCam.LogException, and the code
		// after the try still runs.
		try {
			if (extras == null) {
				throw new InvalidParameterException(
						"Did not get any picture to do a report on");
			} else {
				geoPhotos = extras.getStringArray(GEO_REPORT_KEY);
				reportName = extras.getString(REPORT_NAME_KEY);
				if (reportName == null)
					throw new InvalidParameterException(
						"Report name was null");
			}
		} catch (Exception ex) {
			GeoCam.LogException(ex);
		}

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new GeoReportPagerAdapter());
		
		// One item per path, in order, so the page at position p edits reportItems.get(p).
		reportItems = new ArrayList<GeoReportPhotoItem>();		
		for (String geoPhoto : geoPhotos) {
			reportItems.add(new GeoReportPhotoItem(geoPhoto));
		}
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

			}

		});
	}

	private class GeoReportPagerAdapter extends PagerAdapter {
		/**
		 * Zoom level shared by every page of this adapter, so zooming on one page changes the
		 * level used by every later map load on any page; it starts at 14 and the zoom buttons
		 * keep it between 1 and 21.
		 */
		private int currentZoom = 14;

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// The view is inflated without attaching and then added by hand, because
			// instantiateItem must add the page to the container itself and return the view as the
			// page key checked by isViewFromObject.
			View itemView = LayoutInflater.from(GeoReportEditor.this).inflate(
					R.layout.georeportpage, container, false);
			container.addView(itemView);

			ImageView imageFrame = (ImageView) itemView
					.findViewById(R.id.imageFrame);

			int[] dimensions = BitmapUtils
					.getBitmapDimensions(geoPhotos[position]);
			Point displaySize = new Point();

			getWindowManager().getDefaultDisplay().getSize(displaySize);
			// The target width is half the display height, e.g. 960 on a 1920-pixel-tall screen;
			// it sets the photo's decode scale and, doubled, the size of the map that
			// loadGoogleMap requests.
			final int newWidth = (int) (displaySize.y * 0.50);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The sample size is dimensions[0] over the target width, rounded up, e.g. ceil(4000 /
			// 960) = 5, so only a reduced bitmap is decoded instead of the full photo.
			options.inSampleSize = (int) Math.ceil(dimensions[0] * 1.0
					/ newWidth);

			imageFrame.setImageBitmap(BitmapFactory.decodeFile(
					geoPhotos[position], options));

			EditText comment = (EditText) itemView
					.findViewById(R.id.reportcomment);

			comment.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Stores the comment when an editor action fires, such as the keyboard's
					// done key. Returning false lets the default action still run.
					reportItems.get(position).setComment(v.getText().toString());
					return false;
				}
			});
			// Typed text is stored as it changes too, so next or generate pressed without the
			// keyboard's action keeps it.
			comment.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					reportItems.get(position).setComment(s.toString());
				}
			});

			// The map area has four states (the map with its zoom buttons, a loading spinner,
			// failed with reload, and no GPS); all of them start hidden, and loadGoogleMap
			// switches between them.
			final ImageView ivMap = (ImageView) itemView
					.findViewById(R.id.mapFrame);
			ivMap.setVisibility(View.INVISIBLE);

			final LinearLayout loadLayout = (LinearLayout) itemView
					.findViewById(R.id.loadinglayout);
			((ProgressBar) itemView.findViewById(R.id.loadingPb))
					.setIndeterminate(true);
			loadLayout.setVisibility(View.INVISIBLE);

			final LinearLayout failedLayout = (LinearLayout) itemView
					.findViewById(R.id.failedloadlayout);
			failedLayout.setVisibility(View.INVISIBLE);
			ImageView reloadImage = (ImageView) itemView
					.findViewById(R.id.reloadImage);

			final LinearLayout noGpsLayout = (LinearLayout) itemView
					.findViewById(R.id.nogpsdatalayout);
			noGpsLayout.setVisibility(View.INVISIBLE);

			final ImageView dezoom = (ImageView) itemView
					.findViewById(R.id.reportdezoom);

			final ImageView zoom = (ImageView) itemView.findViewById(R.id.reportzoom);
			TextView backButton = (TextView) itemView
					.findViewById(R.id.reportbackbutton);
			TextView saveButton = (TextView) itemView
					.findViewById(R.id.reportsavebutton);
			// The button roles depend on the page position: a lone page gets discard and generate,
			// otherwise the first page pairs discard with next, the last pairs previous with
			// generate, and middle pages move one page either way.
			if (geoPhotos.length == 1) {
				backButton.setText(getResources().getString(R.string.discard));
				backButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GeoReportEditor.this.onBackPressed();
					}
				});
				saveButton.setText(getResources()
						.getString(R.string.generate));
				saveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Builds the report from every item in page order, using whatever comment
						// and map bitmap each item holds at the moment of the click.
						GeoReport report = new GeoReport(GeoReportEditor.this,
								reportName,
								true);
						for (GeoReportPhotoItem reportItem : reportItems) {
							report.addGeoReportItem(reportItem);
						}
						report.generateReport(GeoReportEditor.this);
					}
				});
			} else {
				if (position == 0) {
					backButton.setText(getResources().getString(
							R.string.discard));
					backButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							GeoReportEditor.this.onBackPressed();
						}
					});
					saveButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							viewPager.setCurrentItem(position + 1);
						}
					});
				} else if (position == geoPhotos.length - 1) {
					backButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							viewPager.setCurrentItem(position - 1);
						}
					});
					saveButton.setText(getResources().getString(
							R.string.generate));
					saveButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							GeoReport report = new GeoReport(GeoReportEditor.this,
									reportName,
									true);
							for (GeoReportPhotoItem reportItem : reportItems) {
								report.addGeoReportItem(reportItem);
							}
							report.generateReport(GeoReportEditor.this);
						}
					});
				} else {
					backButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							viewPager.setCurrentItem(position - 1);
						}
					});
					saveButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							viewPager.setCurrentItem(position + 1);
						}
					});
				}
			}

			// Shared by the reload image of the failed state; a retry uses the current shared
			// zoom.
			final View.OnClickListener loadMapClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadGoogleMap(position, geoPhotos[position], newWidth,
							ivMap, failedLayout, loadLayout, noGpsLayout,
							dezoom, zoom);
				}
			};

			reloadImage.setOnClickListener(loadMapClickListener);

			dezoom.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clamped at 1, so repeated presses stop at the widest view, and the map is
					// then fetched again.
					currentZoom = Math.max(1, currentZoom - 1);
					loadGoogleMap(position, geoPhotos[position], newWidth,
							ivMap, failedLayout, loadLayout, noGpsLayout,
							dezoom, zoom);
				}
			});

			zoom.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clamped at 21, the closest level these buttons allow.
					currentZoom = Math.min(21, currentZoom + 1);
					loadGoogleMap(position, geoPhotos[position], newWidth,
							ivMap, failedLayout, loadLayout, noGpsLayout,
							dezoom, zoom);
				}
			});

			// The first map load starts as soon as the page is built.
			loadGoogleMap(position, geoPhotos[position], newWidth, ivMap,
					failedLayout, loadLayout, noGpsLayout, dezoom, zoom);

			return itemView;
		}

		/**
		 * Does the EXIF reading and the map grab on a new thread, and posts every view change back
		 * through runOnUiThread; each call, including every zoom press, starts its own thread.
		 */
		private void loadGoogleMap(final int position, final String geoPhoto,
				final int newWidth, final ImageView ivMap,
				final View failedLayout, final View loadLayout,
				final View noGpsLayout,
				final ImageView deZoom, final ImageView zoom) {
			new Thread() {
				@Override
				public void run() {
					try {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Loading state: only the spinner shows while the map is being
								// fetched.
								ivMap.setVisibility(View.INVISIBLE);
								failedLayout.setVisibility(View.INVISIBLE);
								loadLayout.setVisibility(View.VISIBLE);
								deZoom.setVisibility(View.INVISIBLE);
								zoom.setVisibility(View.INVISIBLE);
								noGpsLayout.setVisibility(View.INVISIBLE);
							}
						});

						try {
							Map<String, String> geotags = ExifManager
									.readFromFile(geoPhoto);
							final double latitude = ExifManager
									.getLatitude(geotags);
							final double longitude = ExifManager
									.getLongitude(geotags);
							// GPSImgDirection is parsed without a null check, so a photo without
							// that tag throws here and ends in the failed state rather than in the
							// no-GPS state.
							final double compass = Double
									.parseDouble(geotags
											.get(ExifManager.GPSImgDirection));

							// A position of exactly 0,0 counts as no position recorded; it shows
							// the no-GPS state, which has no retry.
							if (latitude == 0.0 && longitude == 0.0) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										ivMap.setVisibility(View.INVISIBLE);
										failedLayout.setVisibility(View.INVISIBLE);
										loadLayout.setVisibility(View.INVISIBLE);
										deZoom.setVisibility(View.INVISIBLE);
										zoom.setVisibility(View.INVISIBLE);
										noGpsLayout.setVisibility(View.VISIBLE);
									}
								});
								
								return;
							} else {
								// Requests a square image twice the target width on each side,
								// e.g. 1920 by 1920 for a width of 960, for the photo's position
								// and compass bearing at the shared zoom.
								final Bitmap bmp = ReportMapImageGrabber
										.grabImage(currentZoom, new LatLng(
												latitude, longitude),
												compass,
												ReportMapImageGrabber.SATELLITE_TYPE,
												newWidth * 2, newWidth * 2);
								// A null image shows the failed state below, with its reload button.
								if (bmp == null)
									throw new IOException("No map image");

								// Stored in the item before the UI update, so a report generated
								// after this point embeds this map beside the photo.
								reportItems.get(position).setMapView(bmp);									

								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										ivMap.setImageBitmap(bmp);
										ivMap.setVisibility(View.VISIBLE);
										failedLayout
												.setVisibility(View.INVISIBLE);
										loadLayout
												.setVisibility(View.INVISIBLE);
										deZoom.setVisibility(View.VISIBLE);
										zoom.setVisibility(View.VISIBLE);
										noGpsLayout.setVisibility(View.INVISIBLE);
									}
								});
							}
						} catch (Exception e) {
							// Clearing the map makes the report draw this photo centered with no
							// map, instead of keeping a map from an earlier zoom.
							reportItems.get(position).setMapView(null);	

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									ivMap.setVisibility(View.INVISIBLE);
									failedLayout.setVisibility(View.VISIBLE);
									loadLayout.setVisibility(View.INVISIBLE);
									deZoom.setVisibility(View.INVISIBLE);
									zoom.setVisibility(View.INVISIBLE);
									noGpsLayout.setVisibility(View.INVISIBLE);
								}
							});
						}
					} catch (Exception e) {
						// Reached only when something outside the inner handler throws, such as
						// posting the loading state; it logs the error and leaves the views as
						// they are.
						GeoCam.LogException(e,
								"Failed to load map for picture");
					}

				}
			}.start();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view added in instantiateItem; the matching item in reportItems is kept,
			// so its stored comment and map outlive the page view.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return geoPhotos.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return position + "/" + getCount();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their own view, the object instantiateItem returns.
			return view == object;
		}
	}
}
