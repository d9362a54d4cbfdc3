/*
 * Plays a zipped recording with a live sensor overlay. onCreate shows a non-cancelable progress
 * dialog and wires the view, media controller and overlay. onPostCreate may first show a one-time
 * export notice. A background thread then extracts the zip to the cache directory and points the
 * view at the video. Once the video is prepared, it builds the augment manager and starts
 * playback. While the activity is resumed, a refresh thread polls the playback position about
 * every 50 ms and pushes the interpolated sample to the overlay, until onPause clears the flag.
 */
package prinenix.geocam.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import prinenix.geocam.R;
import prinenix.geocam.ToastManager;
import prinenix.geocam.gauges.DataOverlayView;
import prinenix.geocam.util.PreferenceLoader;

public class GeoVideoPlaybackActivity extends Activity {

	public static final String VIDEO_PATH_ARG = "videoPathArg";
	private GeoVideoView _videoView;
	private String _videoPath;
	private String _zipPath;
	private DataOverlayView _dataOverlayView;
	private MediaController _mediaController;
	private GeoVideoAugmentViewManager _augmentManager;
	private String _augmentPath;
	private Thread _overlayRefreshThread;
	private ProgressDialog _loadDialog;
	/**
	 * Shared-preference keys recording whether the export notice is enabled and whether it has
	 * been shown.
	 */
	private String EXPORT_POSSIBILITIES_SHOWED = "exportPossibilities";
	private String EXPORT_POSSIBILITIES_ACTIVE = "exportPossibilitiesActive";
	private boolean showExportDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.geovideoplayback);
		
		_loadDialog = new ProgressDialog(this, android.R.style.Theme_Material_Light_Dialog);
		_loadDialog.setIndeterminate(true);
		_loadDialog.setCancelable(false);
		_loadDialog.setMessage(getResources().getString(R.string.loading));
        _loadDialog.show();
        
        _videoView = (GeoVideoView)findViewById(R.id.geoVideoView);
        _dataOverlayView = (DataOverlayView)findViewById(R.id.playbackoverlay);
        
        _dataOverlayView.getCursor().setUseCurrentTime(false);
		_mediaController = new MediaController(this);
		_mediaController.setAnchorView(_videoView);
		_mediaController.setMediaPlayer(_videoView);
	
        // Returning false lets VideoView fall back to its default error handling.
        _videoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}});
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		showExportPossibilities();
	}
	
	private void showExportPossibilities(){
		final Thread loadThread = new Thread(){
		public void run(){
		    	Bundle bundle = getIntent().getExtras();
		    	// The archive path comes from the launching intent's VIDEO_PATH_ARG extra.
		    	_zipPath = bundle.getString(VIDEO_PATH_ARG);
					try {
						extractFiles();
						// The listener is set before setVideoPath so it is in place when
						// preparation finishes. The manager is built there because only then does
						// getDuration report the length it trims to.
						_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
							@Override
							public void onPrepared(MediaPlayer mp) {
								_augmentManager = new GeoVideoAugmentViewManager(_videoView, _augmentPath);
						    	runOnUiThread(new Runnable(){
									public void run() {
										_loadDialog.dismiss();
										_videoView.start();
									}});
							}});
						// View calls are posted back to the UI thread.
						runOnUiThread(new Runnable(){
							public void run() {
								_videoView.setMediaController(_mediaController);
								_videoView.setVideoPath(_videoPath);
							}});
					} catch (IOException e) {
						// Extraction failures, including a rejected entry name, dismiss the dialog
						// and show a toast; playback never starts.
						runOnUiThread(new Runnable(){
							public void run() {
								_loadDialog.dismiss();ToastManager.showToast(GeoVideoPlaybackActivity.this, R.string.erroroccured, Toast.LENGTH_LONG);
							}});
					}
				}
		};
		final SharedPreferences sp = getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, MODE_PRIVATE);
		boolean showed = sp.getBoolean(EXPORT_POSSIBILITIES_SHOWED, false);
		boolean active = sp.getBoolean(EXPORT_POSSIBILITIES_ACTIVE, false);
		// Loading starts at once unless the notice is active and not yet shown. In that case it
		// waits for OK, which records the notice as shown so it appears only once.
		if(!(active && !showed)){
			loadThread.start();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
			builder.setCancelable(false).setTitle(R.string.exportvideo).setMessage(R.string.exportvideomsg).setPositiveButton(R.string.okk, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	               SharedPreferences.Editor editor = sp.edit();
	               editor.putBoolean(EXPORT_POSSIBILITIES_SHOWED, true);
	               editor.commit();
	               loadThread.start();
	            }
	        });
	        AlertDialog revealAlertDialog = builder.create();
	        revealAlertDialog.show();
		}
	}
	
	public void onPause()
	{
		super.onPause();
		// Stops the refresh loop; the join waits up to a second for the current pass to finish.
		_doUpdate = false;
		try {
			if(_overlayRefreshThread != null && _overlayRefreshThread.isAlive()){
				_overlayRefreshThread.join(1000);
			}
		} catch (InterruptedException e) {
		}
	}
	
	public void onResume()
	{
		super.onResume();
		// Each resume starts a fresh refresh thread.
		startRefreshThread();
	}
	
	// Cleared on the UI thread and read by the refresh thread.
	private volatile boolean _doUpdate = false;
	
	private void startRefreshThread(){
		_doUpdate = true;
		_overlayRefreshThread = new Thread()
		{
			@Override
			public void run(){
				while(_doUpdate){
					// _augmentManager is set from the prepared callback, so early passes skip
					// until it exists.
					if(_augmentManager != null && _videoView != null){
						GeoCoord coord = _augmentManager.getInterpolatedCoords(_videoView.getCurrentPosition());
						if(coord != null){
							_dataOverlayView.updateFromCoords(coord);
						}	
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		_overlayRefreshThread.start();
	}
	
	/**
	 * Same containment check as in GeoVideo: throws if the entry's canonical path leaves dir.
	 */
	private static File entryFile(File dir, String name) throws IOException {
		File f = new File(dir, name);
		String base = (dir != null ? dir : new File("")).getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid zip entry: " + name);
		}
		return f;
	}
	
	/**
	 * Extracts every entry into the cache dir, overwriting same-named files. The .gad entry
	 * becomes the sensor path and every other entry the video path, so with several non-.gad
	 * entries the last one extracted wins.
	 */
	private void extractFiles() throws IOException{
		byte[] buffer = new byte[1024];
		File extractDirectory = getExternalCacheDir();
		FileInputStream fis = new FileInputStream(_zipPath);
	    ZipInputStream zis = new ZipInputStream(fis);
	    ZipEntry ze;
	    try {
		    while ((ze = zis.getNextEntry()) != null)
		    {
		    	File f = entryFile(extractDirectory, ze.getName());
		        if (f.exists())
		        {
		            f.delete();
		        }

		        FileOutputStream fos = new FileOutputStream(f);

		        try {
			        int size;
			        while ((size = zis.read(buffer)) > 0)
			        {
			            fos.write(buffer, 0, size);
			        }
			        
			        zis.closeEntry();
		        } finally {
		        	// The output stream is closed even if the copy throws.
		        	fos.close();
		        }
		        if(ze.getName().endsWith(".gad")){
		        	_augmentPath = f.getPath();
		        }
		        else{
		        	_videoPath = f.getPath();
		        }
		    }
	    } finally {
		    zis.close();
	    }
	}
}
