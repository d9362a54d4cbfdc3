/*
 * Shows photos that carry location and orientation data, plus recorded videos, in a five-column
 * grid and lets the user tick items and then share, report or delete them from a popover menu.
 * showGallery reads photo rows from a media cursor on a background task and builds each photo's
 * thumbnail there. It then appends the videos found in DCIM/GeoVideos, whose thumbnails come later
 * from a queue of tasks run one after another. geoPhotos is the displayed list, currentPhotos
 * holds the ticked items that the menu actions read, and _videoBitmapThreads with
 * cancelBitmapThreads controls the thumbnail queue. onStart sets the thumbnail size before each
 * load, and _videoPreviewing skips one reload after returning from playback, sharing or a report.
 */
package prinenix.geocam.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.ToastManager;
import prinenix.geocam.georeport.GeoReportEditor;
import prinenix.geocam.util.EventHandler;
import prinenix.geocam.util.GeocamDecimalFormat;
import prinenix.geocam.util.PreferenceLoader;
import prinenix.geocam.video.GeoVideo;
import prinenix.geocam.video.GeoVideoPlaybackActivity;

/**
 * Shows a grid of all the images stored on the gallery. allows you to select images that you
 * want to share, report or delete.
 *
 */
public class PhotoGalleryActivity extends Activity {

    //the width of each image in the gallery
    public static int IMAGE_WIDTH = 200;

    /*
    * current photos is the list of photos the user selected to perform action on
    */
    private GridView galleryGrid;
    /**
     * Ticked items: checkbox listeners add and remove entries, toggleAll fills or empties it, and
     * a delete clears it. A reload of the gallery leaves it as it is.
     */
    private volatile List<GeoPhoto> currentPhotos;
    /**
     * Replaced wholesale by each finished load: photos in cursor order first, then videos. The
     * adapter reads it live on every call.
     */
    private List<GeoPhoto> geoPhotos;
    private final int NUM_COLUMNS = 5;
    /**
     * Gap in pixels between grid cells, used both horizontally and vertically.
     */
    private final int PADDING = 15;
    private FrameLayout popoverMenu;
    /**
     * Fallback image for video thumbnails that fail to generate and for tiles where setting the
     * bitmap throws.
     */
    private Bitmap errorBitmap;
    /**
     * Set true before this activity launches video playback, the share chooser or the report title
     * dialog; the next onStart then skips the reload once and resets it.
     */
    private boolean _videoPreviewing = false;

    /*
    * video thumbnail tasks, run one at a time; each refreshes the grid and starts the next one
     * once it created the bitmap it encapsulates. A gallery load fills and clears it off the UI
     * thread while the tasks remove themselves on it, so it is a synchronized list.
    */
    public List<AsyncTask<URL, Integer, Double>> _videoBitmapThreads = Collections.synchronizedList(new ArrayList<AsyncTask<URL, Integer, Double>>());

    /**
     * Set by stopBitmapThreads and cleared only when a load finishes, so a thumbnail task that
     * completes in between does not start the next queued task.
     */
    private boolean cancelBitmapThreads = false; //used for ending bitmaps threads,

    /**
     * Only builds the grid and wires the menu here; the photos are loaded in onStart, which runs
     * after this and again on every return to the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        currentPhotos = new ArrayList<GeoPhoto>();
        //display five images in a row

        IMAGE_WIDTH = (int) ((getWindow().getDecorView().getWidth() - 105) / (double) NUM_COLUMNS);
        galleryGrid = (GridView) findViewById(R.id.gallery_grid);
        galleryGrid.setNumColumns(NUM_COLUMNS);
        // Multiple choice is set on the grid, but the selection the actions use is the one kept in
        // currentPhotos by each tile's checkbox.
        galleryGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        galleryGrid.setHorizontalSpacing(PADDING);
        galleryGrid.setVerticalSpacing(PADDING);
        galleryGrid.setGravity(Gravity.CENTER);

        popoverMenu = (FrameLayout) findViewById(R.id.gallerypopovermenu);

        // The close control only hides the popover; the selection is kept.
        findViewById(R.id.photoclosepopoverview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopover();
            }
        });
        popoverMenu.setVisibility(View.INVISIBLE);

        // Select-all runs before the popover is hidden, so the grid is redrawn with the new
        // checkbox states.
        TextView selectAll = (TextView) findViewById(R.id.photoselecttv);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAll();
                hidePopover();
            }
        });

        TextView shareTv = (TextView) findViewById(R.id.photosharetv);
        shareTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareSelected();
                hidePopover();

            }
        });

        TextView reportTv = (TextView) findViewById(R.id.photoreporttv);
        reportTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportSelected();
                hidePopover();
            }
        });

        TextView deleteTv = (TextView) findViewById(R.id.photodeletetv);
        deleteTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteSelected();
                hidePopover();

            }
        });

        // The action button toggles the popover: visible becomes hidden, and hidden becomes
        // visible.
        findViewById(R.id.actionbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( popoverMenu.getVisibility() == View.VISIBLE ) {
                    hidePopover();
                } else {
                    showPopover();
                }
            }
        });

        // Decoded once here so every failed tile shares the same bitmap.
        errorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.corrupt);
    }

    /**
     * Posted through runOnUiThread so the popover can be hidden from any thread; on the UI thread
     * the change runs at once.
     */
    private void hidePopover() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popoverMenu.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void showPopover() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popoverMenu.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Cancels any pending or running video thumbnail tasks and empties their queue so none keeps
     * working after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopBitmapThreads();
    }

    @Override
    public void onStart() {
        super.onStart();
        //set image width to 1/5 window height
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Set before showGallery() below starts the background load, which reads IMAGE_WIDTH when
        // it decodes each thumbnail. For example, a display 1920 pixels tall gives 384-pixel
        // thumbnails.
        IMAGE_WIDTH = (int) (size.y*.2); //20% of view height aka 1/5
        // Returning from video playback, sharing or a report keeps the grid as it was instead of
        // loading it again; the flag is cleared so the next start loads as usual.
        if(!_videoPreviewing) {
            showGallery();
        } else {
            _videoPreviewing = false;
        }
    }

    private static final String SHOW_STUDIO_SHARED_PREF = "showStudioSharedPref";

    /**
     * Shows the studio prompt at most once per stored preference: the flag defaults to true and is
     * written false right after the first showing, and it is never shown when FREE_VERSION is set.
     */
    private void showStudioIfNeeded() {
        if (!GeoCam.FREE_VERSION) {//don't show it on free version
            SharedPreferences data = getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
            boolean showStudioAlertOnGallery = data.getBoolean(SHOW_STUDIO_SHARED_PREF, true);
            if (showStudioAlertOnGallery) {
                EventHandler.showGeoStudio(this);
                SharedPreferences.Editor editor = data.edit();
                editor.putBoolean(SHOW_STUDIO_SHARED_PREF, false);
                // commit writes synchronously, so the flag is stored before the method returns.
                editor.commit();
            }
        }
    }

    /**
     * goes over all photos on gallery and loads them into the data set
     * in the gallery.
     */
    public void showGallery() {
        // Any exception while setting up the load is caught below, logged and shown in a toast;
        // the displayed list is then left unchanged.
        try {
            // With no SD card the method returns before querying, so the grid keeps whatever it
            // showed before.
            if (EventHandler.isSdCardMissing(this)) {
                return;
            }
            GeoCam.doUpdateUi = false;

            // The background task owns this cursor: it closes it when it finishes the rows or when
            // it is cancelled.
            final Cursor cursor = GeoPhotoManager.queryGeoPhotos(this);
            final ProgressDialog progress = new ProgressDialog(this, android.R.style.Theme_Material_Light_Dialog);
            progress.setMessage(getResources().getString(R.string.loading));
            progress.setIndeterminate(false);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The bar's maximum is the number of rows. It advances once for each row that reaches
            // the end of the loop body, so rows skipped for a missing path or description do not
            // move it.
            progress.setMax(cursor.getCount());
            // Cancelling the dialog triggers the listener set below, which cancels the load task.
            progress.setCancelable(true);
            final AsyncTask<String, Void, List<GeoPhoto>> loadTask = new AsyncTask<String, Void, List<GeoPhoto>>() {
                @Override
                protected List<GeoPhoto> doInBackground(String... params) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    int columns = cursor.getColumnCount();
                    List<GeoPhoto> toRet = new ArrayList<GeoPhoto>();
                    while (cursor.moveToNext()) {
                        try {
                            // Checked once per row. A cancelled AsyncTask gets onCancelled instead
                            // of onPostExecute, so this partial list is never shown and the grid
                            // keeps its previous adapter.
                            if (isCancelled()) {
                                cursor.close();
                                return toRet;
                            }
                            String imagePath = "";
                            double lat = 0.0d;
                            double lng = 0.0d;
                            String description = "";

                            // Columns are matched by name, so their order in the cursor does not
                            // matter; a column that is absent leaves its default of 0.0 or "".
                            for (int column = 0; column < columns; column++) {

                                if (cursor.getColumnName(column).equals("latitude")) {
                                    lat = cursor.getDouble(column);
                                } else if (cursor.getColumnName(column).equals("longitude")) {
                                    lng = cursor.getDouble(column);
                                } else if (cursor.getColumnName(column).equals("description")) {
                                    description = cursor.getString(column);
                                } else if (cursor.getColumnName(column).equals("_data")) {
                                    imagePath = cursor.getString(column);
                                }
                            }

                            // Rows without a file path or without a description are dropped.
                            if (imagePath == null || "".equals(imagePath)) {
                                continue;
                            }
                            if (description == null || "".equals(description)) {
                                continue;
                            }

                            String yaw = "N/A";
                            String pitch = "N/A";
                            String roll = "N/A";

                            boolean newFormat = false;
                            // A description with at least four colon-separated fields is taken as
                            // yaw, pitch and roll in fields 1 to 3, and field 0 is ignored. For
                            // example "a:12.5:3.2:-1.0" gives yaw "12.5", pitch "3.2" and roll
                            // "-1.0". Rows with fewer fields are not added to the list.
                            if (description != null && description.split(":").length >= 4) {
                                newFormat = true;
                                try {
                                    yaw = (description.split(":"))[1];
                                    pitch = (description.split(":"))[2];
                                    roll = (description.split(":"))[3];
                                } catch (Exception e) {
                                    //ignore
                                }
                            }
                            if (newFormat) {
                                String latStr = GeocamDecimalFormat.UP_TO_FIVE_DIGITS.format(lat) + "deg";
                                String lngStr = GeocamDecimalFormat.UP_TO_FIVE_DIGITS.format(lng) + "deg";
                                try {
                                    // Parsed in the order yaw, roll, pitch. If one fails to parse,
                                    // the empty catch leaves it and the later ones as raw text.
                                    // Pitch is negated, so a stored 3.2 is shown as minus 3.2 with
                                    // the "deg" suffix.
                                    yaw = GeocamDecimalFormat.ONE_DIGIT.format(Double.parseDouble(yaw)) + "deg";
                                    roll = GeocamDecimalFormat.UP_TO_THREE_DIGITS.format(Double.parseDouble(roll)) + "deg";
                                    pitch = GeocamDecimalFormat.UP_TO_THREE_DIGITS.format(-Double.parseDouble(pitch)) + "deg";
                                } catch (Exception e) { }
                                // The thumbnail is decoded here on the background thread, square
                                // at IMAGE_WIDTH on each side.
                                GeoPhoto pic = new GeoPhoto(imagePath, latStr,
                                        lngStr, roll, pitch, yaw,
                                        PictureViewer.getThumbnail(imagePath, IMAGE_WIDTH, IMAGE_WIDTH));
                                // Photos whose thumbnail could not be produced are left out of the
                                // grid.
                                if (pic.bmp != null) {
                                    toRet.add(pic);
                                }
                            }
                        } catch(Exception e) {
                            // A failing row is logged and skipped, and the loop goes on with the
                            // next row.
                            GeoCam.LogException(e);
                        }
                        publishProgress();

                    }
                    cursor.close();
                    try {
                        // Cancels and empties the video thumbnail queue of the previous load
                        // before getGeoVideos fills it again. It also raises cancelBitmapThreads,
                        // so an old task finishing now cannot start a queued one.
                        stopBitmapThreads();
                    } catch (Exception e) {
                        GeoCam.LogException(e);
                    }
                    // Videos are appended after all photos and have no bitmap yet; the adapter
                    // shows a loading tile for them until their queued task sets one.
                    toRet.addAll(getGeoVideos());
                    return toRet;
                }

                // Runs on the UI thread once per publishProgress call.
                public void onProgressUpdate(Void... values) {
                    progress.incrementProgressBy(1);
                }

                @Override
                protected void onPostExecute(List<GeoPhoto> pics) {
                    progress.dismiss();
                    geoPhotos = pics;
                    // With nothing to show, the grid is removed from the layout and replaced by a
                    // centred message. The adapter below is still attached to the removed grid,
                    // which a later load with items puts back in place of the message.
                    if (geoPhotos.size() == 0) {
                        notifyNoImage();
                    } else if (galleryGrid.getParent() == null) {
                        RelativeLayout galleryContainer = (RelativeLayout) findViewById(R.id.gallery_container);
                        galleryContainer.removeAllViews();
                        galleryContainer.addView(galleryGrid);
                    }
                    GeoGalleryAdapter gridAdapter = new GeoGalleryAdapter();
                    galleryGrid.setAdapter(gridAdapter);
                    // The flag is cleared only now, after the new list is in place, and then the
                    // first queued video task is started; each task starts the next when it
                    // finishes.
                    cancelBitmapThreads = false;
                    executeNextVideoBitmapThread();
                }
            };

            // Cancelling the dialog shows a toast and interrupts the task, which then stops at its
            // next row check.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ToastManager.showToast(PhotoGalleryActivity.this, R.string.cancelled, Toast.LENGTH_SHORT);
                    loadTask.cancel(true);
                }
            });
            // The dialog is shown, then the one-time studio prompt, and only then is the task
            // started, so its progress updates always find the dialog open.
            progress.show();
            showStudioIfNeeded();
            loadTask.execute();

        } catch (Exception e) {
            GeoCam.LogException(e);
            ToastManager.showToast(this, "Failed to open gallery - the error has been logged (" + e.getMessage() + ")", Toast.LENGTH_SHORT);
        }
    }

    /**
     * The flag is raised first so no finishing task starts another. The loop runs inside
     * synchronized because iterating a Collections.synchronizedList needs the caller to hold its
     * lock. Only pending or running tasks are cancelled before the list is emptied.
     */
    private void stopBitmapThreads() {
        cancelBitmapThreads = true;
        synchronized (_videoBitmapThreads) {
            for(AsyncTask<URL,Integer,Double> t:_videoBitmapThreads) {
                if(t.getStatus() == AsyncTask.Status.RUNNING || t.getStatus() == AsyncTask.Status.PENDING) {
                    t.cancel(true);
                }
            }
            _videoBitmapThreads.clear();
        }
    }

    /**
     * Starts the head of the queue if loading has not been cancelled. The running task removes
     * itself in onPostExecute and calls this again, so the tasks run one at a time in list order.
     * Exceptions, such as execute on a task that was already started, are logged.
     */
    private void executeNextVideoBitmapThread() {
        try {
            synchronized (_videoBitmapThreads) {
                if(!cancelBitmapThreads) {
                    if (_videoBitmapThreads.size() > 0) {
                        _videoBitmapThreads.get(0).execute();
                    }
                }
            }
        } catch (Exception e) {
            GeoCam.LogException(e);
        }
    }

    /**
     * Called from the load's background thread. Each file ending in ".gcm" in DCIM/GeoVideos
     * becomes a video entry with empty metadata and a queued, not yet started, thumbnail task. If
     * the folder is missing, listFiles returns null and the outer catch yields an empty list.
     */
    private List<GeoVideo> getGeoVideos() {
        List<GeoVideo> vids = new ArrayList<GeoVideo>();
        File videoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), "GeoVideos/");
        try {
            for(final File f:videoFile.listFiles()) {
                if (f.getName().endsWith(".gcm")) {
                    try {
                        final GeoVideo g = new GeoVideo(f.getAbsolutePath(),"","","","","");
                        // Queued here but run later by executeNextVideoBitmapThread, after the
                        // load has set up the adapter.
                        _videoBitmapThreads.add(new AsyncTask<URL, Integer, Double>() {
                            @Override
                            protected Double doInBackground(URL... urls) {
                                try {
                                    // Either a null result or a thrown exception leaves the video
                                    // with errorBitmap, so its tile always stops showing the
                                    // loading view.
                                    g.generateBitmap(PhotoGalleryActivity.this);
                                    if(g.bmp == null) {
                                        g.setBitmap(errorBitmap);
                                    }
                                } catch(Exception e) {
                                    g.setBitmap(errorBitmap); //something went very wrong, like a bad video
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Double aDouble) {
                                // Makes the grid call getView again, so this video's tile switches
                                // from the loading view to its thumbnail.
                                galleryGrid.invalidateViews();
                                // Removed before the next one starts, so the head of the list is
                                // always the next task to run.
                                _videoBitmapThreads.remove(this);
                                executeNextVideoBitmapThread();
                            }
                        });
                        vids.add(g);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        } catch (Exception e) {
            //couldn't get videos
        }
        return vids;
    }


    /**
     * The message's layout is sized to the container's current width and height and centred in it.
     */
    private void notifyNoImage() {
        RelativeLayout galleryContainer = (RelativeLayout) findViewById(R.id.gallery_container);
        // The grid, or the message of an earlier empty load, makes way for the message.
        galleryContainer.removeAllViews();
        RelativeLayout emptyGallery = new RelativeLayout(this);
        RelativeLayout.LayoutParams empParams = new RelativeLayout.LayoutParams(galleryContainer.getWidth(), galleryContainer.getHeight());
        empParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView empView = new TextView(this);
        empView.setGravity(Gravity.CENTER);
        empView.setText(R.string.nopicfound);
        empView.setLayoutParams(empParams);
        emptyGallery.addView(empView);
        galleryContainer.addView(emptyGallery);
    }

    /**
     * Toggles all items at once: with nothing ticked it selects every item, and with any item
     * ticked it clears the selection. For example, 2 of 10 ticked leads to 0 ticked. The grid is
     * then redrawn so each checkbox is set again from currentPhotos.
     */
    private void toggleAll() {
        if (currentPhotos.size() == 0) {
            currentPhotos.clear();
            currentPhotos.addAll(geoPhotos);
        } else {
            currentPhotos.clear();
        }
        galleryGrid.invalidateViews();
    }

    /**
     * Items are identified by position, and every getView call builds a new tile without reusing
     * convertView.
     */
    private class GeoGalleryAdapter extends BaseAdapter { //custom adapter to display the gallery thumbnails
        @Override
        public int getCount() { return geoPhotos.size(); }

        @Override
        public Object getItem(int position) { return position; }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RelativeLayout imageContainer = new RelativeLayout(PhotoGalleryActivity.this);
            imageContainer.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT));
            imageContainer.setGravity(Gravity.CENTER);

            // A video whose thumbnail task has not finished gets the loading layout and no
            // checkbox, so it cannot be selected until its bitmap exists.
            if(geoPhotos.get(position).getBitmap() == null) { //geo video that's not yet loaded
                View loadingView = getLayoutInflater().inflate(R.layout.videoloadview, null);
                if(geoPhotos.size() > 0) {
                    Bitmap firstBitmap = geoPhotos.get(0).getBitmap();
                    if(firstBitmap != null) {
                        ImageView videoImage = (ImageView) loadingView.findViewById(R.id.videoiv);
                        videoImage.setImageBitmap(firstBitmap);
                        videoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        videoImage.setVisibility(View.INVISIBLE);
                    }
                }
                imageContainer.addView(loadingView);
                return imageContainer;
            }




            ImageView imageView = new ImageView(PhotoGalleryActivity.this);
            RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            innerParams.addRule(RelativeLayout.CENTER_VERTICAL);
            imageView.setLayoutParams(innerParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The image is added first and the checkbox after it, so the checkbox is drawn on top
            // at the bottom of the tile.
            imageContainer.addView(imageView); //idx 0

            final CheckBox checkBox = new CheckBox(PhotoGalleryActivity.this);
            RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            checkBox.setLayoutParams(checkBoxParams);
            checkBox.setScaleX(.7f);
            checkBox.setScaleY(.7f);
            checkBox.setGravity(Gravity.BOTTOM);
            // The state is set before the listener is attached, so restoring it does not change
            // the selection. Tiles rebuilt after invalidateViews therefore show currentPhotos as
            // it is.
            checkBox.setChecked(currentPhotos.contains(geoPhotos.get(position)));
            // The contains checks keep each item in the selection at most once.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!currentPhotos.contains(geoPhotos.get(position))) {
                            currentPhotos.add(geoPhotos.get(position));
                        }
                    } else {
                        if (currentPhotos.contains(geoPhotos.get(position))) {
                            currentPhotos.remove(geoPhotos.get(position));
                        }
                    }
                }
            });
            imageContainer.addView(checkBox);
            try {
                    // If setting the thumbnail throws, the tile shows errorBitmap instead.
                    imageView.setImageBitmap(geoPhotos.get(position).getBitmap());
            } catch (Exception e) {
                imageView.setImageBitmap(errorBitmap);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the image opens the video player or the picture viewer; only the
                    // checkbox changes the selection.
                    GeoPhoto clicked = geoPhotos.get(position);
                    if(clicked instanceof GeoVideo) {
                        _videoPreviewing = true; //so the gallery doesn't update after it's finished playing
                        String path = clicked.getPath();
                        Bundle b = new Bundle();
                        b.putString("videoPathArg",path);
                        Intent i = new Intent(PhotoGalleryActivity.this,GeoVideoPlaybackActivity.class);
                        i.putExtras(b);
                        startActivity(i);
                    } else {
                        PictureViewer.showPicture(clicked.getPath(), PhotoGalleryActivity.this);
                    }
                }
            });

            return imageContainer;
        }
    }

    /**
     * Needs at least one ticked item, and videos are included. Any error from starting the chooser
     * is swallowed.
     */
    private void shareSelected() {
        if (checkNoPic(false)) {
            return;
        }
        try {
            _videoPreviewing = true;
            startActivity(Intent.createChooser(createShareIntent(), getResources().getString(R.string.share)));
            galleryGrid.refreshDrawableState();
        } catch(Exception e) {
        }
    }

    /**
     * Needs at least one ticked photo, since ticked videos alone are rejected by checkNoPic(true).
     * In the free version it shows the upgrade dialog instead of asking for a title.
     */
    private void reportSelected() {
        if(checkNoPic(true)) {
            return;
        }
        if (GeoCam.FREE_VERSION) {
            EventHandler.showUpgradeDialog(this,R.string.upgradekmz);
        } else {
        try {
                _videoPreviewing = true;
                createReportIntent();
            } catch(Exception e) {
            }
        }
    }

    /**
     * Asks for a title of at most 20 characters. OK opens the report editor with the selected
     * photo paths under "geophotolist" and the typed title, possibly empty, under "reportname";
     * Cancel only closes the dialog.
     */
    public void createReportIntent() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });


        AlertDialog.Builder titleAlert = new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog);
        titleAlert.setTitle(R.string.inserttitle)
                .setView(input)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(R.string.okk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(PhotoGalleryActivity.this, GeoReportEditor.class);
                        Bundle extras = new Bundle();
                        List<String> images = new ArrayList<String>();
                        // A report holds photos only: selected videos are left out.
                        for (GeoPhoto pic : currentPhotos) {
                            if (pic instanceof GeoVideo) continue;
                            images.add(pic.getPath());
                        }
                        extras.putStringArray("geophotolist", images.toArray(new String[0]));
                        String titleStr = input.getText().toString();
                        extras.putString("reportname", titleStr);
                        i.putExtras(extras);
                        startActivity(i);
                    }
                }).show();
    }

    private Intent createShareIntent() {
        Intent picMessageIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        picMessageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        picMessageIntent.setType("image/*");
        ArrayList<Uri> imagesUri = new ArrayList<Uri>();
        for (GeoPhoto pic : currentPhotos) {
            imagesUri.add(Uri.fromFile(new File(pic.getPath())));
        }
        picMessageIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imagesUri);
        return picMessageIntent;
    }

    /**
     * Acts only after the non-cancelable confirmation dialog is answered with OK.
     */
    private void deleteSelected() {
        if(checkNoPic(false)) {
            return;
        }
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For each ticked item, deletes the file, its cached thumbnail and the media rows
                // whose data path equals it. A failure is logged and the loop moves on to the next
                // item.
                for (GeoPhoto pic : currentPhotos) {
                    try {
                        File fileDelete = new File(pic.getPath());
                        fileDelete.delete();
                        PictureViewer.removeThumbFromCache(pic.getPath());
                        ContentResolver resolver = getContentResolver();
                        String where = MediaStore.Images.Media.DATA + " = ?";
                        resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, new String[] { pic.getPath() });
                    } catch (Exception e) {
                        GeoCam.LogException(e);
                    }
                }
                //remove from current photos;
                currentPhotos.clear();
                //refresh gallery
                showGallery();
                galleryGrid.refreshDrawableState();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.deleteask);
        builder.setCancelable(false)
                .setNegativeButton(R.string.cancel, cancelListener)
                .setPositiveButton(R.string.okk, deleteListener);
        builder.show();


    }

    /**
     * Returns true after a toast when there is nothing to act on: nothing ticked, or mustHavePic
     * is true and every ticked item is a video. For example, with two videos ticked, sharing goes
     * ahead but a report is refused.
     */
    private boolean checkNoPic(boolean mustHavePic) {
        if (currentPhotos.size() == 0) {
            ToastManager.showToast(this, R.string.noimgsel, Toast.LENGTH_SHORT);
            return true;
        } else if(mustHavePic) {
            boolean containsPic = false;
            for(GeoPhoto g: currentPhotos) {
                if(!(g instanceof GeoVideo)) { //a picture
                    containsPic = true;
                    break;
                }
            }
            if(!containsPic) {
                ToastManager.showToast(this, R.string.noimgsel, Toast.LENGTH_SHORT);
                return true;
            }
        }
        return false;
    }
}
