/*
 * Shows a full-screen image that keeps the screen on, decoded from a file path passed in the
 * launching intent under "image-url", and attaches a zoom helper to the image view.
 */
package com.veltaren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

import unnamed.ImageZoomer;

public class ImageViewerActivity extends Activity {
    /**
     * Set only once an image has been shown, and kept in a field so the helper stays referenced
     * while the activity lives.
     */
    private ImageZoomer imageZoomHelper;

    /**
     * The public signature with a View parameter suits an XML onClick handler.
     */
    public void btnClose(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so these calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        Intent launchIntent = getIntent();
        if (launchIntent.hasExtra("image-url")) {

            File imgFile = new File(launchIntent.getStringExtra("image-url"));
            // If the extra is missing or the file does not exist, the layout is shown as is and no
            // zoom helper is created.
            if (imgFile.exists()) {

                // decodeFile returns null for an unreadable image, which leaves the ImageView
                // empty.
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                ImageView myImage = (ImageView) findViewById(R.id.iv_photo);
                myImage.setImageBitmap(myBitmap);
                imageZoomHelper = new ImageZoomer(myImage);
            }
        }
    }
}
