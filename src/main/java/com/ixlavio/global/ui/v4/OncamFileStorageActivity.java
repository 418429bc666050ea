/*
 * Shows how many bytes the video and audio media folders hold, and offers a button that empties
 * them. The size is added up recursively over both folders and shown again after each clear, so
 * the label always follows the current contents.
 */
package com.ixlavio.global.ui.v4;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;

import java.io.File;

/**
 * Storage settings: how much space the downloaded and recorded media (the video and audio
 * folders) take on the device, and a button that deletes them.
 */
public class OncamFileStorageActivity extends OncamFragmentBaseActivity {

	private static final String TAG = OncamFileStorageActivity.class.getSimpleName();

	private TextView usageText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Converts 16dp to pixels; at a density of 2.0 this gives 32 pixels.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);
		usageText = new TextView(this);
		root.addView(usageText);
		Button clear = new Button(this);
		clear.setText(R.string.v4x_clear_storage);
		root.addView(clear);
		setContentView(root);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing false empties each folder but keeps the folder itself.
				for (File dir : mediaDirs()) delete(dir, false);
				showUsage();
			}
		});
		showUsage();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private static File[] mediaDirs() {
		return new File[]{new File(CommonUtils.getVideoFileDirPath()), new File(CommonUtils.getAudioFileDirPath())};
	}

	private void showUsage() {
		long bytes = 0;
		for (File dir : mediaDirs()) bytes += sizeOf(dir);
		// formatFileSize turns the byte count into a readable size in the user's locale.
		usageText.setText(getString(R.string.v4x_storage_used, Formatter.formatFileSize(this, bytes)));
	}

	private static long sizeOf(File f) {
		if (f.isFile()) return f.length();
		long total = 0;
		// listFiles gives null for a folder that does not exist, which then counts as 0 bytes.
		File[] children = f.listFiles();
		if (children != null) for (File c : children) total += sizeOf(c);
		return total;
	}

	/** Deletes the folder's contents (and the folder itself when self). */
	private static void delete(File f, boolean self) {
		File[] children = f.listFiles();
		// Children are deleted before their parent, because a folder can be removed only when it
		// is empty.
		if (children != null) for (File c : children) delete(c, true);
		if (self && !f.delete()) Log.ERROR(TAG, "could not delete " + f);
	}
}
