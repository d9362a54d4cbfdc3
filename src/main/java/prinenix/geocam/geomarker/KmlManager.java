/*
 * Keeps an in-memory list of named map markers, stores it as a line-based KML file in the app's
 * external cache directory, and builds shareable KMZ archives that bundle those markers with
 * geotagged photos. Markers enter through name dialogs, either from typed coordinates or from the
 * current position. Names are checked for case-insensitive clashes, and an add or delete can
 * rewrite the cache KML through exportToKml. readFromKml rebuilds the list from that file, so the
 * writer's one-element-per-line layout and the reader's line matching must stay in step. The KMZ
 * path runs in a worker thread behind a progress dialog: it assembles one KML string of
 * placemarks, photo overlays and an optional tour, zips it with the photo files, and polls the
 * volatile CANCEL_EXPORT flag between photos.
 */
package prinenix.geocam.geomarker;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.ToastManager;
import prinenix.geocam.photo.GeoPhotoManager;

public class KmlManager 
{	
	/**
	 * Name of the marker store inside the app's external cache directory; readFromKml and
	 * exportToKml both build the path from it, so after a rename a file under the old name is no
	 * longer read.
	 */
	public static final String KML_FILE_NAME = "GeoCam_Export.kml";
	/**
	 * Live marker list that both KML writers iterate; getMarkers hands out copies, so outside code
	 * changes it only through the add and delete methods.
	 */
	private List<GeoMarker> _mGeoMarkers = new ArrayList<GeoMarker>();
    private static final String LOG_TAG = "KmlManager";
	public boolean loadMsgShown = false;
	/**
	 * Prefix of the KMZ file name; exportToKmz appends the last five digits of the current
	 * millisecond time and the .kmz extension.
	 */
	public static final String KMZ_FILE_NAME = "GeoCam_KMZ";
	/**
	 * Chunk size in bytes for copying the KML text and each photo into the ZIP stream.
	 */
	private static final int BUFFER = 2048;
	/**
	 * Set by the dialog's cancel button on the UI thread and read by the export thread before each
	 * photo; volatile so the worker sees the change. It is reset when an export starts and when a
	 * cancel is acted on.
	 */
	public volatile boolean CANCEL_EXPORT = false;

	public void showMarkerList(final Context gc)
	{
	}
	
	/**
	 * Replaces the marker list with the contents of the cache KML. When storage is not mounted the
	 * list is left empty; when the file does not exist yet, an empty document is written so later
	 * reads find a file.
	 */
	public void readFromKml(Context gc)
	{
		_mGeoMarkers.clear();
		
		File kmlFile;
		
		try {
			
			if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				ToastManager.showToast(gc, R.string.extstorageuna, Toast.LENGTH_SHORT);
				GeoCam.LogException(new Exception("Cannot access external storage"));
				
				return;
			}
			
			kmlFile = new File(gc.getExternalCacheDir(), KmlManager.KML_FILE_NAME);
			
			if(!kmlFile.exists())
			{
				GeoCam.LogEvent("KML new start");
				// The list was just cleared, so this writes a document with no placemarks, and it
				// is written by the time this call returns.
				exportToKml(gc);
				
				return;
			}
		}
		catch(Exception e)
		{
			ToastManager.showToast(gc, R.string.unkerror, Toast.LENGTH_SHORT);
			GeoCam.LogException(e);
			
			return;
		}
		
		// The file is closed on every path, a parse error included.
		try (FileInputStream fis = new FileInputStream(kmlFile)) {
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			
			// Starts as an empty string so the first pass matches nothing and the real first line
			// is read at the bottom of the loop; the loop ends when readLine returns null at end
			// of file.
			String cLine = "";
			
			// name, date and show keep their last value until a later tag replaces them, so each
			// coordinates line takes the values read before it, and a placemark with no date line
			// gets the previous one.
			String name = "";
			
			Date date = null;
			
			boolean show = true;
			
			while(cLine != null)
			{
				// Matching is per trimmed line and by prefix, so a tag must open its own line;
				// appendPlacemark writes each element on a separate line, which this matching
				// depends on.
				cLine = cLine.trim();
				
				if(cLine.toLowerCase().startsWith("<name>"))
				{
					name = cLine.replace("<name>", "").replace("</name>", "");
				}
				else if (cLine.toLowerCase().startsWith("<date>"))
				{
					String dateString = cLine.replace("<date>", "").replace("</date>", "");

					try
					{
						// A date that does not fit MARKER_DATE_FORMAT gives the marker a null date
						// instead of failing the read.
						date = GeoMarker.MARKER_DATE_FORMAT.parse(dateString);
					}
					catch(Exception ex)
					{
						date = null;
					}
				}
				else if(cLine.toLowerCase().startsWith("<show>"))
				{
					String showString = cLine.replace("<show>", "").replace("</show>", "");
					
					try
					{
						// parseBoolean gives true only for "true" in any letter case; any other
						// text, an empty one included, gives false.
						show = Boolean.parseBoolean(showString);
					}
					catch(Exception ex)
					{
						date = null;
					}
				}
				else if(cLine.toLowerCase().startsWith("<coordinates>"))
				{
					// Only values with exactly three comma-separated numbers become markers. A
					// two-value point is ignored, and a non-numeric value ends the whole read
					// through the outer catch. The first value is the latitude and the second the
					// longitude, as appendPlacemark writes them (getY() first), so a change in
					// either place must be mirrored in the other.
					String coords[] = cLine.toLowerCase().replace("<coordinates>", "").toLowerCase().replace("</coordinates>", "").split(",");
					
					if(coords.length == 3)
					{
						double latitude = Double.parseDouble(coords[0]);
						double longitude = Double.parseDouble(coords[1]);
						double altitude = Double.parseDouble(coords[2]);
						
						// Markers are built in file order, so the list keeps the order exportToKml
						// last wrote.
						GeoMarker m = new GeoMarker(gc, latitude, longitude, altitude, name, date);
						
						m.show(show);
						
						_mGeoMarkers.add(m);
					}
				}
				
				cLine = br.readLine();
			}
			
			br.close();
			fis.close();
		}
		catch(IOException ioe)
		{
			try
			{
				ToastManager.showToast(gc, R.string.extstorageuna, Toast.LENGTH_SHORT);
				GeoCam.LogException(new Exception("Cannot access external storage"));
			}
			catch(Exception ex)
			{
				ToastManager.showToast(gc, R.string.unkerror, Toast.LENGTH_SHORT);
				GeoCam.LogException(ex);
			}
		}
		catch(Exception e)
		{
			try
			{
				ToastManager.showToast(gc, R.string.kmlerror, Toast.LENGTH_SHORT);
				GeoCam.LogException(new Exception("Failed to read KML file"));
			}
			catch(Exception ex)
			{
				ToastManager.showToast(gc, R.string.unkerror, Toast.LENGTH_SHORT);
				GeoCam.LogException(ex);
			}
		}
	}
	
	/**
	 * Rewrites the cache KML from the current marker list, one Placemark per marker in list order.
	 */
	public void exportToKml(final Context gc)
	{
		Thread kmlWriterThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					StringBuilder sb = new StringBuilder();
					
					sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
					sb.append("<kml xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n");
					sb.append("<Document>\n");
					
					for(GeoMarker m : _mGeoMarkers)
					{							
						appendPlacemark(sb, m);
					}
				 
					sb.append("</Document>\n");
					sb.append("</kml>\n");
					
					if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
					{
						File kmlFile = new File(gc.getExternalCacheDir(), KmlManager.KML_FILE_NAME);
						
						// A failed delete is reported, but the write below is still attempted.
						if(kmlFile.exists())
						{
							try
							{
								kmlFile.delete();
							}
							catch(Exception e)
							{
								ToastManager.showToast(gc, R.string.kmlerror, Toast.LENGTH_SHORT);
								GeoCam.LogException(e);
							}
						}
						
						try
						{
							kmlFile.createNewFile();
								
							FileOutputStream fos = new FileOutputStream(kmlFile);
							BufferedOutputStream bos = new BufferedOutputStream(fos);
								
							String kmlData = sb.toString();
								
							PrintStream kmlWriter = new PrintStream(bos);
								
							kmlWriter.append(kmlData);
								
							kmlWriter.close();
							bos.close();
							fos.close();
							
							GeoCam.LogEvent("KML export succesful");
						}
						catch(IOException ioex)
						{
							ToastManager.showToast(gc, R.string.extstorageuna, Toast.LENGTH_SHORT);
							GeoCam.LogException(new Exception("Cannot access external storage"));
						}
					}
					else
					{
						ToastManager.showToast(gc, R.string.extstorageuna, Toast.LENGTH_SHORT);
						GeoCam.LogException(new Exception("Cannot access external storage"));
					}
				}
				catch(Exception ex)
				{
					ToastManager.showToast(gc, R.string.unkerror, Toast.LENGTH_SHORT);
					GeoCam.LogException(ex);
				}
			}
		};
		
		// Calling run() rather than start() executes the body on the caller's thread, so the file
		// is complete when exportToKml returns.
		kmlWriterThread.run();
	}
	
	/**
	 * Shows the export dialog with both checkboxes ticked; OK starts a worker that builds the KMZ
	 * and then offers it to a viewer app through a chooser. GeoCam.doUpdateUi is held false while
	 * the dialog is open.
	 */
	public void exportToKmz(final Context ctx) 
	{
		GeoCam.doUpdateUi = false;
		
		final Dialog dialog = new Dialog(ctx);
		
		// Dismissal by any route, including the worker's finally block, turns UI updates back on.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				GeoCam.doUpdateUi = true;
			}
		});

		dialog.setContentView(R.layout.export);
		
		dialog.setTitle(ctx.getResources().getString(R.string.exporttokmz));
		dialog.show();
		
		final CheckBox picCb = (CheckBox) dialog.findViewById(R.id.includePics);
		final CheckBox markersCb = (CheckBox) dialog.findViewById(R.id.includeMarkers);
		
		picCb.setChecked(true);
		markersCb.setChecked(true);
		
		final ProgressBar progressBar = (ProgressBar)  dialog.findViewById(R.id.exportProgress);
		
		final Button okButton = (Button)  dialog.findViewById(R.id.startExportButton);
		final Button cancelButton = (Button)  dialog.findViewById(R.id.cancelExportButton);
		
		// Two commands share the what field: 0 advances the bar by one photo, any other value sets
		// the maximum, so the exporter never sends 0 as a maximum.
		final Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 0)
				{
					progressBar.incrementProgressBy(1);
				}
				else
				{
					progressBar.setMax(msg.what);
				}               
			}
		};
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Disabling OK keeps a second press from starting another worker.
				okButton.setEnabled(false);
				// A cancel pressed too late for an earlier export does not carry over to this one.
				CANCEL_EXPORT = false;
				
				// Once the export runs, cancel no longer dismisses the dialog; it only raises the
				// flag, and the worker stops before its next photo and dismisses the dialog
				// itself.
				cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						cancelButton.setEnabled(false);
						
						CANCEL_EXPORT = true;
					}
				});
				
				final Thread kmlExporter = new Thread()
				{
					@Override
					public void run()
					{				
						try
						{
							GeoCam.doUpdateUi = false;
							
							Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
							
							// Returns the written file, or null after a cancel; null also comes
							// back after a storage or write failure, which has already shown its
							// own toast before the cancelled one.
							File kmzFile = KmlManager.this.exportToKmz(ctx, markersCb.isChecked(), picCb.isChecked(), progressHandler); 
							
							if(kmzFile == null)
							{
								ToastManager.showToast(ctx, R.string.kmlcancelled, Toast.LENGTH_SHORT);
							}
							else
							{
								// getUriForFile needs an authority matching a FileProvider
								// declared for the app, here the package name plus ".provider"; a
								// mismatch throws and ends up in the catch below.
								Uri kmzUri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".provider", kmzFile);
								
								Intent openInIntent = new Intent(Intent.ACTION_VIEW);
								openInIntent.setDataAndType(kmzUri, "application/vnd.google-earth.kmz");
								// The read grant lets the receiving app open the content URI.
								openInIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								
								Intent chooser = Intent.createChooser(openInIntent, ctx.getString(R.string.open)); 
								       
								ToastManager.showToast(ctx, "File saved to " + kmzFile.getAbsolutePath(), Toast.LENGTH_LONG);

								try
								{
									ctx.startActivity(chooser);
								}
								catch(ActivityNotFoundException anfe)
								{
									GeoCam.LogEvent("File saved to " + kmzFile.getAbsolutePath());
								}
							}
						}
						catch(Exception ex)
						{
							GeoCam.LogException(ex);
							ToastManager.showToast(ctx, R.string.unkerror, Toast.LENGTH_LONG);
						}
						finally
						{
							// Runs after success, cancel or error alike, so the dialog closes
							// however the worker ends.
							dialog.dismiss();
							
							GeoCam.doUpdateUi = true;
						}
					}
				};
				
				kmlExporter.start();
			}
		});
		
		// Before OK is pressed, cancel just closes the dialog; the OK handler replaces this
		// listener.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * With exportKml the cache file is rewritten as an empty document.
	 */
	public void deleteAllMarkers(Context gc, boolean exportKml)
	{
		_mGeoMarkers.clear();
		
		if(exportKml)
		{
			exportToKml(gc);
		}
	}
	
	/**
	 * Removal relies on GeoMarker equality; a marker not in the list leaves both the list and the
	 * file untouched.
	 */
	public void deleteMarker(Context gc, GeoMarker mkr, boolean exportKml)
	{
		if(_mGeoMarkers.contains(mkr))
		{
			_mGeoMarkers.remove(mkr);
			
			if(exportKml)
			{
				exportToKml(gc);
			}
		}
	}
	
	/**
	 * Export without the photo tour.
	 */
	private File exportToKmz(final Context ctx, boolean markers, boolean pics, final Handler progressHandler)
	{
		return exportToKmz(ctx, markers, pics, false, progressHandler);
	}
	
	/**
	 * Builds the whole KML in memory, then writes it as GeoCam.kml into a ZIP in the public
	 * Downloads directory, followed by one JPEG entry per photo path. Returns null on cancel, on
	 * any caught error and when external storage is not mounted.
	 */
	private File exportToKmz(final Context ctx, boolean markers, boolean pics, boolean tour, final Handler progressHandler) 
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			StringBuilder sb = new StringBuilder();
			
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			sb.append("<kml xmlns=\"http://earth.google.com/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
			sb.append("<Document>\n");
			
			StringBuilder tourString = new StringBuilder();
			
			List<String> picList = new ArrayList<String>();
			
			// Markers and photos go into one Document; the tour, when asked for, follows all photo
			// overlays.
			if(markers)
			{
				addGeoMarkerString(ctx, sb);
			}
			
			if(pics)
			{
				picList.addAll(addPicsString(ctx, sb, tour ? tourString : null));
				
				if(tour)
				{
					sb.append(tourString);
				}
			}
			
			sb.append("</Document>\n");
			sb.append("</kml>\n");
			
			Message msg = new Message();
			// With no photos the maximum is set to 1, not 0, because the handler would read 0 as a
			// one-step increment.
			msg.what = picList.size() == 0 ? 1 : picList.size();
			
			progressHandler.dispatchMessage(msg);
			
			String fileName = Long.toString(System.currentTimeMillis());
			
			// Only the last five digits of the millisecond clock are kept; a time ending in 98765
			// gives GeoCam_KMZ98765.kmz, so names recur every 100,000 ms and an older file with
			// the same name is deleted first.
			File kmzFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), KMZ_FILE_NAME + fileName.substring(fileName.length() - 5) + ".kmz");
			
			Log.d(LOG_TAG, "Start export KMZ to " + kmzFile.getAbsolutePath());
			
			if(kmzFile.exists())
			{
				try
				{
					kmzFile.delete();
				}
				catch(Exception e)
				{
					ToastManager.showToast(ctx, R.string.kmlerror, Toast.LENGTH_SHORT);
					GeoCam.LogException(e);
				}
			}
			
			// The archive file is closed on every path, an I/O error included.
			try(FileOutputStream fos = new FileOutputStream(kmzFile))
			{
				kmzFile.createNewFile();
				
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				
				ZipOutputStream out = new ZipOutputStream(bos);
				
				int currentFile = 0;
		        
				// buf is reused for the KML copy and for every photo copy.
				byte buf[] = new byte[BUFFER];
		        
		        byte[] buffer = sb.toString().getBytes();
		        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		        
		        BufferedInputStream bis = new BufferedInputStream(bais, BUFFER);
		        
		        int count;
		        
		        // The KML goes in as the first entry, which KMZ viewers take as the main document;
		        // its hrefs name the photoN.jpg entries added below.
		        out.putNextEntry(new ZipEntry("GeoCam.kml"));
		        
		        while ((count = bis.read(buf, 0, BUFFER)) != -1) {
		          out.write(buf, 0, count);
		        }
		              
		        bis.close();
		        
		        out.closeEntry();
		        
				for(String picName : picList)
				{
					// Checked once per photo, so a cancel takes effect only between files; the
					// partial archive is closed and deleted, and the flag is reset so the next
					// export starts clear.
					if(CANCEL_EXPORT)
					{
						out.close();
						fos.close();
						
						if(kmzFile.exists())
						{
							try
							{
								kmzFile.delete();
							}
							catch(Exception ex)
							{
								//do nothing
							}
						}
						
						CANCEL_EXPORT = false;
				        
						return null;
					}
					File picFile = new File(picName);
					
					// The number follows the photo's place in the KML, so a missing file leaves
					// a gap instead of shifting the images after it.
					int photoNumber = currentFile++;
					
					if(picFile.exists())
					{
						FileInputStream fis = new FileInputStream(picName);
						
						try
						{
							// Add ZIP entry to output stream.
					        out.putNextEntry(new ZipEntry("photo" + photoNumber + ".jpg"));
					        // Transfer bytes from the file to the ZIP file
					        
					        while ((count = fis.read(buf, 0, BUFFER)) != -1) {
					           out.write(buf, 0, count);
					        }
					        // Complete the entry
					        out.closeEntry();
						}
						finally
						{
							fis.close();
						}
					}
					
					// Progress steps once per listed path, whether or not a file was copied, so
					// the bar reaches the maximum sent earlier.
					msg = new Message();
					msg.what = 0;					
					
					progressHandler.dispatchMessage(msg);
				}
				
				// Closing the ZipOutputStream writes the archive's central directory, without
				// which ZIP readers cannot list the entries.
				out.close();
				fos.close();
				
				return kmzFile;
				
			}
			catch(IOException ioex)
			{
				// I/O failures are reported as unavailable storage and anything else gets the
				// generic error toast; both fall through to return null.
				ToastManager.showToast(ctx, R.string.extstorageuna, Toast.LENGTH_SHORT);
				GeoCam.LogException(new Exception("Cannot access external storage"));
			}
			catch(Exception e)
			{
				ToastManager.showToast(ctx, R.string.error, Toast.LENGTH_SHORT);
				GeoCam.LogException(e);
			}
			
			return null;
		}
		
		ToastManager.showToast(ctx, R.string.extstorageuna, Toast.LENGTH_SHORT);
		GeoCam.LogException(new Exception("Cannot access external storage"));
		
		return null;
	}
	
	public List<GeoMarker> getMarkers()
	{
		// A new list, so callers can change it without touching the manager's; the GeoMarker
		// objects themselves are shared.
		return new ArrayList<GeoMarker>(_mGeoMarkers);
	}

	/**
	 * Writes the markers for the KMZ. Names pass through htmlEncode so characters such as & or <
	 * stay valid XML, no show element is written, and coordinates go getX, getY, getZ, while
	 * appendPlacemark puts getY first. An exception stops the loop and leaves what was already
	 * appended.
	 */
	private void addGeoMarkerString(Context ctx, StringBuilder sb) 
	{
		try
		{
			for(GeoMarker m : _mGeoMarkers)
			{			
				sb.append("<Placemark>\n");
				sb.append("<name>" + TextUtils.htmlEncode(m.getName()) + "</name>\n");
				sb.append("<date>" + GeoMarker.MARKER_DATE_FORMAT.format(m.getDateAdded()) + "</date>\n");
				sb.append("<description/>\n");
				sb.append("<Point>\n");
				sb.append("<coordinates>" + m.getX() + "," + m.getY() + "," + m.getZ() + "</coordinates>\n");
				sb.append("</Point>\n");
				sb.append("</Placemark>\n");
			}
		}
		catch(Exception ex)
		{
			ToastManager.showToast(ctx, R.string.unkerror, Toast.LENGTH_SHORT);
			GeoCam.LogException(ex);
		}
	}
	
	public static String getFilenameFromPath(String uri)
	{
		// Text after the last slash; with no slash lastIndexOf gives -1 and the whole string comes
		// back. For example /sdcard/DCIM/img1.jpg gives img1.jpg.
		return uri.substring(uri.lastIndexOf("/") + 1);
	}
	
	/**
	 * relativeToGround makes the altitude written by tryAddBearings a height in meters above the
	 * terrain.
	 */
	private static void appendCamera(StringBuilder sb, double latitude, double longitude, String bearings, boolean above)
	{
		sb.append("<Camera>\n");
		sb.append("<longitude>" + longitude + "</longitude>\n");
		sb.append("<latitude>" + latitude + "</latitude>\n");
		
		tryAddBearings(sb, bearings, above);
		
		sb.append("<altitudeMode>relativeToGround</altitudeMode>\n");
		sb.append("</Camera>\n");
	}
	
	/**
	 * bearings must split on ':' into exactly four parts: heading, an angle turned into tilt, and
	 * roll, with the fourth unused here. For "45:10:2:0" at photo level this writes heading 45,
	 * tilt 80 (90 minus 10), roll 2 and altitude 10; from above, heading 45, tilt 0, roll 0 and
	 * altitude 40.
	 */
	private static boolean tryAddBearings(StringBuilder sb, String bearings, boolean above)
	{
		String[] split; 
		
		// split drops trailing empty parts, so "45:10:2:" has three parts and lands here, which
		// writes no heading or roll and only tilt 0 or 90.
		if(bearings == null || bearings.split(":").length != 4)
		{
			sb.append(above ? "<tilt>0</tilt>\n" : "<tilt>90</tilt>\n");
			
			sb.append(above ? "<altitude>40</altitude>\n" : "<altitude>10</altitude>\n");
			
			return false;
		}
		else
		{
			try
			{
				split = bearings.split(":");
				
				sb.append("<heading>" + split[0] + "</heading>\n");
				
				sb.append("<tilt>" + (above ? 0d : 90d - Double.parseDouble(split[1])) + "</tilt>\n");
				
				sb.append("<roll>" + (above ? 0 : split[2]) + "</roll>\n");
				
				sb.append(above ? "<altitude>40</altitude>\n" : "<altitude>10</altitude>\n");
				
				return true;
			}
			catch(Exception ex)
			{
				// A non-numeric second part fails after the heading line is already appended, so
				// the output keeps that heading plus the default tilt and altitude.
				GeoCam.LogException(ex);
				
				sb.append(above ? "<tilt>0</tilt>\n" : "<tilt>90</tilt>\n");
				
				sb.append(above ? "<altitude>40</altitude>\n" : "<altitude>10</altitude>\n");
				
				return false;
			}
		}
	}

	/**
	 * Appends one PhotoOverlay per usable photo and returns their file paths in the same order. An
	 * empty list is returned when the query gives no cursor; a row that cannot be read is skipped.
	 */
	private static List<String> addPicsString(Context ctx, StringBuilder sb, StringBuilder tour) 
	{			
		// A null tour builder means no tour; otherwise the Playlist opening is written before any
		// row is read.
		final boolean generateTour = tour != null;
		
		boolean isFirst = true;
		
		if(generateTour)
		{
			tour.append("<gx:Tour>\n");
	
			tour.append("<name>GeoCam</name>\n");
	
			tour.append("<gx:Playlist>\n");
		}
		
		List<String> photos = new ArrayList<String>();
		Cursor cursor = GeoPhotoManager.queryGeoPhotos(ctx);
		
		if(cursor == null)
		{
			return new ArrayList<String>();
		}
		
		// Columns are looked up by name on each row, so their order in the query does not matter;
		// a missing column leaves its default of 0 or empty.
		int columnCount = cursor.getColumnCount();
		
		int picIndex = 0;
		
		while(cursor.moveToNext())
		{
			String photoData = "";
			
			double latitude = 0, longitude = 0;
			
			String description = "";
			
			int width = 0, height = 0;
			
			try {
				for(int x = 0; x < columnCount; x++)
				{				
					if(cursor.getColumnName(x).equals("latitude"))
					{
						latitude = cursor.getDouble(x);
					}
					else if(cursor.getColumnName(x).equals("longitude"))
					{
						longitude = cursor.getDouble(x);
					}
					else if(cursor.getColumnName(x).equals("description"))
					{
						description = cursor.getString(x);
					}
					else if(cursor.getColumnName(x).equals(Media.DATA))
					{
						photoData = cursor.getString(x);
					}
					else if(cursor.getColumnName(x).equals("width"))
					{
						width = cursor.getInt(x);
					}
					else if(cursor.getColumnName(x).equals("height"))
					{
						height = cursor.getInt(x);
					}
				}
				
				// A row is skipped when it has no file path or no description, which carries the
				// bearings, or when latitude or longitude is exactly 0, the same value as the
				// defaults above.
				if("".equals(photoData) || description == null || "".equals(description) || 
						latitude == 0 || longitude == 0)
				{
					continue;
				}
				
				// The rest of the description becomes the bearings string, so
				// "GeoCam-kmldata:45:10:2:0" becomes "45:10:2:0".
				description = description.replace("GeoCam-kmldata:", "");
				
				// Paths are added only for rows that pass the checks, in step with picIndex, which
				// keeps this list, the overlay ids and the photoN.jpg entries in exportToKmz
				// aligned.
				photos.add(photoData);
				
				String localName = "photo" + picIndex + ".jpg";
				
				sb.append("<PhotoOverlay id=\"photo" + picIndex + "\">");
				sb.append("<name>" + getFilenameFromPath(photoData) + "</name>\n");
				sb.append("<description>\n");
				// picIndex is post-incremented here, after localName was built, so the link, the
				// img source and the href below share one number and the next overlay gets the
				// next.
				sb.append("<![CDATA[<br/>" + "<a href=\"#photo" + picIndex++ + "\">" + "<img src=\"" + localName + "\" /></a>]]>");
				sb.append("</description>\n");
				appendCamera(sb, latitude, longitude, description, false);
				sb.append("<Icon>\n");
				sb.append("<href>" + localName + "</href>");
				sb.append("</Icon>\n");
				sb.append("<ViewVolume>\n");
				
				if(width > 0 && height > 0)
				{
					// Horizontal field of view scales with the aspect ratio against a fixed ±20°
					// vertical one; a 4000 x 3000 photo gives aspect 1.333 and ±26.67°. Without
					// sizes it falls back to ±30°.
					double aspect = (width * 1d / ((height *  1d)));
				
					sb.append("<leftFov>" + (-20d * aspect) + "</leftFov>\n");
					sb.append("<rightFov>" + (20d * aspect) + "</rightFov>\n");
				}
				else
				{
					sb.append("<leftFov>-30</leftFov>\n");
					sb.append("<rightFov>30</rightFov>\n");
				}
				
				sb.append("<bottomFov>-20</bottomFov>\n");
				sb.append("<topFov>20</topFov>\n");
				sb.append("<near>10</near>\n");
				sb.append("</ViewVolume>\n");
				sb.append("<Point>\n");
				// Longitude comes before latitude here, the order KML points use.
				sb.append("<coordinates>" + longitude + "," + latitude + "</coordinates>");
				sb.append("</Point>\n"); 
				sb.append("</PhotoOverlay>\n");
				
				if(generateTour)
				{
					appendTour(tour, latitude, longitude, description, isFirst);
					isFirst = false;
				}
			}
			catch(Exception ex)
			{
				// A row that cannot be read is left out; the others are still exported.
				GeoCam.LogException(ex);
			}
		}
		
		// Reached after every row, since each row's errors are caught inside the loop.
		cursor.close();
		
		if(generateTour)
		{
			tour.append("</gx:Playlist>\n");
			tour.append("</gx:Tour>\n");
		}
		
		return photos;
	}

	/**
	 * Each photo adds 11 seconds to the tour: a 5 s flight to a view from above (bounce for the
	 * first photo, smooth after), 1 s down to the photo's own view, a 4 s wait, and 1 s back up.
	 */
	private static void appendTour(StringBuilder tourString, double latitude, double longitude, String bearings, boolean first)
	{
		tourString.append("<gx:FlyTo>\n");
		
		tourString.append("<gx:duration>5.0</gx:duration>\n");
		tourString.append(first ? "<gx:flyToMode>bounce</gx:flyToMode>\n" : "<gx:flyToMode>smooth</gx:flyToMode>\n");
		
		appendCamera(tourString, latitude, longitude, bearings, true);
		
		tourString.append("</gx:FlyTo>\n");
		
		tourString.append("<gx:FlyTo>\n");
		
		tourString.append("<gx:duration>1.0</gx:duration>\n");
		tourString.append("<gx:flyToMode>smooth</gx:flyToMode>\n");
		
		appendCamera(tourString, latitude, longitude, bearings, false);
		
		tourString.append("</gx:FlyTo>\n");
		
		tourString.append("<gx:Wait><gx:duration>4</gx:duration></gx:Wait>\n");
		
		tourString.append("<gx:FlyTo>\n");
		
		tourString.append("<gx:duration>1.0</gx:duration>\n");
		tourString.append("<gx:flyToMode>smooth</gx:flyToMode>\n");
		
		appendCamera(tourString, latitude, longitude, bearings, true);
		
		tourString.append("</gx:FlyTo>\n");
	}
	
	/**
	 * Writes the format readFromKml parses: one element per line, the show flag included, and getY
	 * before getX in the coordinates. The name is written as is, without the encoding
	 * addGeoMarkerString applies.
	 */
	private static void appendPlacemark(StringBuilder sb, GeoMarker geom)
	{
		sb.append("<Placemark>\n");
		sb.append("<name>" + geom.getName() + "</name>\n");
		sb.append("<date>" + GeoMarker.MARKER_DATE_FORMAT.format(geom.getDateAdded()) + "</date>\n");
		sb.append("<show>" + Boolean.toString(geom.getShow()) + "</show>\n");
		sb.append("<description/>\n");
		sb.append("<Point>\n");
		sb.append("<coordinates>" + geom.getY() + "," + geom.getX() + "," + geom.getZ() + "</coordinates>\n");
		sb.append("</Point>\n");
		sb.append("</Placemark>\n");
	}
	
	public void addMarker(GeoCam gc)
	{
		// Position Y is passed as the latitude and X as the longitude.
		addMarker(gc, gc.getPositionY(), gc.getPositionX(), gc.getPositionZ());
	}
	
	/**
	 * GeoCam.addingMarker allows only one name dialog at a time. It is cleared when a valid name
	 * is accepted or the dialog is cancelled.
	 */
	public void addMarker(final Context ctx, final double lat, final double lng, final double zPos, boolean exportNow)
	{
		// A second call while a name dialog is open does nothing.
		if(GeoCam.addingMarker)
		{
			return;
		}
		
		GeoCam.addingMarker = true;
		
		final Dialog dialog = new Dialog(ctx);
	    
		dialog.setTitle(R.string.entermarkername);
		dialog.setContentView(R.layout.markernamedialog);
		// Back presses and outside touches cannot close it, so only the two buttons clear
		// GeoCam.addingMarker.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    
	    final EditText nameInput = (EditText) dialog.findViewById(R.id.markername);
	    
	    // Snapshot of the markers when the dialog opens; the name check compares against this
	    // copy.
	    final List<GeoMarker> markers = getMarkers();
	    
	    final Button okButton = (Button) dialog.findViewById(R.id.okbutt);
	    Button cancelButton = (Button) dialog.findViewById(R.id.cxlbutt);
	    
	    cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v){
				GeoCam.addingMarker = false;
				dialog.dismiss();	
			}
		});
	    
	    okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String givenName = nameInput.getText().toString().trim();
				
				// An empty or taken name shows a toast and leaves the dialog open for another try.
				if(isValidMarkerName(ctx, givenName, markers))
				{
					try
					{
						// Adds the marker and rewrites the cache KML; if that throws, finally
						// still clears the flag and closes the dialog.
						addMarker(ctx, lat, lng, zPos, givenName, true);
					}
					catch(Exception ex)
					{
						GeoCam.LogException(ex, "Failed to add a marker");
					}
					finally
					{
						GeoCam.addingMarker = false;
						
						dialog.dismiss();
					}
				}
			}
		});
	    
	    dialog.show();
	}
	
	/**
	 * Compares names ignoring case, so "Camp" is rejected when "camp" exists. The caller trims the
	 * input first, so blank input counts as empty.
	 */
	public boolean isValidMarkerName(Context ctx, String givenName, List<GeoMarker> markers)
	{		
		if(givenName != null && !"".equals(givenName))
		{
			for(GeoMarker mkr : markers)
			{
				if(givenName.toLowerCase().equals(mkr.getName().toLowerCase()))
				{
					ToastManager.showToast(ctx, R.string.nametaken, Toast.LENGTH_SHORT);
					
					return false;
				}
			}
			
			return true;
		}
		else
		{
			ToastManager.showToast(ctx, R.string.namecannotempty, Toast.LENGTH_SHORT);
			
			return false;
		}
	}
	
	/**
	 * Stamps the marker with the current time; exportNow rewrites the whole cache KML, not just
	 * the new entry.
	 */
	public void addMarker(Context gc, double latitude, double longitude, double altitude, String markerName, boolean exportNow)
	{
		_mGeoMarkers.add(new GeoMarker(gc, latitude, longitude, altitude, markerName, new Date()));
		
		if(exportNow)
		{
			exportToKml(gc);
		}
	}
	
	/**
	 * A null name counts as existing; other names match ignoring case, like isValidMarkerName.
	 */
	public boolean markerExists(String markerName)
	{
		if(markerName == null)
		{
			return true;
		}
		else
		{
			for(GeoMarker mkr : _mGeoMarkers)
			{
				if(mkr.getName().toLowerCase().equals(markerName.toLowerCase()))
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	public void addMarker(GeoCam gc, double lat, double lng, double zPos)
	{
		// Opens the name dialog for the given point instead of adding directly.
		addMarker(gc, lat, lng, zPos, true);
	}
	
	/**
	 * Offers three coordinate formats as stacked layouts in one FrameLayout with one visible at a
	 * time; the OK handler picks the parser by which layout is visible. A parsed point goes on to
	 * the name dialog rather than straight into the list.
	 */
	public void addMarkerFromCoords(final Context gc)
	{
		final Dialog dialog = new Dialog(gc);
		
		dialog.setTitle(R.string.markercoords);
	    dialog.setContentView(R.layout.addmarkercoords);
	    
	    RadioButton decButton = (RadioButton) dialog.findViewById(R.id.decbutton);
	    RadioButton exactButton = (RadioButton) dialog.findViewById(R.id.sexbutton);
	    RadioButton mgrsButton = (RadioButton) dialog.findViewById(R.id.mgrsbutton);
	    
	    final FrameLayout fl = (FrameLayout) dialog.findViewById(R.id.addmarkercoordsfl);
	    
	    final View decimal = dialog.findViewById(R.id.decimallayout);
	    final View sexView = dialog.findViewById(R.id.sextalayout);
	    final View mgrsView = dialog.findViewById(R.id.mgrslayout);
	    
	    decimal.setVisibility(View.VISIBLE);
	    sexView.setVisibility(View.INVISIBLE);
	    mgrsView.setVisibility(View.INVISIBLE);
	    
	    decButton.setChecked(true);
	    
	    decButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					decimal.setVisibility(View.VISIBLE);
					sexView.setVisibility(View.INVISIBLE);
					mgrsView.setVisibility(View.INVISIBLE);
					
					fl.invalidate();
				}
			}
	    });
	    
	    exactButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					decimal.setVisibility(View.INVISIBLE);
					sexView.setVisibility(View.VISIBLE);
					mgrsView.setVisibility(View.INVISIBLE);
					
					fl.invalidate();
				}
			}
	    });
	    
	    mgrsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					decimal.setVisibility(View.INVISIBLE);
					sexView.setVisibility(View.INVISIBLE);
					mgrsView.setVisibility(View.VISIBLE);
					
					fl.invalidate();
				}
			}
	    });
	    
	    Button okButton = (Button) dialog.findViewById(R.id.addcoordokbutton);
	    
	    okButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(decimal.getVisibility() == View.VISIBLE)
				{
					String latString = ((EditText) dialog.findViewById(R.id.decilat)).getText().toString();
					String lonString = ((EditText) dialog.findViewById(R.id.decilon)).getText().toString();
					
					double lonDD = 0;
					double latDD = 0;
					
					try
					{
						// Longitude is parsed first, so when both fields are bad, focus goes to
						// the longitude field.
						lonDD = Double.parseDouble(lonString);
					}
					catch(Exception ex)
					{
						ToastManager.showToast(gc, R.string.invalid, Toast.LENGTH_SHORT);
						((EditText) dialog.findViewById(R.id.decilon)).requestFocus();
						((EditText) dialog.findViewById(R.id.decilon)).selectAll();
						
						return;
					}
					
					try
					{
						latDD = Double.parseDouble(latString);
					}
					catch(Exception ex)
					{
						ToastManager.showToast(gc, R.string.invalid, Toast.LENGTH_SHORT);
						((EditText) dialog.findViewById(R.id.decilat)).requestFocus();
						((EditText) dialog.findViewById(R.id.decilat)).selectAll();
						
						return;
					}
					
					dialog.dismiss();
					
					// Decimal and MGRS points get altitude 100; the degrees-minutes-seconds path
					// uses 10.
					addMarker(gc, latDD, lonDD, 100.0, false);
				}
				else if(sexView.getVisibility() == View.VISIBLE)
				{
					String latDegString = ((EditText) dialog.findViewById(R.id.setlatdeg)).getText().toString();
					String latMinString = ((EditText) dialog.findViewById(R.id.setlatmin)).getText().toString();
					String latSecString = ((EditText) dialog.findViewById(R.id.setlatsec)).getText().toString();
					
					String lonDegString = ((EditText) dialog.findViewById(R.id.setlondeg)).getText().toString();
					String lonMinString = ((EditText) dialog.findViewById(R.id.setlonmin)).getText().toString();
					String lonSecString = ((EditText) dialog.findViewById(R.id.setlonsec)).getText().toString();
					
					double longitude = 0, latitude = 0;
					
					try
					{
						// Any bad field throws, is caught below and shows a single invalid toast,
						// with the dialog left open.
						double latDeg = parseValidValue(dialog, latDegString);
						double latMin = parseValidValue(dialog, latMinString);
						double latSec = parseValidValue(dialog, latSecString);
						double lonDeg = parseValidValue(dialog, lonDegString);
						double lonMin = parseValidValue(dialog, lonMinString);
						double lonSec = parseValidValue(dialog, lonSecString);
						
						// Degrees, minutes and seconds to decimal degrees, minutes and seconds following the sign of the degrees
						latitude = latDeg + (Math.copySign(1d, latDeg) > 0
								? latMin * (1d / 60d) + latSec * (1d / 3600d)
								: -(latMin * (1d / 60d) + latSec * (1d / 3600d)));
						// The sign of zero counts too. For example, -33°30'0" gives -33.5, 0°30' gives
						// 0.5 and -0°30' gives -0.5.
						longitude = lonDeg + (Math.copySign(1d, lonDeg) > 0
								? lonMin * (1d / 60d) + lonSec * (1d / 3600d)
								: -(lonMin * (1d / 60d) + lonSec * (1d / 3600d)));
					}
					catch(Exception ex)
					{
						ToastManager.showToast(gc, R.string.invalid, Toast.LENGTH_SHORT);
						
						return;
					}
					
					dialog.dismiss();
					
					addMarker(gc, latitude, longitude, 10.0, false);
				}
				else
				{
					String mgrsString = ((EditText)dialog.findViewById(R.id.mgrsinput)).getText().toString();
					
					try
					{
						CoordinateConversion converter = new CoordinateConversion();
						
						// The input is upper-cased before conversion, so lower-case letters are
						// accepted.
						double[] latLon = converter.mgrutm2LatLon(mgrsString.toUpperCase());
						
						if(latLon.length == 2)
						{
							double lat = latLon[0];
							double lng = latLon[1];
							
							// Results outside ±90 latitude or ±180 longitude are rejected and the
							// dialog stays open.
							if(lat < -90 || lat > 90 || lng < -180 || lng > 180)
							{
								ToastManager.showToast(gc, R.string.invalid, Toast.LENGTH_LONG);
							}
							else
							{
								dialog.dismiss();
								
								addMarker(gc, lat, lng, 100.0, false);
							}
						}
						else
						{
							ToastManager.showToast(gc, R.string.invalid, Toast.LENGTH_LONG);
						}
					}
					catch(Exception ex)
					{
						ToastManager.showToast(gc, R.string.invalid, Toast.LENGTH_LONG);
					}
				}
			}
		});
	    
	    dialog.show();
	}

	/**
	 * Turns a parse failure into a plain Exception after moving focus to a field, so the caller
	 * can handle all six degree, minute and second fields in one catch.
	 */
	public static double parseValidValue(Dialog dialog, String givenVal) throws Exception 
	{
		double d = 0;
		
		try
		{
			d = Double.parseDouble(givenVal);
		}
		catch(Exception ex)
		{
			((EditText) dialog.findViewById(R.id.setlonsec)).requestFocus();
			((EditText) dialog.findViewById(R.id.setlonsec)).selectAll();
			
			throw new Exception();
		}
		
		return d;
	}
}
