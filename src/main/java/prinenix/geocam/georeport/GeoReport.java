/*
 * Builds a PDF report from an ordered list of items and saves it to shared storage. The
 * constructor can put a cover item first and loads localized labels into static fields.
 * addGeoReportItem gives each new item the report title and refreshes every item's count.
 * generateReport shows a progress dialog, writes each item into one PdfDocument on a background
 * thread, and saves it as a timestamped file under DCIM/GeoReports. It then offers a chooser to
 * open the file through a FileProvider URI, shows a toast on failure, and always finishes the
 * activity.
 */
package prinenix.geocam.georeport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.ToastManager;

public class GeoReport {
    private static final String GEOREPORT_FOLDER_NAME = "GeoReports", REPORT_FINAL_NAME_PREFIX = "Geocam_report_", REPORT_FINAL_NAME_SUFFIX = ".pdf", REPORT_NAME = "newreport.pdf";
    /**
     * Hour pattern "HH" is the 24-hour clock, so reports made in the morning and the evening get
     * different names.
     */
    private static SimpleDateFormat REPORT_NAME_FORMAT = new SimpleDateFormat("ddMMyy_HHmmss");
    /**
     * The constructor sets these from resources; because they are static, each new GeoReport
     * overwrites them for every reader.
     */
    public static String LONGITUDE_STRING, LATITUDE_STRING, ALTITUDE_STRING, COMPASS_STRING,
            PITCH_STRING, ROLL_STRING, IMAGE_DATA_STRING, COMMENTS_STRING, NO_MAP_STRING, BEARINGS_STRING, GPS_DATA_UNAVAILABLE_STRING;
    /**
     * Page size in PDF points (1/72 inch); 595 x 842 is A4.
     */
    public static int PAGE_WIDTH = 595, PAGE_HEIGHT = 842;


    /**
     * List order is page order in the PDF; the cover, when requested, is at index 0.
     */
    private List<AbstractGeoReportItem> reportItems = new ArrayList<>();
    private String reportTitle;

    /**
     * The cover gets its title through its own constructor, not through addGeoReportItem, so it
     * gets a count only when a later item is added.
     */
    public GeoReport(Context cntx, String rTitle, boolean addCover){
        //Create CoverItem for report if requested
        if(addCover) reportItems.add(new GeoReportCoverItem(cntx, rTitle));
        reportTitle = rTitle;

        //Get strings for later use
        LATITUDE_STRING = cntx.getResources().getString(R.string.detailslat);
        LONGITUDE_STRING =  cntx.getResources().getString(R.string.detailslon);
        ALTITUDE_STRING = cntx.getResources().getString(R.string.detailsalt);
        COMPASS_STRING = cntx.getResources().getString(R.string.detailscompass);
        PITCH_STRING = cntx.getResources().getString(R.string.detailspitch);
        ROLL_STRING = cntx.getResources().getString(R.string.detailsroll);
        IMAGE_DATA_STRING = cntx.getResources().getString(R.string.imagedata);
        BEARINGS_STRING = cntx.getResources().getString(R.string.bearings);
        COMMENTS_STRING = cntx.getResources().getString(R.string.comments);
        NO_MAP_STRING = cntx.getResources().getString(R.string.nomap);
        GPS_DATA_UNAVAILABLE_STRING = cntx.getResources().getString(R.string.gpsdataunavailable);
    }

    //Adds GeoReportItem to the end of reportItems list
    public void addGeoReportItem(AbstractGeoReportItem gri){
        gri.setReportTitle(reportTitle);
        // The loop runs after the add, so every item, including earlier ones and the cover, holds
        // the current list size; cover plus two items gives 3 to each.
        reportItems.add(gri);
        //Update number of pages in each item
        for(AbstractGeoReportItem item: reportItems) item.setNumberOfPages(reportItems.size());
    }

    //Creates pdf out of collected report items
    public void generateReport(final Activity activity){
        //Creates progress bar to show during document generating
        final ProgressDialog pd = new ProgressDialog(activity,android.R.style.Theme_Material_Light_Dialog);
        // One progress step per item, however many pages that item writes.
        pd.setMax(reportItems.size());
        pd.setProgress(0);
        pd.setMessage(activity.getResources().getString(R.string.writing));
        pd.show();
        // PDF drawing and file I/O run off the UI thread; dialog changes are posted back with
        // runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                //Creating document and writing reportItems one by one
                PdfDocument document = new PdfDocument();
                // Each item appends its pages to the same document in list order; the cover throws
                // unless it is written first.
                for(AbstractGeoReportItem item: reportItems){
                    item.writeToDocument(document);

                    //Increment progress bar on UI thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.incrementProgressBy(1);
                        }
                    });
                }

                //Save document to file and delete old file with the same name if exists

                boolean success = false;
                File f = null;
                try {
                    //Get path to reports folder in DCIM (GeoReports), create it if necessary
                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(),GEOREPORT_FOLDER_NAME+"/");
                    // If the folder cannot be created, opening the stream below throws and the
                    // catch leaves success false.
                    if (!folder.exists()) folder.mkdir();

                    // The name has one-second resolution, so a second report in the same second
                    // takes the same name and the delete below removes the earlier file.
                    String name = REPORT_FINAL_NAME_PREFIX+REPORT_NAME_FORMAT.format(new Date())+REPORT_FINAL_NAME_SUFFIX;

                    f = new File(folder,name);
                    if(f.exists()) f.delete();

                    GeoCam.LogEvent("Saving GeoReport to "+f.getAbsolutePath());
                    FileOutputStream fos = new FileOutputStream(f);
                    // The inner finally closes the stream even when writeTo throws; the exception
                    // then reaches the outer catch.
                    try {
                        document.writeTo(fos);
                    } finally {
                        fos.close();
                    }
                    // Set only after the write and the close have both completed.
                    success = true;
                }
                catch (Exception e){
                    GeoCam.LogException(e);
                }
                finally {
                    //Close document
                    document.close();
                    // In the finally block, so the dialog is dismissed on failure as well as on
                    // success.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                        }
                    });
                    if(success && f != null){
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // getUriForFile throws if this authority or the file's path is not
                            // configured for the FileProvider; the outer catch turns that into the
                            // errorview toast.
                            Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName()+".provider",f);
                            intent.setDataAndType(uri, "application/pdf");
                            // The viewer gets a content URI rather than a file path, so it needs
                            // this grant to read it.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Intent i = Intent.createChooser(intent, activity.getString(R.string.open));
                            try {
                                activity.startActivity(i);
                            } catch (ActivityNotFoundException ex) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Toast must be created on the UI thread, so it is posted
                                        // there.
                                        Toast.makeText(activity, R.string.nopdfapp, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (Exception e){
                            ToastManager.showToast(activity, R.string.errorview, Toast.LENGTH_SHORT);
                        }
                    } else {
                        ToastManager.showToast(activity, R.string.errorreport, Toast.LENGTH_SHORT);
                    }
                    // Reached in every outcome, right after the chooser is started or a toast is
                    // queued.
                    activity.finish();
                }
            }
        }.start();
    }

}
