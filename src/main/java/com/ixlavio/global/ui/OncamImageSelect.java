/*
 * Lets the user pick an image from the gallery or take one with the camera. It shows the image
 * next to an optional event title, dates and category passed as extras, and reports the choice as
 * a group result. onNewIntent reads the camera target directory, file name and display extras. A
 * camera photo is read back from that file, downsampled, rotated to its orientation and rewritten
 * as JPEG. A gallery pick is decoded from the returned content URI and shrunk when large. The
 * result carries a uri extra plus a directUri flag, and the add button's visibility follows
 * whether a bitmap was produced.
 */
package com.ixlavio.global.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OncamImageSelect extends ChatRenderer
{
    private final static String TAG = OncamImageSelect.class.getSimpleName();
    
    /**
     * Directory used for the camera output when the intent has no path extra.
     */
    private final static String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath(); 
    private final static String defaultFileName = "temp.jpg";

    /**
     * onActivityResult compares request codes against the literals 1 and 2, so these values must
     * stay in step with it.
     */
    private final static int galleryRequestCode = 1;
    private final static int cameraRequestCode  = 2; 

    private  Button galleryButton;
    private  Button cameraButton;
    private  Button backButton;
    private  Button addButton;
    private ImageView imageView;
    private TextView eventNameText;
    private TextView startDateText;
    private TextView endDateText;
    private TextView categoryText;
    private RelativeLayout startDateLayout;
    private RelativeLayout endDateLayout;
    private RelativeLayout categoryLayout;
    Bitmap bitmap=null;

    /**
     * Directory and file name the camera is told to write to; set by onNewIntent, which
     * onPostCreate calls after wiring the buttons.
     */
    private String imagePath =null;

    private String imageFileName =null;
    ProgressBar progressBar;
	private DisplayImageOptions displayOptions;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageselect);
        // The result stays cancelled unless a later successful pick or capture replaces it.
        setResult(RESULT_CANCELED);
	    // The placeholder is shown when the preview URI is empty or fails to load, and EXIF
	    // orientation is applied to loaded images.
	    displayOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.image_photo)
			.showImageOnFail(R.drawable.image_photo)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.displayer(new SimpleBitmapDisplayer())
			.build();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Closes the screen when the application reports its null state.
    	if (((OncamApplication)getApplication()).isAppNullState()) {
    		finish();
    	}
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        imageView	  = (ImageView)findViewById(R.id.imageView);
        galleryButton = (Button) findViewById(R.id.btnGallery);
        cameraButton  = (Button) findViewById(R.id.btnCamera);
        backButton    = (Button) findViewById(R.id.btn_back);
        addButton     = (Button) findViewById(R.id.btn_add);
        progressBar   = (ProgressBar) findViewById(R.id.progressBar);
        eventNameText = (TextView) findViewById(R.id.txtEventName);  
        startDateText = (TextView) findViewById(R.id.txtStartDate);
        endDateText   = (TextView) findViewById(R.id.txtEndDate);
        categoryText  = (TextView) findViewById(R.id.txtCategory);
        categoryLayout= (RelativeLayout)findViewById(R.id.layoutCategory);
        endDateLayout = (RelativeLayout)findViewById(R.id.layoutEndDate);
        startDateLayout = (RelativeLayout)findViewById(R.id.layoutStartDate);
        
        galleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
            	Intent i = new Intent (Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    	        i.setType("image/*");
 	            // The chooser lets the user pick which app supplies the image; the answer returns
 	            // with galleryRequestCode.
 	            startActivityForResult(Intent.createChooser(i, getString(R.string.select_file)), galleryRequestCode);
            }		
        });
    
        cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
	            Intent intent = new Intent ("android.media.action.IMAGE_CAPTURE");
	            // The capture app writes the photo to imagePath/imageFileName, which
	            // onActivityResult reads back from the same location.
	            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath, imageFileName)));
	            if (imageView.getDrawable()!=null)
	            {
	            	// Clears the current drawable's callback so it no longer refers to the
	            	// ImageView while the camera runs.
	            	imageView.getDrawable().setCallback(null);
	            }
	            startActivityForResult(intent, cameraRequestCode);   
            }      	
        });
        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back reports cancellation through setResult before navigating back.
				setResult(RESULT_CANCELED,null);
				onBackPressed();
			}
		});
        addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Add sets no result here; the group result was already set when the image was
				// chosen.
				finish();
			}
		});
        onNewIntent(getIntent());	
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Drops the ImageView's bitmap reference when the screen is destroyed.
    	imageView.setImageBitmap(null);
    }
    
    
    public void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	// Resets to the placeholder so an earlier image is not shown for a new request.
    	imageView.setImageResource(R.drawable.image_photo);
    	// Missing path or filename extras fall back to the external storage root and temp.jpg.
    	imagePath	  = (intent.hasExtra("path"))?	  intent.getStringExtra("path") : externalStorageDir;
    	imageFileName = (intent.hasExtra("filename"))?intent.getStringExtra("filename") : defaultFileName;
    	if(intent.hasExtra("eventtitle")){
    		eventNameText.setText(intent.getStringExtra("eventtitle"));
    		eventNameText.setVisibility(View.VISIBLE);
    	}
    	// When both eventtitle and title are present, title wins because it is applied second.
    	if(intent.hasExtra("title")){
    		eventNameText.setText(intent.getStringExtra("title"));
    		eventNameText.setVisibility(View.VISIBLE);
    	}
    	// An empty string counts as absent and hides the row; each layout below then copies its
    	// text view's visibility.
    	if(intent.hasExtra("starts") && intent.getStringExtra("starts").length()>0){
    		startDateText.setText(intent.getStringExtra("starts"));
    		startDateText.setVisibility(View.VISIBLE);
    	}else{
    		startDateText.setVisibility(View.GONE);
    	}
    	if(intent.hasExtra("ends") && intent.getStringExtra("ends").length()>0){
    		endDateText.setText(intent.getStringExtra("ends"));
    		endDateText.setVisibility(View.VISIBLE);
    	}else{
    		endDateText.setVisibility(View.GONE);
    	}
    	if(intent.hasExtra("cat") && intent.getStringExtra("cat").length()>0){
    		categoryText.setText(intent.getStringExtra("cat"));
    		categoryText.setVisibility(View.VISIBLE);
    	}else{
    		categoryText.setVisibility(View.GONE);
    	}
    	startDateLayout.setVisibility(startDateText.getVisibility());
    	endDateLayout.setVisibility(endDateText.getVisibility());
    	categoryLayout.setVisibility(categoryText.getVisibility());
    	// The preview is loaded asynchronously through ImageLoader. If the decoded string does not
    	// start with "http", it is also decoded synchronously as a local path, and a successful
    	// decode replaces the image at once.
    	if (intent.hasExtra("preview")) {
    		ImageLoader.getInstance().displayImage(intent.getStringExtra("preview"),imageView, displayOptions);
    		Bitmap bm = null;
    		if (!Uri.decode(intent.getStringExtra("preview")).startsWith("http")) bm = BitmapFactory.decodeFile(Uri.decode(intent.getStringExtra("preview").toString()));
    		if (bm!=null) imageView.setImageBitmap(bm);
    	}
    	
    }

    public void onActivityResult (int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult (requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
        // Only RESULT_OK is handled; other results leave the UI and result unchanged. The decoder
        // rounds inSampleSize 5 down to 4, so a 4000x3000 photo decodes at about 1000x750, and
        // RGB_565 uses 2 bytes per pixel instead of 4.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 5;
        options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;	
    	// 2 is cameraRequestCode.
    	if (requestCode == 2)   //start camerabutton actions
    	{
        	File file = new File(imagePath, imageFileName);
        	// With no file at the requested location, the user is alerted and neither result nor
        	// UI changes.
        	if (!file.exists())
        	{
        	    OncamApplication.alert(getString(R.string.cant_locate_image));
        	}
        	else
        	{
        		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),options);
	        	if (bitmap!=null) try {
					// A non-zero angle rotates the bitmap; for example, 90 swaps width and height.
					// The downsampled bitmap then overwrites the original file as JPEG at quality
					// 100, so the file at uri matches what is displayed.
					int angle = CommonUtils.getImageOrientation(file.getAbsolutePath());
					if (angle!=0)
					{
						Matrix rotMat  = new Matrix();
						rotMat.postRotate(angle);
						bitmap = Bitmap.createBitmap(bitmap, 0,0,bitmap.getWidth(),bitmap.getHeight(),rotMat, true);
					}
					FileOutputStream fOut = null;
					try {
					   fOut = new FileOutputStream(file.getAbsolutePath());
					   // A failed compress clears bitmap so the cancelled branch below runs.
					   if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) bitmap = null;
					} catch (FileNotFoundException e) {
					} finally {
						if (fOut!=null) {
							try {
								fOut.flush();
								fOut.close();
							} catch (IOException ignored) {
							}
						}
					}
				} catch (OutOfMemoryError e) {
				   // Out of memory here is only printed; bitmap keeps whatever it last held, and
				   // the check below decides by that.
				   e.printStackTrace();
				}
				if (bitmap!=null) {
				    imageView.setImageBitmap(bitmap);
				    // directUri true marks a file URI pointing at the capture written locally.
				    setGroupResult(RESULT_OK, new Intent().putExtra("uri", Uri.fromFile(file)).putExtra("directUri", true));
				} else { 
					setGroupResult(RESULT_CANCELED, null);   
				}
				addButton.setVisibility(bitmap!=null?View.VISIBLE:View.GONE);
        	}
    	} else if (requestCode == 1) {    //start selectphotobutton actions
            try 
            {
                Uri uri = intent.getData();
                InputStream in = getContentResolver().openInputStream(uri);
                Bitmap btmap;
                try {
                    btmap = BitmapFactory.decodeStream(in, null, options);
                } finally {
                    // The stream is closed even when decoding throws.
                    in.close();
                }
                Log.DEBUG(TAG, "got from MediaStore bitmap "+btmap);	                
                // Images still wider or taller than 400 after sampling are cut to a quarter per
                // side with >>2, e.g. 1000x750 becomes 250x187. The original is recycled only when
                // scaling returned a bitmap.
                if (400 < btmap.getWidth() || 400 < btmap.getHeight()) {
	                Bitmap smallerBitmap = Bitmap.createScaledBitmap(btmap,btmap.getWidth()>>2, btmap.getHeight()>>2, false);
	                Log.DEBUG(TAG, "got rescaled MediaStore bitmap "+btmap);
		                if (null != smallerBitmap) {
		                	btmap.recycle();
		                	btmap = smallerBitmap;
		                }
                }
		        imageView.setImageBitmap(btmap);
			    // directUri false: the URI is the picker's content URI, not a file written here.
			    setGroupResult(RESULT_OK, new Intent().putExtra("uri", uri).putExtra("directUri", false));
        	    addButton.setVisibility(btmap!=null?View.VISIBLE:View.GONE);
            }
            catch (Exception e)
            {
                // Any failure, including a null bitmap reaching getWidth, ends in an alert with
                // the result left as it was.
                e.printStackTrace();                    
                OncamApplication.alert(getString(R.string.cant_locate_image));
            }  
    	}
    }
   }
}
