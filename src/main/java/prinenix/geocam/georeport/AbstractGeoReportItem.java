package prinenix.geocam.georeport;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import prinenix.geocam.gauges.GaugeStyleManager;

//An abstract class representing item to be included in georeport. Each item can consist of one or more PDF Pages
public abstract class AbstractGeoReportItem {
    protected static int margin_left = 30;
    protected static int margin_top = 17;
    protected static Paint FOOTER_PAINT, TITLE_PAINT, CONTENT_PAINT;

    //Getters and initialization of fonts for PDF
    protected static Paint getFooterPaint(){
        // Created on first use, then shared by every item in the process; changing a shared paint
        // changes it for all items.
        if(FOOTER_PAINT == null) initFooterPaint();
        return FOOTER_PAINT;
    }
    protected static Paint getTitlePaint(){
        if(TITLE_PAINT == null) initTitlePaint();
        return TITLE_PAINT;
    }
    protected static Paint getContentPaint(){
        if(CONTENT_PAINT == null) initContentPaint();
        return CONTENT_PAINT;
    }

    private static void initFooterPaint(){
        FOOTER_PAINT = new Paint();
        FOOTER_PAINT.setColor(Color.BLACK);
        FOOTER_PAINT.setTypeface(GaugeStyleManager.TF);
        FOOTER_PAINT.setTextSize(14.0f);
    }
    private static void initTitlePaint(){
        TITLE_PAINT = new Paint();
        TITLE_PAINT.setColor(Color.BLACK);
        TITLE_PAINT.setTypeface(GaugeStyleManager.TF);
        TITLE_PAINT.setTextSize(18.0f);
    }
    private static void initContentPaint(){
        CONTENT_PAINT = new Paint();
        CONTENT_PAINT.setColor(Color.BLACK);
        CONTENT_PAINT.setTypeface(GaugeStyleManager.TF);
        CONTENT_PAINT.setTextSize(16.0f);
    }

    //Writes all info to the PDFDocument
    public abstract void writeToDocument(PdfDocument document);

    //Sets name of report - called by GeoReport class after item is added to report
    protected String reportTitle = "";
    public void setReportTitle(String title){reportTitle = title;}

    //Sets number of pages in whole georeport - called by GeoReport class on every item during adding
    //Can be used to draw number of pages in a footer
    protected int totalPages = 0;
    /**
     * Holds the item count of the whole report, not this item's own page count.
     */
    public void setNumberOfPages(int n){totalPages = n;}

    //TEMPLATE METHODS - TO be overriden by child classes for proper behavior

    protected void writeHeader(Canvas canvas, int pageNum){}
    protected abstract void writeContent(Canvas canvas);
    /**
     * Default footer is title, page number and separator line. Items call it per page with a
     * 1-based pageNum to match the count.
     */
    protected void writeFooter(Canvas canvas, int pageNum){
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Paint p = getFooterPaint();

        //Write report title to bottom left of page
        canvas.drawText(reportTitle, margin_left*0.5f, h-margin_top, p);

        //Write page number to bottom right of page
        String s = pageNum+"/"+(totalPages-1); //Start counting pages from 1 not 0
        Rect r = new Rect();
        p.getTextBounds(s, 0, s.length(), r);
        // Right-aligned by measuring the text, so the number ends exactly at the right margin
        // whatever its length.
        canvas.drawText(s, w-margin_left*0.5f-r.width(), h-margin_top, p);

        //Draw horizontal line to separate footer from contents
        canvas.drawLine(margin_left*0.5f, h-margin_top*2+p.ascent()+p.descent(), w-margin_left*0.5f,
                h-margin_top*2+p.ascent()+p.descent(), p);
    }

}
