/*
 * Shows the user's name and a QR code built from either a numeric id or a text code, with a logo
 * and an optional round avatar drawn over its centre, and lets the user share a screenshot of it.
 * Callers fill the shared QrData through setDataFromId or setDataFromText before the fragment
 * resumes. onResume then renders the bitmap on a background network thread and posts updateUi to
 * the UI thread. The view fields are bound in onViewCreated, which the lifecycle runs before
 * onActivityCreated attaches the click listener to them. QrBitmapTask is a fixed-size AsyncTask
 * version of the same rendering and also ends in updateUi.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Displays QR code and full name of the user. QR code could be shared.
 */

public class MyQrFragment extends BaseFragment {
    private static final String LOG_TAG = MyQrFragment.class.getSimpleName();
    private static final int DEFAULT_NUMBER = 1;

    private ImageView closeImage;
    private TextView backText;
    private TextView fullNameView;
    private TextView shareText;
    private ImageView qrImage;
    private ProgressBar progressBar;
    private LinearLayout qrCodeBaseView;

    private ButtonClickListener clickListener;

    /**
     * Bitmaps written by the background rendering and read by updateUi and shareQrCode on the UI
     * thread; qrBitmap stays null until rendering succeeds.
     */
    private Bitmap avatarBitmap;
    private Bitmap logoBitmap;
    private Bitmap qrBitmap;
    /**
     * Built in onCreate: a failed or empty avatar URL loads the default user drawable instead of
     * throwing, and results are cached in memory and on disc.
     */
    private DisplayImageOptions imageOptions;

    private final QrData qrData = new QrData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.TRACE(LOG_TAG, "");
        // The base class may supply the view. Only when it returns null is the QR layout inflated,
        // with no parent, and returned as the root.
        ViewGroup v = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) {
            v = (ViewGroup) inflater.inflate(R.layout.v5_fragment_my_qr, null);
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.TRACE(LOG_TAG, "");

        // These options are needed by loadImageSync in the background rendering, which runs only
        // after onCreate has built them.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.ic_user_normal)
                .showImageOnFail(R.drawable.ic_user_normal)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        clickListener = new ButtonClickListener();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.TRACE(LOG_TAG, "");

        // The views used here are looked up in onViewCreated, which runs earlier, so they are not
        // null at this point.
        closeImage.setOnClickListener(clickListener);
        backText.setOnClickListener(clickListener);
        shareText.setOnClickListener(clickListener);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        closeImage = (ImageView) view.findViewById(R.id.closeImageView);
        backText = (TextView) view.findViewById(R.id.backTextView);
        fullNameView = (TextView) view.findViewById(R.id.fullNameTextView);
        shareText = (TextView) view.findViewById(R.id.shareTextView);
        qrImage = (ImageView) view.findViewById(R.id.qrImageView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        qrCodeBaseView = (LinearLayout) view.findViewById(R.id.my_qr_code_base_view);
    }

    @Override
    public void onResume() {
        Log.TRACE(LOG_TAG, "");
        super.onResume();

        // Rendering runs on the named network thread so that decoding, QR generation and a
        // synchronous avatar download stay off the UI thread.
        AsyncNetworkThread.getInstance("_netsvc").post(new Runnable() {
            @Override
            public void run() {
                String uniqueCode = null;
                UiUtils.logLn("PG: ANDROIDIV-3762: AsyncNetworkThread.Pool.NET_SERVICE_THREAD: 0");
                // A numeric code takes priority over the text code. -1 means "no number", the
                // value setDataFromText stores.
                if (qrData.numericCode != -1) {
                    uniqueCode = qrData.numericCode + "";
                } else if (qrData.textCode != null) {
                    uniqueCode = qrData.textCode;
                }
                // With no usable code, for example an empty or all-blank text, the task ends here:
                // the progress bar is never shown and updateUi is not posted.
                if (uniqueCode == null || uniqueCode.trim().length() == 0) {
                    UiUtils.logLn("PG: ANDROIDIV-3762: Invalid data for QR generation");
                    return;
                }

                // Starting progress bar
                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI_THREAD).post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });

                try {
                    logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_oncam_qr_code);
                    int widthPixels = (int) getResources().getDimension(R.dimen.dimen_120dp);
                    int heightPixels = (int) getResources().getDimension(R.dimen.dimen_120dp); // QR code should be square, so width and height are from the same dimen
                    qrBitmap = UiUtils.generateQRBitmapFromString(widthPixels, heightPixels, uniqueCode + "", new int[]{Color.BLACK, Color.WHITE});
                    UiUtils.logLn("PG: ANDROIDIV-3762: AsyncNetworkThread.Pool.NET_SERVICE_THREAD: 1");

                    // The generated QR is copied onto a fresh mutable bitmap of the same size, so
                    // the logo and avatar can be drawn over it with a Canvas.
                    Bitmap tmpBmp = Bitmap.createBitmap(widthPixels, heightPixels, qrBitmap.getConfig());
                    Canvas cnv = new Canvas(tmpBmp);
                    cnv.drawBitmap(qrBitmap, 0, 0, null); //param src, absX, absY, paint
                    qrBitmap.recycle();

                    // The logo is 40% of the QR width and is centred horizontally. Its height
                    // keeps the logo's own aspect ratio. Example: 240 px QR and a 200x100 logo
                    // give logoWidth 96, offsetX 72, logoHeight 48, offsetY 96.
                    float logoWidth = 0.4f * qrBitmap.getWidth(); //QR code is square so we take its width here
                    final float logoOffsetX = (widthPixels - logoWidth) / 2f;
                    float logoHeight = logoBitmap.getHeight() * logoWidth / logoBitmap.getWidth();
                    float logoOffsetY = (heightPixels - logoHeight) / 2;
                    // The logo is moved down by 20% of its height. In the example above, dy = 96 +
                    // 9.6 = 105.6, which leaves room above it for the avatar.
                    float dy = logoOffsetY + (logoHeight * 0.20f); //Changing the center of the Logo to just below the avatar
                    UiUtils.logLn("PG: ANDROIDIV-3762: AsyncNetworkThread.Pool.NET_SERVICE_THREAD: 2");
                    cnv.drawBitmap(Bitmap.createScaledBitmap(logoBitmap, (int) logoWidth, (int) logoHeight, false),
                            logoOffsetX, dy, null);
                    // From here on qrBitmap points to the composed bitmap, which is the one
                    // updateUi and shareQrCode use.
                    qrBitmap = tmpBmp;
                    UiUtils.logLn("PG: ANDROIDIV-3762: AsyncNetworkThread.Pool.NET_SERVICE_THREAD: 3");

                    if (qrData.imageUrl != null) {
                        // This is a blocking load on the background thread. The display options
                        // supply a fallback drawable when the download fails.
                        avatarBitmap = ImageLoader.getInstance().loadImageSync(qrData.imageUrl, imageOptions);
                    }
                    UiUtils.logLn("PG: ANDROIDIV-3762: AsyncNetworkThread.Pool.NET_SERVICE_THREAD: 4");

                    if (avatarBitmap != null) {
                        // The avatar is made round and scaled to 90% of the logo height. It sits
                        // 35% of the logo width in from the logo's left edge and 55% of the logo
                        // height above dy. Example: size 43 px, drawn at (105.6, 79.2).
                        cnv.drawBitmap(Bitmap.createScaledBitmap(toRoundedBitmap(avatarBitmap), (int) (logoHeight * 0.9f), (int) (logoHeight * 0.9f), false),
                                logoOffsetX + logoWidth * 0.35f, dy - logoHeight * 0.55f, null);
                    }
                    UiUtils.logLn("PG: ANDROIDIV-3762: AsyncNetworkThread.Pool.NET_SERVICE_THREAD: 5");

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.UI_THREAD).post(new Runnable() {
                        @Override
                        public void run() {
                            UiUtils.logLn("PG: ANDROIDIV-3762: AsyncNetworkThread.Pool.UI_THREAD");
                            // This runs later on the UI thread, and updateUi checks isAdded
                            // because the fragment may have been detached by then.
                            updateUi();
                        }
                    });
                }
            }
        });
    }

    /**
     * Puts the bitmap in a circle on a white ring. The ring width is a tenth of the larger side.
     * Example: a 100x80 input gives size 100, stroke 10, and a 120x120 output. A null input
     * returns null.
     */
    private Bitmap toRoundedBitmap(Bitmap bitmap) {
        Bitmap ret;

        if (bitmap == null) {
            ret = null;
        } else {
            float size = Math.max(bitmap.getWidth(), bitmap.getHeight());

            //width of the border (white circle on which the bitmap is displayed)
            float strokeWidth = size / 10f;

            //resize the circle so that the bitmap fits into it.
            float roundWidth = size + 2 * strokeWidth;
            float roundHeight = roundWidth;

            //Create the single background color paint
            Paint backPaint = new Paint();
            backPaint.setStyle(Paint.Style.FILL);
            backPaint.setAntiAlias(true);
            backPaint.setColor(Color.WHITE);
            backPaint.setStrokeWidth(strokeWidth);
            RectF rectOuter = new RectF(0, 0, roundWidth, roundHeight);

            // CLAMP makes any part of the inner circle past the source's edge repeat the edge
            // pixels, for example the bottom 20 rows of a 100x80 source.
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);

            //Create the forward rect of the bitmap
            RectF rectInner = new RectF(0, 0, size, size);

            //Create the final ret bitmap and scale it to fit in the outer (white background) circle
            ret = Bitmap.createBitmap((int) roundWidth, (int) roundHeight, bitmap.getConfig());

            Canvas canvas = new Canvas(ret);
            // Corner radii as large as the rect itself turn the rounded rectangle into a full
            // circle, first white, then, after shifting by the stroke width, filled with the
            // image.
            canvas.drawRoundRect(rectOuter, roundWidth, roundHeight, backPaint);
            canvas.translate(strokeWidth, strokeWidth);
            canvas.drawRoundRect(rectInner, size, size, paint);
        }

        return ret;
    }

    @Override
    public void onPause() {
        Log.TRACE(LOG_TAG, "");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.TRACE(LOG_TAG, "");
        super.onDestroy();
    }

    /**
     * Set data from contact id
     *
     * @param id
     * @param imageUrl
     * @param fullName
     */
    public void setDataFromId(int id, String imageUrl, String fullName) {
        qrData.numericCode = id;
        qrData.imageUrl = imageUrl;
        qrData.fullName = fullName;
        //Nulling text field since data from Id is to be used
        qrData.textCode = null;
    }

    /**
     * Set data from unique text
     *
     * @param uniqueText
     * @param imageUrl
     * @param fullName
     */
    public void setDataFromText(String uniqueText, String imageUrl, String fullName) {
        qrData.textCode = uniqueText;
        qrData.imageUrl = imageUrl;
        qrData.fullName = fullName;
        //To avoid conflict by accidental passing of default values
        qrData.numericCode = -1;
    }

    private void updateUi() {
        // Background work can finish after the fragment has left its activity. The check keeps
        // views and resources of a detached fragment from being touched.
        if (isAdded()) {
            progressBar.setVisibility(View.GONE);
            if (qrData.fullName != null) {
                UiUtils.setFullName(fullNameView, qrData.fullName);
            }
            if (qrBitmap != null) {
                qrImage.setImageBitmap(qrBitmap);
            }
        }
    }

    /**
     * Shares a JPEG screenshot of the QR area through a chooser limited to a fixed list of
     * messaging and social apps. Before the QR is rendered it only shows a toast.
     */
    void shareQrCode() {
        if (qrBitmap != null) {
            //hiding send button before taking screenshot
            shareText.setVisibility(View.INVISIBLE);

            //creating a bitmap from view layout
            qrCodeBaseView.setDrawingCacheEnabled(true);
            // The drawing cache is copied before caching is turned off, because turning it off can
            // release the cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(qrCodeBaseView.getDrawingCache());
            qrCodeBaseView.setDrawingCacheEnabled(false);

            shareText.setVisibility(View.VISIBLE);

            //saving screenshot to a byte array
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            //writing byte array to a file
            File f = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "temporary_file.jpg");
            FileOutputStream fos = null;
            try {
                // The screenshot is written at full JPEG quality to a fixed file in external
                // storage. Any IO failure closes the stream if it was opened and returns without
                // sharing.
                f.createNewFile();
                fos = new FileOutputStream(f);
                fos.write(bytes.toByteArray());
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
                return;
            }
            String messageTitle = getString(R.string.share_qr_code);
            String emailSubject = getString(R.string.scan_qr_code_to_follow_me);
            List<Intent> targetedShareIntents = new ArrayList<Intent>();

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            PackageManager pm = OncamApplication.getInstance().getPackageManager();
            List<ResolveInfo> resInfos = pm.queryIntentActivities(shareIntent, 0);
            // If no activity handles image/jpeg sends at all, nothing further happens and no toast
            // is shown.
            if (!resInfos.isEmpty()) {
                for (ResolveInfo rInfo : resInfos) {
                    String packageName = rInfo.activityInfo.packageName;
                    // A package is kept when its name contains any of these substrings. Each match
                    // becomes its own explicit send intent aimed at that activity.
                    if (packageName.contains("com.twitter.android") ||
                            packageName.contains("com.facebook.katana") ||
                            packageName.contains("com.whatsapp") ||
                            packageName.contains("com.google.android.apps.plus") ||
                            packageName.contains("com.google.android.talk") ||
                            packageName.contains("com.slack") ||
                            packageName.contains("com.google.android.gm") ||
                            packageName.contains("com.facebook.orca") ||
                            packageName.contains("com.yahoo.mobile") ||
                            packageName.contains("com.skype.raider") ||
                            packageName.contains("com.android.mms") ||
                            packageName.contains("com.linkedin.android") ||
                            packageName.contains("com.google.android.apps.messaging")) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(packageName, rInfo.activityInfo.name));
                        // The label stored under "AppName" is only used to sort the targets
                        // alphabetically below.
                        intent.putExtra("AppName", rInfo.loadLabel(pm).toString());
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                        intent.setType("image/jpeg");
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share));
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/temporary_file.jpg"));
                        intent.setPackage(packageName);

                        targetedShareIntents.add(intent);
                    }
                }

                if (!targetedShareIntents.isEmpty()) {
                    // Sorting by label puts the alphabetically first app in the chooser's main
                    // slot. The rest are passed as extra initial intents.
                    Collections.sort(targetedShareIntents, new Comparator<Intent>() {
                        @Override
                        public int compare(Intent i1, Intent i2) {
                            return i1.getStringExtra("AppName").compareTo(i2.getStringExtra("AppName"));
                        }
                    });
                    // remove(0) takes the first intent out so that it is not listed twice, once as
                    // the main intent and again among the extras.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), messageTitle);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                    startActivity(chooserIntent);
                } else {
                    Toast.makeText(OncamApplication.getContext(), getString(R.string.no_app_to_send_invitation), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.qr_code_is_not_ready_yet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the three tappable views. Close acts like the back key, back opens a new profile
     * fragment, and share calls shareQrCode.
     */
    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            MyProfileFragment fragment = null;
            switch (v.getId()) {
                case R.id.closeImageView:
                    getActivity().onBackPressed();
                    break;
                case R.id.backTextView:
                    fragment = new MyProfileFragment();
                    break;
                case R.id.shareTextView:
                    shareQrCode();
                    break;
            }
            // Only the back button sets a fragment, so only that tap swaps the main frame, with a
            // fade animation.
            if (fragment != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.translate_fade_out);
                fragmentTransaction.replace(R.id.gotoliveFrameLayout, fragment);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Same rendering as onResume but at a fixed 200 px size, run as an AsyncTask. It reads
     * logoBitmap, qrData and imageOptions from the fragment, so logoBitmap must already be
     * decoded.
     */
    class QrBitmapTask extends AsyncTask<Void, Void, Void> {
        int number;
        String text;

        public QrBitmapTask(String text) {
            super();
            this.text = text;
        }

        public QrBitmapTask(int number) {
            super();
            this.number = number;
        }

        @Override
        protected void onPreExecute() {
            UiUtils.logLn("PG: ANDROIDIV-3762: onPreExecute");
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            UiUtils.logLn("PG: ANDROIDIV-3762: doInBackground: 0");
            try {
                // A non-empty text takes priority. The int constructor leaves text null, so its
                // number is encoded instead.
                if (text != null && !text.isEmpty()) {
                    qrBitmap = UiUtils.generateQRBitmapFromString(200, 200, text + "", new int[]{Color.BLACK, Color.WHITE});
                } else {
                    qrBitmap = UiUtils.generateQRBitmapFromString(200, 200, number + "", new int[]{Color.BLACK, Color.WHITE});
                }
                UiUtils.logLn("PG: ANDROIDIV-3762: doInBackground: 1");

                Bitmap tmpBmp = Bitmap.createBitmap(200, 200, qrBitmap.getConfig());
                Canvas cnv = new Canvas(tmpBmp);
                cnv.drawBitmap(qrBitmap, 0, 0, null); //param src, absX, absY, paint
                qrBitmap.recycle();

                // Same logo layout as in onResume. Example: logoWidth 80, offsetX 60 for the 200
                // px square.
                float logoWidth = 0.4f * qrBitmap.getWidth();
                final float logoOffsetX = (200 - logoWidth) / 2f;
                float logoHeight = logoBitmap.getHeight() * logoWidth / logoBitmap.getWidth();
                float logoOffsetY = (200 - logoHeight) / 2;
                float dy = logoOffsetY + (logoHeight * 0.20f);
                UiUtils.logLn("PG: ANDROIDIV-3762: doInBackground: 2");
                cnv.drawBitmap(Bitmap.createScaledBitmap(logoBitmap, (int) logoWidth, (int) logoHeight, false),
                        logoOffsetX, dy, null);
                qrBitmap = tmpBmp;
                UiUtils.logLn("PG: ANDROIDIV-3762: doInBackground: 3");

                if (qrData.imageUrl != null) {
                    avatarBitmap = ImageLoader.getInstance().loadImageSync(qrData.imageUrl, imageOptions);
                }
                UiUtils.logLn("PG: ANDROIDIV-3762: doInBackground: 4");

                if (avatarBitmap != null) {
                    cnv.drawBitmap(Bitmap.createScaledBitmap(toRoundedBitmap(avatarBitmap), (int) (logoHeight * 0.9f), (int) (logoHeight * 0.9f), false),
                            logoOffsetX + logoWidth * 0.35f, dy - logoHeight * 0.55f, null);
                }
                UiUtils.logLn("PG: ANDROIDIV-3762: doInBackground: 5");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            UiUtils.logLn("PG: ANDROIDIV-3762: onPostExecute");
            // onPostExecute runs on the UI thread, so updateUi can hide the spinner and show the
            // result directly.
            updateUi();
        }
    }

    /**
     * Shared input for both renderers. numericCode -1 means no number, and the setData methods
     * keep only one of numericCode and textCode in use.
     */
    private class QrData {
        private int numericCode = -1;
        private String textCode;
        private String imageUrl;
        private String fullName;
    }
}
