/*
 * Free edition of the camera activity. It sets the inherited FREE_VERSION flag, gives the base
 * activity the free layouts and counts each creation in shared preferences, so that a full-screen
 * upgrade dialog appears on every fourth start. The ad view follows the activity lifecycle, and
 * each call to it is skipped while the view is null.
 */
package com.calrevex;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import prinenix.geocam.util.PreferenceLoader;

public class GeoCam extends prinenix.geocam.GeoCam{
	/**
	 * market: URIs sent with ACTION_VIEW open the listing in whatever store app handles that
	 * scheme.
	 */
	private final static String MAPPER_URL = "market://details?id=com.prinenix.mapnavigator";
	private final static String PRO_URL = "market://details?id=prinenix.geocam";
	private AdView mAdView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag already holds while the inherited setup runs.
		FREE_VERSION = true;
        super.onCreate(savedInstanceState);
        checkDisplayUpgradeMessage();
        
        ImageView upgradeNow= (ImageView)findViewById(R.id.upgradenow);
        // Tapping the upgrade image opens the MAPPER_URL listing, not PRO_URL.
        upgradeNow.setOnClickListener(new OnClickListener(){
        	public void onClick(View view){
        		Intent intent = new Intent(Intent.ACTION_VIEW);
      		  	intent.setData(Uri.parse(MAPPER_URL));
      		  	startActivity(intent);        		}});
	}

    private void checkDisplayUpgradeMessage(){
        SharedPreferences settings = getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
        int startCount = settings.getInt("startCount", 0);
        // Trace from a fresh install: starts 1, 2 and 3 store 1, 2 and 3. Start 4 reads 3, resets
        // the count to 0 and shows the dialog, so start 8 shows it again.
        if( startCount == 3 ){
            //reset the counter
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("startCount", 0);
            // commit writes the reset before the dialog opens, so a crash inside the dialog cannot
            // replay it on the next start.
            editor.commit();
            displayUpgradeMessage();
        }
        else{
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("startCount", startCount + 1);
            editor.commit();
        }
    }

    private void displayUpgradeMessage(){
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setTitle("GeoCam Pro");
        dialog.setContentView(R.layout.geocam);
        // Touches outside do not close it; the two buttons dismiss it.
        dialog.setCanceledOnTouchOutside(false);

        Button checkitout = (Button) dialog.findViewById(R.id.checkitout);
        Button nothx = (Button) dialog.findViewById(R.id.nothx);
        nothx.setOnClickListener(new OnClickListener(){
            public void onClick(View view){
                dialog.dismiss();
            }});

        checkitout.setOnClickListener(new OnClickListener(){
            public void onClick(View view){
                // The dialog is dismissed before the store activity starts, so it is not left open
                // behind it.
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(PRO_URL));
                startActivity(intent);            }});
        dialog.show();
    }

	@Override
	protected int getLoadScreenLayout() {
		return R.layout.loadscreen;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.main_free;
	}

    @Override
	public void onResume() {
	    // The ad resumes after the activity does and pauses before it, mirroring the lifecycle
	    // order.
	    super.onResume();
	    // Resume the AdView.
	    if (mAdView != null) {
	      mAdView.resume();
	    }
	  }
    
	@Override
	public void onPause() {
	    // Pause the AdView.
	    if (mAdView != null) {
	      mAdView.pause();
	    }
	    super.onPause();
	}

	@Override
	public void onDestroy() {
	    // Destroy the AdView.
	    if (mAdView != null) {
	      mAdView.destroy();
	    }
	    super.onDestroy();
	}
}
