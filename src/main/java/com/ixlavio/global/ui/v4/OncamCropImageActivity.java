/*
 * Crops the picture stored in temp.jpg to its centre square, shows it with Use and Cancel buttons,
 * and writes it back over the same file when the user accepts. The result starts as
 * RESULT_CANCELED and changes to RESULT_OK only after the JPEG is written successfully, so any
 * other exit reports a cancel.
 */
package com.ixlavio.global.ui.v4;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlavio.global.R;
import com.ixlavio.global.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crops the picture in temp.jpg at the external storage root to its centre square, shown for
 * approval. "Use" writes the square back to temp.jpg and returns RESULT_OK; cancel or back
 * returns RESULT_CANCELED and leaves the file as it was.
 */
public class OncamCropImageActivity extends OncamFragmentBaseActivity {

	private static final String TAG = OncamCropImageActivity.class.getSimpleName();

	private File imageFile;
	private Bitmap square;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so that back, Cancel or a missing picture all report a cancel.
		setResult(RESULT_CANCELED);
		imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.jpg");
		Bitmap source = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		if (source == null) {
			Log.ERROR(TAG, "no picture to crop at " + imageFile);
			finish();
			return;
		}
		// The side of the square is the shorter edge, and the offsets centre it. A 640x480 picture
		// gives size 480 and offsets (80, 0).
		int size = Math.min(source.getWidth(), source.getHeight());
		square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ImageView preview = new ImageView(this);
		preview.setAdjustViewBounds(true);
		preview.setImageBitmap(square);
		// A height of 0 with weight 1 lets the preview take all the space the button row leaves.
		root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		LinearLayout buttons = new LinearLayout(this);
		Button use = new Button(this);
		use.setText(R.string.v4x_crop_use);
		Button cancel = new Button(this);
		cancel.setText(R.string.cancel);
		buttons.addView(use);
		buttons.addView(cancel);
		root.addView(buttons);
		setContentView(root);

		use.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSquare();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void saveSquare() {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imageFile);
			// RESULT_OK is set only when compress reports success; the file is overwritten in
			// place at quality 90.
			if (square.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
				setResult(RESULT_OK);
			} else {
				Log.ERROR(TAG, "writing the cropped picture failed");
			}
		} catch (Exception e) {
			Log.ERROR(TAG, "writing the cropped picture failed", e);
		} finally {
			try {
				// Close errors are ignored; the result has already been decided by then.
				if (out != null) out.close();
			} catch (Exception ignored) {
			}
		}
		// Finishes in every case, keeping whatever result was set.
		finish();
	}
}
