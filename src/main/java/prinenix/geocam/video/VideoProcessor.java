/*
 * Lets the user name a just-recorded video, then packs it into a zip archive with a .gcm extension
 * under DCIM/GeoVideos. The archive holds three entries in this order: geoVid.gad (the given
 * string data), thumb.jpg (a JPEG thumbnail) and geoVid.mp4 (the recording). videoCaptured shows
 * the naming dialog, and its save button, after an overwrite prompt if needed, calls doSaveFile.
 * doSaveFile shows progress and runs processOutputFiles on a new thread. The cached recording
 * geoVid.mp4 in the app's external cache is shared state: processOutputFiles reads it and the
 * cancel button deletes it.
 */
package prinenix.geocam.video;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.ToastManager;

public class VideoProcessor
{
    /**
     * Subfolder of the public DCIM directory where the .gcm archives are written.
     */
    public final static String GEOVID_FOLDER_NAME = "GeoVideos";
    public static int VIDEO_QUALITY;

    /**
     * Chunk size for the copy buffer and buffered streams, so each entry is copied in reads of at
     * most 2048 bytes.
     */
    private static final int BUFFER = 2048;


    /**
     * geoVidData is not parsed here; it is only passed through to become the archive's geoVid.gad
     * entry.
     */
    public static void videoCaptured(final GeoCam geoCam, final String geoVidData)
    {
        final Dialog dialog = new Dialog(geoCam, android.R.style.Theme_Material_Light_Dialog);
        dialog.setContentView(R.layout.savevid);
        dialog.setTitle(R.string.savepic);

        // Names are read once when the dialog opens, so the duplicate check on save compares
        // against this snapshot.
        final List<String> existingNames = VideoListMaker.getVideoNames(geoCam);

        final EditText vidName = (EditText) dialog.findViewById(R.id.vidNameField);
        // hh is the 12-hour clock with no AM/PM marker, so a time of 14:07:09 yields the suffix
        // part 020709.
        final String currentText = "GeoVid_" +new SimpleDateFormat("ddMMyy_hhmmss").format(new Date());
        final Button saveButton = (Button) dialog.findViewById(R.id.saveVidButton);
        final Button cancelVidButton = (Button) dialog.findViewById(R.id.cancelVidButton);
        vidName.setText(currentText);
        // Clears the suggested name on first focus so typing replaces it, while a name the user
        // has typed is kept on later focus changes.
        vidName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && vidName.getText().toString().equals(currentText)) {
                    vidName.setText("");
                }
            }
        });
        // Same cache path that processOutputFiles reads the recording from; here it is only used
        // so cancel can delete it.
        final File file = new File(geoCam.getExternalCacheDir(), "geoVid.mp4");
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The typed name is lowercased before lookup, so it matches only entries stored in
                // lowercase form.
                if(existingNames.contains(vidName.getText().toString().toLowerCase()))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(geoCam, android.R.style.Theme_Material_Light_Dialog);
                    builder.setMessage(R.string.fileAlreadyExists);
                    builder.setPositiveButton(R.string.okk,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int id) {
                                    try {
                                        // The finally closes the naming dialog even if doSaveFile
                                        // throws while starting; the archive itself is written on
                                        // a background thread.
                                        doSaveFile(geoCam, geoVidData, cancelVidButton, vidName, currentText);
                                    } finally {
                                        dialog.dismiss();
                                    }
                                }
                            });
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                // Does nothing, leaving the naming dialog open so the user can
                                // choose another name.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }
                    );
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                {
                    try {
                        doSaveFile(geoCam, geoVidData, cancelVidButton, vidName, currentText);
                    }
                    finally
                    {
                        dialog.dismiss();
                    }
                }

            }
        });

        cancelVidButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling discards the recording by deleting the cached mp4.
                dialog.dismiss();
                if(file.exists())
                    file.delete();
            }
        });


        dialog.show();
    }


    /**
     * Disables cancel so the cached video cannot be deleted while it is being archived, then does
     * the file work off the UI thread.
     */
    private static void doSaveFile(final GeoCam geoCam, final String geoVidData, final Button cancelVidButton, final EditText vidName, final String currentText) {
        final ProgressDialog progressDialog = new ProgressDialog(geoCam, android.R.style.Theme_Material_Light_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(R.string.loading);
        progressDialog.show();
        cancelVidButton.setEnabled(false);

        new Thread() {
            public void run() {
                try {
                    // An empty field falls back to the suggested default name, while a name of
                    // only spaces is used as typed.
                    processOutputFiles(geoCam, vidName.getText().toString().equals("") ? currentText : vidName.getText().toString(), geoVidData);

                } catch (Exception e) {
                    // Any exception from archiving is shown as a toast and logged rather than
                    // rethrown.
                    ToastManager.showToast(geoCam, R.string.erroroccured, Toast.LENGTH_LONG);
                    GeoCam.LogException(e);
                } finally {
                    // Dismissal is posted to the UI thread because this code runs on the worker
                    // thread, and it happens on both success and failure.
                    geoCam.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Errors propagate to doSaveFile's catch.
     */
    private static void processOutputFiles(final GeoCam geoCam, final String videoName, final String geoVidData) throws IOException {

        //make geovideo file
        File videoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), GEOVID_FOLDER_NAME+"/");
        if (!videoDir.exists()) {
            videoDir.mkdir();
        }
        File targetFile = new File(videoDir, videoName+".gcm");

        // An existing archive of the same name is replaced, which is what the overwrite
        // confirmation agreed to.
        if(targetFile.exists())
            targetFile.delete();
        targetFile.createNewFile();

        FileOutputStream fos = new FileOutputStream(targetFile);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(fos));

        try {
            // One buffer is reused for all three entries.
            byte data[] = new byte[BUFFER];

            //save gad data
            BufferedInputStream origin = new BufferedInputStream(new ByteArrayInputStream(geoVidData.getBytes()), BUFFER);
            ZipEntry entry = new ZipEntry("geoVid.gad");

            out.putNextEntry(entry);
            int count;

            // read returns -1 at end of input and may return fewer than BUFFER bytes, so only
            // count bytes are written each pass.
            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();
            out.closeEntry();

            // create Thumbnail
            File videoFile = new File(geoCam.getExternalCacheDir(), "geoVid.mp4");
            // MINI_KIND requests a reduced-size frame taken from the cached video, which is then
            // stored as JPEG at quality 90.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoFile.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
            ByteArrayOutputStream thumbBaos = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, thumbBaos);
            byte[] thumbbytedata = thumbBaos.toByteArray();
            BufferedInputStream thumborigin = new BufferedInputStream(new ByteArrayInputStream(thumbbytedata));
            ZipEntry thumbentry = new ZipEntry("thumb.jpg");
            out.putNextEntry(thumbentry);
            int thumbcount;
            while ((thumbcount = thumborigin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, thumbcount);
            }
            thumborigin.close();
            thumbBaos.close();
            out.closeEntry();

            //save video
            FileInputStream fi = new FileInputStream(videoFile.getPath());
            // The video is copied last in buffered chunks, and the finally closes the input even
            // if a write fails.
            BufferedInputStream videoOrigin = new BufferedInputStream(fi, BUFFER);
            try {
                ZipEntry videoEntry = new ZipEntry("geoVid.mp4");
                out.putNextEntry(videoEntry);
                int videoCount;

                while ((videoCount = videoOrigin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, videoCount);
                }
            } finally {
                videoOrigin.close();
            }
            out.closeEntry();
        } finally {
            // Closing the zip stream writes the archive's central directory, without which the
            // .gcm could not be opened as a zip.
            out.close();
            fos.close();
        }



    }


}
