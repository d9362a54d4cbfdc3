/*
 * Draws the report's cover page: the title centered on the page and the current date, in the
 * device's short date format, centered below it. writeToDocument builds page 0 at the report's A4
 * size and passes its canvas to writeContent. No header or footer is drawn. The cover only works
 * as the first item written; if the document already has pages it throws.
 */
package prinenix.geocam.georeport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.renderscript.RSInvalidStateException;
import android.text.format.DateFormat;

import java.util.Date;

public class GeoReportCoverItem extends AbstractGeoReportItem {
    private Context context;
    public GeoReportCoverItem(Context cntx, String title){
        context = cntx;
        reportTitle = title;
    }

    @Override
    public void writeToDocument(PdfDocument doc) {
        //Create new page 0 and add it to document
        int pageNum = doc.getPages().size();
        // Requires an empty document, so this item must come before all others in the report's
        // list.
        if(pageNum > 0) throw new RSInvalidStateException("Trying to add cover at index > 0!");
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(GeoReport.PAGE_WIDTH,GeoReport.PAGE_HEIGHT, pageNum).create();
        PdfDocument.Page page = doc.startPage(pi);
        Canvas canvas = page.getCanvas();

        //Write page data
        writeContent(canvas);

        //Finish page
        doc.finishPage(page);
    }

    @Override
    protected void writeContent(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Paint fp = getFooterPaint();
        Paint tp = getTitlePaint();

        //Write report title in center of page
        Rect r = new Rect();
        tp.getTextBounds(reportTitle, 0, reportTitle.length(), r);
        // Centering uses the text bounds; with width 595 and a title 195 wide, x = 200. With
        // height 842 and a title 20 high, the baseline y is 411.
        canvas.drawText(reportTitle, (int)((w-r.width())*0.5), (int)((h-r.height())*0.5), tp);

        //Write current date centered below the title
        String ds = DateFormat.getDateFormat(context).format(new Date());
        Rect dateBounds = new Rect();
        fp.getTextBounds(ds, 0, ds.length(), dateBounds);
        // The date baseline is lowered by twice the title height; with a date 14 high, y = (842 -
        // 14) / 2 + 40 = 454.
        canvas.drawText(ds, (int)((w-dateBounds.width())*0.5), (int)((h-dateBounds.height())*0.5+2*r.height()), fp);
    }
}
