/*
 * Lets the user crop the bitmap held in EditImageActivity.currentBitmap, with optional 90°
 * rotations and a top-to-bottom mirror. Rotate and flip always rebuild the displayed image from
 * the unchanged sourceBitmap, using the shared rotationDegrees and flipState, so each view is at
 * most two transforms from the source. After an interstitial closes, the crop of whatever is
 * displayed replaces the shared field and the screen returns RESULT_OK. A banner ad fills
 * banner_container and is destroyed with the activity.
 */
package com.lornevex.naturevideomaker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.edmodo.cropper.CropImageView;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class CropImageActivity extends Activity 
{
	ImageButton nextButton;
	CropImageView cropImageView;
	ImageButton backButton;
	/**
	 * sourceBitmap is read once in onCreate and never reassigned; croppedBitmap is set only on the
	 * way out.
	 */
	Bitmap sourceBitmap,croppedBitmap;
	ImageView rotateButton,flipButton;
	/**
	 * Never wrapped back into 0..360, so it can grow past 360; Matrix rotation treats 450° the
	 * same as 90°.
	 */
	float rotationDegrees;

	private AdView adView;
	/**
	 * 0 means unmirrored and 1 means mirrored top-to-bottom; the rotate handler reads it to
	 * reapply the mirror after rotating.
	 */
	int flipState = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		nextButton=findViewById(R.id.btnnext1);
		cropImageView=findViewById(R.id.cropimage);
		backButton=findViewById(R.id.btnback);
		rotateButton=findViewById(R.id.rotate);
		flipButton=findViewById(R.id.vflip);

		adView = new AdView(this, getString(R.string.banner_ad_unit_id), AdSize.BANNER_HEIGHT_50);
		LinearLayout adContainer = findViewById(R.id.banner_container);
		adContainer.addView(adView);
		adView.loadAd();

		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		
		
		// The caller must fill this static field before starting the screen, since everything here
		// works from it.
		sourceBitmap=EditImageActivity.currentBitmap;
		
		cropImageView.setImageBitmap(sourceBitmap);
		
		nextButton.setOnClickListener(new View.OnClickListener() {



			@Override
			public void onClick(View v) {
				InterstitialAdManager.getInstance().showAd(CropImageActivity.this,
						new InterstitialAdManager.AdCallback() {
							@Override
							public void onAdClosed() {

								// The view holds the rotated or mirrored bitmap, so the crop
								// includes those changes. The result goes back through the static
								// field, not through intent data, and nothing is saved until the
								// ad callback runs.
								croppedBitmap=cropImageView.getCroppedImage();
								EditImageActivity.currentBitmap=croppedBitmap;
								CropImageActivity.this.setResult(RESULT_OK);
								CropImageActivity.this.finish();
							}
						});
			}
		});
		
		rotateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // Each press rotates the untouched sourceBitmap by the running total rather than
				 // rotating the last result. The third press gives 270°, the fourth 360°. While
				 // flipped the total goes back 90°, so the flipped image still turns clockwise.
				 rotationDegrees = rotationDegrees + (flipState == 1 ? -90 : 90);
                 Bitmap bm = rotateBitmap(sourceBitmap, rotationDegrees);
                 if (flipState == 1) {
                     Matrix matrix = new Matrix();
                     matrix.preScale(1.0f, -1.0f);
                     bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                 }
                 cropImageView.setImageBitmap(bm);
				
			}
		});
		
		
		
		
		flipButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the source as rotated so far.
				Bitmap rotatedBitmap = rotateBitmap(sourceBitmap, rotationDegrees);
				if (flipState == 0) {
                    Matrix matrix = new Matrix();
                    matrix.preScale(1.0f, -1.0f);    
                    Bitmap _bmp = Bitmap.createBitmap(rotatedBitmap, 0, 0, 
                    		rotatedBitmap.getWidth(), 
                    		rotatedBitmap.getHeight(), matrix, true);
                    cropImageView.setImageBitmap(_bmp);
                    flipState = 1;
             	 }else{
            		 Matrix matrix = new Matrix();
                     // Identity scale, so this branch redraws it unflipped.
                     matrix.preScale(1.0f, 1.0f); 
                     Bitmap _bmp = Bitmap.createBitmap(rotatedBitmap, 0, 0, 
                    		 rotatedBitmap.getWidth(), 
                    		 rotatedBitmap.getHeight(), matrix, true);
                     cropImageView.setImageBitmap(_bmp);
                     flipState = 0;
             	 }
				
			}
		});
	}
	
	 /**
	  * createBitmap sizes the output to the rotated bounds, so a 90° turn of an 800×600 bitmap
	  * gives 600×800. The true flag filters the pixels when the angle is not a multiple of 90°.
	  */
	 public static Bitmap rotateBitmap(Bitmap source, float rotatedDegrees)  
	 {
         Matrix matrix = new Matrix();
         matrix.postRotate(rotatedDegrees);
         return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                 matrix, true);
     }
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
	}
}
