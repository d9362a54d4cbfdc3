/*
 * Shows one image file full screen, and any touch on it closes the screen. The file path comes
 * from the "path" intent extra. The image is decoded at reduced size and set as the only content
 * view.
 */
package prinenix.geocam.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class ImageViewActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, so this runs first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        // Without a path the activity returns early and sets no content view.
        if (intent.getStringExtra("path") == null) {
            return;
        }
        String path = intent.getStringExtra("path");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder rounds the factor down to a power of two, so each side shrinks to about a
        // quarter. A 4000x3000 photo becomes 1000x750, which limits memory use.
        options.inSampleSize = 5;
        Bitmap bmap = BitmapFactory.decodeFile(path, options);
        ImageView imageView = new ImageView(this);
        imageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This fires on the first event of any touch, including the initial press, so
                // tapping once closes the viewer.
                ImageViewActivity.this.onBackPressed();
                return true;
            }
        });
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setImageBitmap(bmap);
        setContentView(imageView);
    }

}
