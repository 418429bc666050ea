/*
 * Lets the signed-in user edit their profile and replace their avatar. Text fields are filled from
 * the session's user info, and the avatar is loaded from the session's picture URL. A new avatar
 * comes from the gallery or the camera, is cropped square, is rotated to its stored orientation
 * and is uploaded through UiUtils. Saving checks for changes, validates the fields, shows the
 * loader and starts an async update. The loader and the disabled camera icon are shared state:
 * each failure path, and the broadcasts handled while the fragment is resumed, turn them back.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.util.CommonUtils;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;

public class EditProfileFragment extends BaseFragment {
	/**
	 * Request codes that onActivityResult uses to route results. They must differ from
	 * Crop.REQUEST_CROP, because the first matching branch wins.
	 */
	public static final int PICK_IMAGE_REQUEST = 701;
	public static final int CAPTURE_IMAGE_REQUEST = 702;

	private static final String TAG = MyProfileFragment.class.getSimpleName();
	/**
	 * Resolved once, when the class loads. The capture intent writes here and onActivityResult
	 * reads the same path back.
	 */
	private static final String STORAGE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * The name is fixed, so each capture overwrites the previous temporary image.
	 */
	private static final String TEMP_IMAGE_NAME = "profiletemp.jpg";

	private ProgressBar progressBar;
	private ImageView avatarView;
	private ImageView cameraView;
	private View imageOptionsContainer;
	private View takeImageButton;
	private View chooseImageButton;
	private View outerContainer;
	private EditText userNameInput;
	private EditText firstNameInput;
	private EditText lastNameInput;
	private EditText locationInput;
	private EditText shortBioInput;
	private TextView saveButton;
	private View backButton;
	private FrameLayout loaderContainer;

	private ProfileClickListener clickListener;

	private DisplayImageOptions displayOptions;

	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts are only handled while the
	 * fragment is resumed.
	 */
	private ProfileUpdateReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "");

		// Initialization of click listener
		clickListener = new ProfileClickListener();

		// Initialization of receiver
		receiver = new ProfileUpdateReceiver();

		// The avatar drawable is shown when the URL is empty or the load fails. considerExifParams
		// lets the loader honour the image's EXIF orientation.
		displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.avatar).showImageOnFail(R.drawable.avatar).cacheInMemory(true).cacheOnDisc(true)
				.considerExifParams(true).displayer(new SimpleBitmapDisplayer()).build();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.TRACE(TAG, "");
		// The view from the base class is reused if it provides one. Otherwise the layout is
		// inflated with no parent, so the layout's root layout params are not applied.
		ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		if (view == null) {
			view = (ViewGroup) inflater.inflate(R.layout.v5_fragment_edit_my_profile, null);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// These lookups must run before onActivityCreated, which reads these fields. The lifecycle
		// calls onViewCreated first.
		imageOptionsContainer = view.findViewById(R.id.edit_image_options_container);
		userNameInput = (EditText) view.findViewById(R.id.v4_oncam_profile_editor_username);
		firstNameInput = (EditText) view.findViewById(R.id.v4_oncam_profile_editor_firstname);
		lastNameInput = (EditText) view.findViewById(R.id.v4_oncam_profile_editor_surname);
		locationInput = (EditText) view.findViewById(R.id.v4_oncam_profile_editor_address);
		shortBioInput = (EditText) view.findViewById(R.id.v4_oncam_profile_editor_education);
		avatarView = (ImageView) view.findViewById(R.id.v4_oncam_profile_avatar);
		cameraView = (ImageView) view.findViewById(R.id.v4_oncam_profile_camera);
		chooseImageButton = view.findViewById(R.id.tv_choose_image);
		takeImageButton = view.findViewById(R.id.tv_take_image);
		outerContainer = view.findViewById(R.id.profile_outer_container);
		saveButton = (TextView) view.findViewById(R.id.tvSaveProfile);
		backButton = view.findViewById(R.id.backTextView);

		loaderContainer = (FrameLayout) view.findViewById(R.id.loader_container);
		progressBar = (ProgressBar) view.findViewById(R.id.profiledetails_progressBar);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The location field is hidden, but it is still filled, compared in hasChanges and sent on
		// save.
		locationInput.setVisibility(View.GONE);

		// Set profile image
		String profilePictureUrl;
		profilePictureUrl = OncamApplication.getInstance().getSession().getUserInfo().getProfilePictureUrl();
		ImageLoader.getInstance().displayImage(profilePictureUrl, avatarView, displayOptions);

		// Set profile info
		populateFields();

		// Adding listeners
		cameraView.setOnClickListener(clickListener);
		chooseImageButton.setOnClickListener(clickListener);
		takeImageButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		outerContainer.setOnTouchListener(clickListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Register intent receiver
		getActivity().registerReceiver(receiver, new IntentFilter("profile_picture_updated"));
		getActivity().registerReceiver(receiver, new IntentFilter("profile_updated"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregister intent receiver
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Null session values become empty strings, so the fields match what hasChanges treats as
	 * unchanged.
	 */
	private void populateFields() {
		final String userName = OncamApplication.getInstance().getSession().getUserInfo().getUserName();
		final String firstName = OncamApplication.getInstance().getSession().getUserInfo().getFirstName();
		final String lastName = OncamApplication.getInstance().getSession().getUserInfo().getLastName();
		final String location = OncamApplication.getInstance().getSession().getUserInfo().getLocation();
		final String shortBio = OncamApplication.getInstance().getSession().getUserInfo().getShortBio();

		userNameInput.setText(userName == null ? "" : userName);
		firstNameInput.setText(firstName == null ? "" : firstName);
		lastNameInput.setText(lastName == null ? "" : lastName);
		locationInput.setText(location == null ? "" : location);
		shortBioInput.setText(shortBio == null ? "" : shortBio);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK, including a cancelled crop, re-enables the camera icon and
		// hides the loader, whatever the request code.
		if (resultCode != Activity.RESULT_OK) {
			cameraView.setEnabled(true);
			hideLoader();
		} else {
			// The loader stays up and the camera icon stays disabled across the whole pick, crop
			// and upload chain. Only a failure branch or the picture broadcast undoes this.
			showLoader();
			cameraView.setEnabled(false);

			if (requestCode == CAPTURE_IMAGE_REQUEST) {
				// Same path that onClick passed as EXTRA_OUTPUT, so the camera app's file is read
				// back from here.
				final File file = new File(STORAGE_DIR, TEMP_IMAGE_NAME);
				if (!file.exists()) {
					OncamApplication.alert(getString(R.string.cant_locate_image));
					cameraView.setEnabled(true);
					hideLoader();
				} else {
					final Uri uri = Uri.fromFile(file);
					startCrop(uri);
				}
			} else if (requestCode == PICK_IMAGE_REQUEST) {
				// If data is null, getData throws. That throw, and any failure inside startCrop,
				// is caught below and reported as an image that can't be found.
				try {
					final Uri uri = data.getData();
					startCrop(uri);
				} catch (Exception e) {
					e.printStackTrace();
					OncamApplication.alert(getString(R.string.cant_locate_image));
					cameraView.setEnabled(true);
					hideLoader();
				}
			} else if (requestCode == Crop.REQUEST_CROP) {
				handleCropResult(resultCode, data);
			}
		}
	}

	public void startCrop(Uri source) {
        // The crop writes to a fixed file in the app cache directory, which each new crop
        // overwrites.
        Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
        // Started with this fragment as the target, so the result returns to onActivityResult with
        // Crop.REQUEST_CROP and goes to handleCropResult.
        Crop.of(source, destination).asSquare().start(getActivity().getApplicationContext(), this);
	}
	public void handleCropResult(int resultCode, Intent result) {
		if (resultCode == Activity.RESULT_OK) {
			try {
				final Uri uri = Crop.getOutput(result);
				// For a file URI, the encoded path is the file system path, and the cropped image
				// is decoded at full size.
				Bitmap map = BitmapFactory.decodeFile(uri.getEncodedPath());

				// The orientation is read from the cropped file. For example, a value of 90 builds
				// a 90-degree rotation, and createBitmap redraws the pixels turned by that much. A
				// 0 leaves the bitmap as decoded.
				int orientation = CommonUtils.getImageOrientation(new File(uri.getEncodedPath()).getAbsolutePath());
				// Rotate image bitmap
				if (orientation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(orientation);
					map = Bitmap.createBitmap(map, 0, 0, map.getWidth(), map.getHeight(), matrix, true);
				}
				// The loader is not hidden here. It stays until the profile_picture_updated
				// broadcast arrives.
				UiUtils.uploadProfileAvatar(map);
			} catch (Exception e) {
				e.printStackTrace();
				OncamApplication.alert(getString(R.string.cant_locate_image));
				cameraView.setEnabled(true);
				hideLoader();
			}
		} else {
			cameraView.setEnabled(true);
			hideLoader();
		}
	}

	/**
	 * Trims all five fields and writes the results back, so the user sees the trimmed text and the
	 * getters return it afterwards. Checks run in a fixed order. The first failure shows its
	 * dialog, focuses the field and returns false. Location and short bio are not checked.
	 */
	public boolean validateInputs() {

		String userName , firstName , lastName , location , shortBio;
        userName = userNameInput.getText().toString().trim();
        firstName = firstNameInput.getText().toString().trim();
        lastName = lastNameInput.getText().toString().trim();
        location = locationInput.getText().toString().trim();
        shortBio = shortBioInput.getText().toString().trim();

        userNameInput.setText(userName);
        firstNameInput.setText(firstName);
        lastNameInput.setText(lastName);
        locationInput.setText(location);
        shortBioInput.setText(shortBio);

		// For example, "  alice  " trims to "alice" (length 5) and passes. An empty or
		// 16-character name fails.
		if (userName.length() == 0 || userName.length() > 15) {
			UiUtils.showInfoDialog(getString(R.string.user_name_length_alert), null, getActivity(), null);
			userNameInput.requestFocus();
			return false;
		} else if (userName.indexOf(" ") != -1) {
			UiUtils.showInfoDialog(getString(R.string.user_name_space_alert), null, getActivity(), null);
			userNameInput.requestFocus();
			return false;
		} else if (!CommonUtils.isValidName(userName)) {
			UiUtils.showInfoDialog(getString(R.string.user_name_validation_alert), null, getActivity(), null);
			userNameInput.requestFocus();
			return false;
		} else if (firstName.length() == 0) {
			UiUtils.showInfoDialog(getString(R.string.fname_length_zero_alert), null, getActivity(), null);
			firstNameInput.requestFocus();
			return false;
		} else if (firstName.indexOf(" ") != -1) {
			UiUtils.showInfoDialog(getString(R.string.fname_space_alert), null, getActivity(), null);
			firstNameInput.requestFocus();
			return false;
		} else if (!CommonUtils.isValidFirstLastName(firstName)) {
			UiUtils.showInfoDialog(getString(R.string.fname_length_validation_alert), null, getActivity(), null);
			firstNameInput.requestFocus();
			return false;
		} else if (!CommonUtils.isValidNameLength(firstName)) {
			UiUtils.showInfoDialog(getString(R.string.first_name_length_alert), null, getActivity(), null);
			firstNameInput.requestFocus();
			return false;
		} else if (lastName.length() == 0) {
			UiUtils.showInfoDialog(getString(R.string.lname_length_zero_alert), null, getActivity(), null);
			lastNameInput.requestFocus();
			return false;
		} else if (lastName.indexOf(" ") != -1) {
			UiUtils.showInfoDialog(getString(R.string.lname_space_alert), null, getActivity(), null);
			lastNameInput.requestFocus();
			return false;
		} else if (!CommonUtils.isValidFirstLastName(lastName)) {
			UiUtils.showInfoDialog(getString(R.string.lname_length_validation_alert), null, getActivity(), null);
			lastNameInput.requestFocus();
			return false;
		} else if (!CommonUtils.isValidNameLength(lastName)) {
			UiUtils.showInfoDialog(getString(R.string.last_name_length_alert), null, getActivity(), null);
			lastNameInput.requestFocus();
			return false;
		} else
			return true;
	}

	/**
	 * These getters return the raw text, which is untrimmed unless validateInputs has already run.
	 */
	public String getUserName() {
		return userNameInput.getText().toString();
	}

	public String getFirstName() {
		return firstNameInput.getText().toString();
	}

	public String getLastName() {
		return lastNameInput.getText().toString();
	}

	public String getLocation() {
		return locationInput.getText().toString();
	}

	public String getShortBio() {
		return shortBioInput.getText().toString();
	}

	/**
	 * Returns true as soon as any of the five fields differs from its session value, with null
	 * treated as "". The comparison happens before trimming, so " bob" against a stored "bob"
	 * counts as a change. A stored null against an empty field counts as no change.
	 */
	public boolean hasChanges() {
		final String userName = OncamApplication.getInstance().getSession().getUserInfo().getUserName();
		final String firstName = OncamApplication.getInstance().getSession().getUserInfo().getFirstName();
		final String lastName = OncamApplication.getInstance().getSession().getUserInfo().getLastName();
		final String location = OncamApplication.getInstance().getSession().getUserInfo().getLocation();
		final String shortBio = OncamApplication.getInstance().getSession().getUserInfo().getShortBio();

		if ((!getUserName().equals(userName == null ? "" : userName)) || (!getFirstName().equals(firstName == null ? "" : firstName)) || (!getLastName().equals(lastName == null ? "" : lastName))
				|| (!getLocation().equals(location == null ? "" : location)) || (!getShortBio().equals(shortBio == null ? "" : shortBio))) {

			return true;
		}
		return false;
	}

	public void hideLoader() {
		loaderContainer.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	public void showLoader() {
		loaderContainer.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * One instance handles clicks on the camera icon, the two image buttons, save and back, and
	 * touches on the outer container.
	 */
	private class ProfileClickListener implements View.OnClickListener, View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// A touch while the options are visible hides them and returns true, which consumes
			// the touch. Otherwise it returns false and the touch proceeds normally.
			boolean hideOptions = imageOptionsContainer != null && (imageOptionsContainer.getVisibility() == View.VISIBLE);

			if (hideOptions) {
				imageOptionsContainer.setVisibility(View.INVISIBLE);
			}
			return hideOptions;
		}

		@Override
		public void onClick(View view) {
			final int id = view.getId();
			Fragment nextFragment = null;

			if (id == R.id.tv_choose_image) {
				// The gallery pick is wrapped in a chooser, and its result returns under
				// PICK_IMAGE_REQUEST.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), PICK_IMAGE_REQUEST);
				imageOptionsContainer.setVisibility(View.INVISIBLE);
			}

			else if (id == R.id.tv_take_image) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera app writes its full image to the shared temporary path that
				// onActivityResult checks.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(STORAGE_DIR, TEMP_IMAGE_NAME)));
				startActivityForResult(intent, CAPTURE_IMAGE_REQUEST);
				imageOptionsContainer.setVisibility(View.INVISIBLE);
			}

			else if (id == R.id.v4_oncam_profile_camera) {
				// The camera icon toggles the image options between visible and invisible.
				boolean showOptions = imageOptionsContainer.getVisibility() != View.VISIBLE;
				if (showOptions) {
					imageOptionsContainer.setVisibility(View.VISIBLE);
				} else {
					imageOptionsContainer.setVisibility(View.INVISIBLE);
				}
			}

			else if (id == R.id.tvSaveProfile) {

				// With nothing changed, the fragment navigates straight back without validating or
				// sending anything.
				if (!hasChanges()) {
					Log.DEBUG(TAG, "User didn't change any field");
					openMyProfileFragment();
				} else {
					// The fragment stays on screen after starting the update. The profile_updated
					// broadcast later hides the loader and refills the fields from the session.
					if (validateInputs()) {
						Log.DEBUG(TAG, "All fields are filled");
						String userName = getUserName();
						String firstName = getFirstName();
						String lastName = getLastName();
						String location = getLocation();
						String shortBio = getShortBio();

						// A null getter result falls back to the session's current value for that
						// field.
						userName = userName == null ? OncamApplication.getInstance().getSession().getUserInfo().getUserName() : userName;
						firstName = firstName == null ? OncamApplication.getInstance().getSession().getUserInfo().getFirstName() : firstName;
						lastName = lastName == null ? OncamApplication.getInstance().getSession().getUserInfo().getLastName() : lastName;
						location = location == null ? OncamApplication.getInstance().getSession().getUserInfo().getLocation() : location;
						shortBio = shortBio == null ? OncamApplication.getInstance().getSession().getUserInfo().getShortBio() : shortBio;
						showLoader();
						UiUtils.updateProfileAsync(userName, firstName, lastName, location, shortBio);
					}
				}
			}

			else if (id == R.id.backTextView) {
				// Back leaves without checking hasChanges, so unsaved edits are dropped.
				nextFragment = new MyProfileFragment();
			}

			// Only the back button sets a fragment here. Save navigates through
			// openMyProfileFragment.
			if (nextFragment != null) {
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.fade_in, R.anim.translate_fade_out);
				transaction.replace(R.id.gotoliveFrameLayout, nextFragment);
				transaction.commit();
			}
		}
	}

	/**
	 * Builds the same replace transaction as the back button, into the same container and with the
	 * same animations.
	 */
	private void openMyProfileFragment() {
		Fragment nextFragment = new MyProfileFragment();
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.fade_in, R.anim.translate_fade_out);
		transaction.replace(R.id.gotoliveFrameLayout, nextFragment);
		transaction.commit();
	}

	private class ProfileUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared case-insensitively. A picture update hides the loader,
			// re-enables the camera icon and reloads the avatar from the session's current URL.
			if (intent.getAction().equalsIgnoreCase("profile_picture_updated")) {
				hideLoader();
				cameraView.setEnabled(true);
				// Setting profile image
				String profilePictureUrl;
				profilePictureUrl = OncamApplication.getInstance().getSession().getUserInfo().getProfilePictureUrl();
				ImageLoader.getInstance().displayImage(profilePictureUrl, avatarView, displayOptions);
			} else if (intent.getAction().equalsIgnoreCase("profile_updated")) {
				hideLoader();
				populateFields();
			}
		}
	}
}
