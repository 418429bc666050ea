/*
 * A scanner view built on the barcode-scanner library's BarcodeScannerView that decodes camera
 * preview frames with a ZXing MultiFormatReader. The reader is limited to the formats chosen with
 * setFormats, or to SUPPORTED_FORMATS if none are set. For each frame, onPreviewFrame rotates the
 * image in portrait and tries to decode it. With no result it requests exactly one more frame;
 * with a result it posts to the main thread, clears the handler, stops the preview and delivers
 * the result once. startScanning sets a new handler and resumes the preview to scan again.
 */
package com.ixlavio.global.ui.v5.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.DisplayUtils;

/**
 * Barcode scanner view that decodes camera preview frames with ZXing and
 * delivers the first result to a {@link ResultHandler}.
 */
public class CustomZXingScannerView extends BarcodeScannerView {
    private static final String LOG_TAG = "ZXingScannerView";

    /**
     * Called on the main thread with the decoded result. The view drops its reference before the
     * call, so a handler gets a single result until it is set again.
     */
    public interface ResultHandler {
        public void handleResult(Result rawResult);
    }

    private MultiFormatReader reader;
    public static final List<BarcodeFormat> SUPPORTED_FORMATS;
    /**
     * Null means every format in SUPPORTED_FORMATS.
     */
    private List<BarcodeFormat> formats;
    private ResultHandler resultHandler;
    private Context context;

    static {
        SUPPORTED_FORMATS = new ArrayList<BarcodeFormat>();
        SUPPORTED_FORMATS.add(BarcodeFormat.UPC_A);
        SUPPORTED_FORMATS.add(BarcodeFormat.UPC_E);
        SUPPORTED_FORMATS.add(BarcodeFormat.EAN_13);
        SUPPORTED_FORMATS.add(BarcodeFormat.EAN_8);
        SUPPORTED_FORMATS.add(BarcodeFormat.RSS_14);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_39);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_93);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_128);
        SUPPORTED_FORMATS.add(BarcodeFormat.ITF);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODABAR);
        SUPPORTED_FORMATS.add(BarcodeFormat.QR_CODE);
        SUPPORTED_FORMATS.add(BarcodeFormat.DATA_MATRIX);
        SUPPORTED_FORMATS.add(BarcodeFormat.PDF_417);
    }

    public CustomZXingScannerView(Context context) {
        super(context);
        this.context = context;
        setupReader();
    }

    public CustomZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        setupReader();
    }

    /**
     * The reader is rebuilt because the list of formats is read only when the reader is set up.
     */
    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
        setupReader();
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public Collection<BarcodeFormat> getFormats() {
        if(formats == null) {
            return SUPPORTED_FORMATS;
        }
        return formats;
    }

    private void setupReader() {
        // The POSSIBLE_FORMATS hint limits the reader to the decoders for these formats.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
        reader = new MultiFormatReader();
        reader.setHints(hints);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // With no handler the frame is dropped, and this method asks for no further frames.
        if(resultHandler == null) {
            return;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            int width = size.width;
            int height = size.height;

            // Each byte of the luminance plane is moved to its spot in the image turned 90
            // degrees. For example, with width 4 and height 2, the byte at index 1 (x=1, y=0) goes
            // to 1*2+2-0-1 = 3. Bytes past width*height stay zero, and the luminance source does
            // not read them.
            if(DisplayUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
                // Rotate the luminance plane by 90 degrees clockwise
                byte[] rotatedData = new byte[data.length];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        rotatedData[x * height + height - y - 1] = data[y * width + x];
                    }
                }
                data = rotatedData;
                // Width and height are swapped to match the rotated image.
                int tmp = width;
                width = height;
                height = tmp;
            }

            Result rawResult = null;
            PlanarYUVLuminanceSource source = createLuminanceSource(data, width, height);

            if (source != null) {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                try {
                    // Decoding errors and these runtime exceptions all count as "no code in this
                    // frame". reset in the finally block clears the reader state before the next
                    // frame.
                    rawResult = reader.decodeWithState(bitmap);
                } catch (ReaderException re) {
                    // continue
                } catch (NullPointerException npe) {
                    // ignored
                } catch (ArrayIndexOutOfBoundsException aoe) {
                    // ignored
                } finally {
                    reader.reset();
                }
            }

            if (rawResult != null) {
                final Result finalRawResult = rawResult;
                // The result is delivered on the main looper; clearing the handler there makes any
                // frame already being decoded find it null and stop.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clear the result handler first so that
                        // subsequent calls to onPreviewFrame are discarded.
                        ResultHandler tmpResultHandler = resultHandler;
                        resultHandler = null;

                        stopCameraPreview();
                        if (tmpResultHandler != null) {
                            tmpResultHandler.handleResult(finalRawResult);
                        }
                    }
                });
            } else {
                // Only one frame is requested at a time, so the next frame arrives only after this
                // one has been processed.
                camera.setOneShotPreviewCallback(this);
            }
        } catch(RuntimeException e) {
            // After a runtime error no new frame is requested here, so scanning stays paused until
            // the preview is resumed.
            Log.e(LOG_TAG, e.toString(), e);
        }
    }

    public void startScanning(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        super.resumeCameraPreview();
    }

    /**
     * The framing rectangle only decides whether a source is built. When it is non-null, the whole
     * frame from (0,0) is used, not flipped, and a constructor failure on bad sizes gives null.
     */
    public PlanarYUVLuminanceSource createLuminanceSource(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = null;
        Rect rect = getFramingRectInPreview(width, height);

        if (rect != null) {
            try {
                source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            } catch (Exception e) {
                // invalid frame dimensions; no source
            }
        }
        return source;
    }
}
