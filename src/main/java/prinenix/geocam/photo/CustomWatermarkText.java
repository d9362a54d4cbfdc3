/*
 * Holds a watermark made of a static text and an optional custom text, and draws it outlined into
 * a box one fifth of the canvas wide and high, at the top left or top right of a region. setPaint
 * resizes the shared Paint so the text fits that box and returns the tallest text height, which
 * doDraw uses to place one or two centred lines. Each line is drawn twice: a translucent black
 * stroke, then a fill in the GaugeStyleManager main colour. createNew shows a dialog that builds
 * an instance, hands it to PictureProcessor and saves the choice in shared preferences.
 */
package prinenix.geocam.photo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.security.InvalidParameterException;

import prinenix.geocam.R;
import prinenix.geocam.gauges.GaugeStyleManager;
import prinenix.geocam.util.PreferenceLoader;

public class CustomWatermarkText {
	
	public static int SCALE_ID = 1;
	private static double SCALE = 1.0;
	
	private Paint paint;
	
	private String staticText = "";
	/**
	 * Neither the constructor nor setTo sets this, so it stays empty until setCustomText is
	 * called, and until then doDraw draws only the static text.
	 */
	private String customText = "";
	private boolean hasCustomText = false;
	private int position = TOP_RIGHT;
	
	/**
	 * SCALE is 1/scaleID and shrinks the text of every instance, for example to half when scaleID
	 * is 2.
	 */
	public static void setScale(int scaleID) {
		SCALE_ID = scaleID;
		SCALE = 1.0/(SCALE_ID*1.0);
	}
	
	/**
	 * Copies the static text, the flag and the position; customText and the Paint are left as they
	 * are.
	 */
	public void setTo(CustomWatermarkText cwt) {
		staticText = cwt.getStaticText();
		hasCustomText = cwt.getHasCustomText();
		position = cwt.getPosition();
	}
	
	public static final int TOP_LEFT = 0;
	public static final int TOP_RIGHT = 1;
	
	public void setPosition(int n) {
		if (n != TOP_LEFT && n != TOP_RIGHT)
			throw new InvalidParameterException("Position type not allowed: "+n);
		position = n;
	}
	
	public void setStaticText(String s) {
		staticText = s;
	}
	
	public void setCustomText(String s) {
		customText = s;
	}
	
	public void setHasCustomText(boolean b) {
		hasCustomText = b;
	}
	
	public int getPosition() {
		return position;
	}
	
	public String getStaticText() {
		return staticText;
	}
	
	public boolean getHasCustomText() {
		return hasCustomText;
	}
	
	public CustomWatermarkText(String staticText, boolean hasCustomText, int position) {
		this.staticText = staticText;
		this.hasCustomText = hasCustomText;
		this.position = position;
	}
	
	public void doDraw(Canvas canvas, boolean hasWidth, int width, int height, int pictureWidth, int pictureHeight) {
		
		int canvasWidth;
		int canvasHeight;
		
		if (hasWidth) {
			canvasWidth = width;
		} else {
			canvasWidth = canvas.getWidth();
		}
		
		if (hasWidth) {
			canvasHeight = height;
		} else {
			canvasHeight = canvas.getHeight();
		}
		
		canvas.clipRect(new Rect(pictureWidth, pictureHeight, canvasWidth, canvasHeight));
		// W and H are the text box size; setPaint fits the text inside it and returns y0, the
		// height of the taller string.
		int W=(int)(canvasWidth*0.2);
		int H=(int)(canvasHeight*0.2);		
		int y0 = setPaint(W, H);
		
		int startx_lft;
		
        // Any position other than TOP_LEFT, including values the constructor accepted without
        // checking, is drawn at 80% across.
        if (position == TOP_LEFT) {
               startx_lft = 0;
        } else {
               startx_lft = (int)(canvasWidth * 0.8);
        }
        
		// There are three cases: two lines when the flag is set and both texts are non-empty; the
		// custom text alone when the static text is empty; otherwise the static text alone, even
		// if the flag is set.
		if (hasCustomText && !"".equals(customText) && !"".equals(staticText)) {
			
			// HAS CUSTOM TEXT AND NOT EMPTY
			// PREPARE RECORD
			double outlineSize = Math.min(y0*0.7, canvasHeight*0.04);
			// DRAW RECORD
			paint.setStyle(Paint.Style.STROKE);
			// The stroke pass goes under the fill pass, which leaves a dark outline around the
			// glyphs.
			paint.setARGB(150, 0, 0, 0);
			
			canvas.drawText(staticText,
					startx_lft+pictureWidth+(int)(canvasWidth*0.1),
					pictureHeight+(int)(canvasHeight*0.1-outlineSize+y0*0.5), paint);
			canvas.drawText(customText,
					startx_lft+pictureWidth+(int)(canvasWidth*0.1),
					pictureHeight+(int)(canvasHeight*0.1+outlineSize+y0*0.5), paint);
			
			// setARGB replaced the main colour, so setPaint is called again to restore it before
			// the fill pass.
			setPaint(W, H);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(staticText,
					startx_lft+pictureWidth+(int)(canvasWidth*0.1),
					pictureHeight+(int)(canvasHeight*0.1-outlineSize+y0*0.5), paint);
			canvas.drawText(customText,
					startx_lft+pictureWidth+(int)(canvasWidth*0.1),
					pictureHeight+(int)(canvasHeight*0.1+outlineSize+y0*0.5), paint);
			
		} else if (hasCustomText && !"".equals(customText)) {
			
			// HAS CUSTOM TEXT BUT NO STATIC TEXT - JUST DRAW
			paint.setStyle(Paint.Style.STROKE);
			paint.setARGB(150, 0, 0, 0);
			
			canvas.drawText(customText,
					startx_lft+pictureWidth+(int)(canvasWidth*0.1),
					pictureHeight+(int)(canvasHeight*0.1+y0*0.5), paint);
			
			y0 = setPaint(W, H);
			paint.setStyle(Paint.Style.FILL);
			
			canvas.drawText(customText,
					startx_lft+pictureWidth+(int)(canvasWidth*0.1),
					pictureHeight+(int)(canvasHeight*0.1+y0*0.5), paint);
			
		} else {
			
			// HAS NO CUSTOM TEXT (CUSTOM TEXT INVALID OR STATIC TEXT - JUST DRAW)
			paint.setStyle(Paint.Style.STROKE);
			paint.setARGB(150, 0, 0, 0);
			
			canvas.drawText(staticText,
					startx_lft+pictureWidth+(int)(canvasWidth*0.1),
					pictureHeight+(int)(canvasHeight*0.1+y0*0.5), paint);
			
			y0 = setPaint(W, H);
			paint.setStyle(Paint.Style.FILL);
			
			canvas.drawText(staticText,
					startx_lft+pictureWidth+(int)(canvasWidth*0.1),
					pictureHeight+(int)(canvasHeight*0.1+y0*0.5), paint);
			
			
		}
		
	}
	
	private static final double SCALE_MUL = 0.75;
	
	/**
	 * Creates the Paint on first use at size 15, then multiplies the current size by the smaller
	 * of the width and height fit factors times SCALE*0.75. Because the fit is measured against
	 * the current size, calling it again keeps about the same size instead of compounding. For
	 * example, with w=200, bounds width 100 and ample height, the width factor is 2*0.75 = 1.5 and
	 * size 15 becomes 22.5.
	 */
	public int setPaint(int w, int h) {
		if (paint == null) {
			paint = new Paint();
			paint.setTextSize(15);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setFakeBoldText(false);
			paint.setAntiAlias(true);
		}
		paint.setStrokeWidth((float) (w*0.01));
		paint.setTypeface(GaugeStyleManager.TF);
		paint.setColor(Color.argb(GaugeStyleManager.MAIN_A, GaugeStyleManager.MAIN_R, GaugeStyleManager.MAIN_G, GaugeStyleManager.MAIN_B));
		Rect recBounds = new Rect();
		Rect recBounds2 = new Rect();
		paint.getTextBounds(staticText, 0, staticText.length(), recBounds);
		paint.getTextBounds(customText, 0, customText.length(), recBounds2);
		
		// An empty string has zero-width bounds, so w/0.0 is Infinity and Math.min lets the other
		// string set the scale.
		double widthscale = w*1.0/(recBounds.width()*1.0); 
		if (hasCustomText)
			widthscale = Math.min(widthscale, w*1.0/(recBounds2.width()*1.0));
		
		widthscale = widthscale*SCALE*SCALE_MUL;
		
		// Each line gets 40% of the box height when two lines are drawn and 80% when there is only
		// one.
		double heightscale = h*((hasCustomText && !"".equals(customText) && !"".equals(staticText)) ? 0.4 : 0.8)/(recBounds.height()*1.0);
		if (hasCustomText)
			heightscale = Math.min(heightscale, h*((hasCustomText && !"".equals(customText) && !"".equals(staticText)) ? 0.4 : 0.8)/(recBounds2.height()*1.0));
		
		heightscale = heightscale*SCALE*SCALE_MUL;

		
		paint.setTextSize((float) (paint.getTextSize()*Math.min(heightscale, widthscale)));
		
		paint.getTextBounds(staticText, 0, staticText.length(), recBounds);
		paint.getTextBounds(customText, 0, customText.length(), recBounds2);
		// Measured again at the new size; this returns the taller of the two strings even when
		// only one of them is drawn.
		return Math.max(recBounds.height(), recBounds2.height());
	}
	
	public static final int MAX_TEXT_LENGTH = 20;
	/**
	 * The new instance is always placed TOP_LEFT, and the checkbox sets only hasCustomText; the
	 * text typed in the dialog becomes the static text.
	 */
	public static void createNew(final Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,
				android.R.style.Theme_Material_Light_Dialog);
		
		alertDialogBuilder.setTitle(R.string.watermarkcustomtextinput);
		
		LayoutInflater li = LayoutInflater.from(context);
		View view = li.inflate(R.layout.newwatermark, null);
		
		final EditText nameText = (EditText) view.findViewById(R.id.watermarkname);
		nameText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is cleared on click only while it still shows the entername prompt
				// string.
				if (context.getResources().getString(R.string.entername).equals(nameText.getText().toString()))
					nameText.setText("");
			}
		});
		final CheckBox cb = (CheckBox) view.findViewById(R.id.customcomment);

		alertDialogBuilder.setView(view);
		
		alertDialogBuilder.setPositiveButton(R.string.okk, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PictureProcessor.setCustomWatermarkText(new CustomWatermarkText(nameText.getText().toString(), cb.isChecked(), CustomWatermarkText.TOP_LEFT));
				SharedPreferences prefs = context.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(PreferenceLoader.WATERMARK_TOP_LEFT_KEY, true);
				
				// The text and the flag are stored under the top-left keys next to the enabled
				// flag, so they can be used to rebuild the watermark later.
				editor.putString(PreferenceLoader.WATERMARK_TOP_LEFT_TEXT, nameText.getText().toString());
				editor.putBoolean(PreferenceLoader.WATERMARK_TOP_LEFT_ISCUSTOM, cb.isChecked());
				editor.commit();
				
			}
		});
		
		alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		alertDialog.show();
	}
		
}
