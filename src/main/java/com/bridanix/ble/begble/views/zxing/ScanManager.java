/*
 * Runs the camera for the scan screen. onResume opens it, sets orientation and focus, registers
 * for preview frames and starts the preview once the SurfaceView's surface exists; onPause
 * releases it. onPreviewFrame crops each frame to the crop view's area with getCropRect, rotates
 * frames shown turned by 90 or 270 degrees, and decodes with a MultiFormatReader limited to the
 * formats of the scan mode. A code from the camera or from scanningImage goes through deliver,
 * which clears the scanning flag, renders the decoded area as a JPEG and calls the listener on the
 * UI thread. reScan and switchLight do nothing until onResume has opened the camera.
 */
package com.bridanix.ble.begble.views.zxing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.bridanix.ble.begble.utils.ScanCodeConstants;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Scans codes with the back camera for ScanCodeActivity. Each preview frame is decoded in the
 * area of the crop view (the whole frame while the views have no size yet). The first code found
 * stops decoding and goes to the listener until reScan(). The scan line sweeps down the crop view
 * while decoding runs.
 */
public class ScanManager implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Bundle key of the JPEG bytes.
     */
    private static final String BITMAP_KEY = "barcode_bitmap";
    /**
     * ms per sweep of the scan line.
     */
    private static final int LINE_DURATION = 3000;
    /** Longest side of a picked image after subsampling. */
    private static final int MAX_IMAGE_SIZE = 1024;

    private final Activity activity;
    private final SurfaceView scanPreview;
    private final View scanContainer;
    private final View scanCropView;
    private final ImageView scanLine;
    private final ScanListener listener;
    /**
     * POSSIBLE_FORMATS limits decoding to the scan mode's formats; image decoding starts from a
     * copy of these hints.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    /**
     * One reader for all preview frames, given the hints once so decodeWithState reuses them.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    private Camera camera;
    /**
     * Degrees the preview is turned; it decides both the crop mapping and the frame rotation.
     */
    private int displayOrientation;
    /**
     * Whether the preview surface exists, from the holder callbacks.
     */
    private boolean hasSurface;
    /**
     * Makes startPreview run once per camera and lets stopPreview be called only after a start.
     */
    private boolean previewing;
    /**
     * Frames are decoded only while this is true; deliver, onPause and failures clear it.
     */
    private boolean scanning;
    /**
     * Torch state, cleared when the camera is released.
     */
    private boolean lightOn;

    public ScanManager(Activity activity, SurfaceView scanPreview, View scanContainer, View scanCropView,
                       ImageView scanLine, int scanMode, ScanListener listener) {
        this.activity = activity;
        this.scanPreview = scanPreview;
        this.scanContainer = scanContainer;
        this.scanCropView = scanCropView;
        this.scanLine = scanLine;
        this.listener = listener;

        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        // scanMode is a bit set: the barcode bit adds the 1D formats, the QR bit adds QR_CODE, and
        // both bits give both.
        if ((scanMode & ScanCodeConstants.REQUEST_SCAN_MODE_BARCODE_MODE) != 0) {
            addBarcodeFormats(formats);
        }
        if ((scanMode & ScanCodeConstants.REQUEST_SCAN_MODE_QRCODE_MODE) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        // A mode with neither bit set decodes every listed format.
        if (formats.isEmpty()) {
            addBarcodeFormats(formats);
            formats.add(BarcodeFormat.QR_CODE);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);

        // Registers for surfaceCreated and surfaceDestroyed so the preview can start whenever the
        // surface appears.
        scanPreview.getHolder().addCallback(this);
    }

    private static void addBarcodeFormats(List<BarcodeFormat> formats) {
        formats.add(BarcodeFormat.UPC_A);
        formats.add(BarcodeFormat.UPC_E);
        formats.add(BarcodeFormat.EAN_13);
        formats.add(BarcodeFormat.EAN_8);
        formats.add(BarcodeFormat.CODE_39);
        formats.add(BarcodeFormat.CODE_93);
        formats.add(BarcodeFormat.CODE_128);
        formats.add(BarcodeFormat.ITF);
        formats.add(BarcodeFormat.CODABAR);
        formats.add(BarcodeFormat.RSS_14);
        formats.add(BarcodeFormat.RSS_EXPANDED);
    }

    /** Opens the camera, starts the preview and decoding. */
    public void onResume() {
        scanning = false;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        // A thrown exception and a null camera are reported as the same error.
        if (camera == null) {
            listener.scanError(new Exception("camera could not be opened"));
            return;
        }
        try {
            displayOrientation = getDisplayOrientation();
            camera.setDisplayOrientation(displayOrientation);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when the device lists it; otherwise the camera keeps
            // its default focus.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewCallback(this);
        } catch (RuntimeException e) {
            // Releasing leaves camera null, so later calls see no camera.
            releaseCamera();
            listener.scanError(new Exception("camera could not be set up"));
            return;
        }
        scanning = true;
        SurfaceHolder holder = scanPreview.getHolder();
        Surface surface = holder.getSurface();
        // A holder without a Surface object cannot tell whether it is ready: start at once.
        if (hasSurface || surface == null || surface.isValid()) {
            startPreview(holder);
        }
        startScanLine();
    }

    /** Stops decoding and the preview and releases the camera. */
    public void onPause() {
        scanning = false;
        // clearAnimation stops the sweep.
        scanLine.clearAnimation();
        releaseCamera();
    }

    /** True while frames are being decoded; false after a result until reScan(). */
    public boolean isScanning() {
        return scanning;
    }

    /** Resumes decoding after a result. */
    public void reScan() {
        // Without a camera, before onResume or after a failure, there is nothing to decode, so the
        // flag stays false.
        if (camera != null) {
            scanning = true;
            startScanLine();
        }
    }

    /** Turns the torch on or off. */
    public void switchLight() {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            // Turns the torch on when off and off when on; lightOn flips only after setParameters
            // succeeds.
            parameters.setFlashMode(lightOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            lightOn = !lightOn;
        } catch (RuntimeException e) {
            listener.scanError(new Exception("light could not be switched"));
        }
    }

    /** Decodes a code from the image file at imagePath and reports it like a scanned one. */
    public void scanningImage(String imagePath) {
        Bitmap bitmap = null;
        if (imagePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            // The first decode reads only the size, and the sample size is the longest side
            // divided by MAX_IMAGE_SIZE: 4000 px gives 3, and up to 2047 px gives 1. The decoder
            // may round this down to a power of two.
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_IMAGE_SIZE);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(imagePath, options);
        }
        if (bitmap == null) {
            listener.scanError(new Exception("image could not be read"));
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);

        // A copy with TRY_HARDER added gives the still image a slower, more thorough decode and
        // leaves the live reader's hints unchanged.
        Map<DecodeHintType, Object> imageHints = new EnumMap<DecodeHintType, Object>(hints);
        imageHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result result;
        try {
            // A fresh reader keeps the shared preview reader's state untouched.
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), imageHints);
        } catch (ReaderException e) {
            result = null;
        }
        if (result == null) {
            listener.scanError(new Exception("no code found in the image"));
            return;
        }
        deliver(result, source);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that come after a result, or while decoding is stopped, are dropped.
        if (!scanning || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        // The Y plane alone needs width*height bytes, so shorter buffers are skipped.
        if (width <= 0 || height <= 0 || data.length < width * height) {
            return;
        }
        Rect rect = getCropRect(width, height);
        LuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                rect.left, rect.top, rect.width(), rect.height(), false);
        if (displayOrientation == 90 || displayOrientation == 270) {
            // Decode the picture the way it is shown, so barcodes lie across it.
            source = rotate(source, displayOrientation == 90);
        }
        Result result;
        try {
            // decodeWithState uses the hints already set on reader.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            result = null;
        } finally {
            // The reader is reset after every frame, whether or not a code was found.
            reader.reset();
        }
        if (result != null) {
            deliver(result, source);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    private void startPreview(SurfaceHolder holder) {
        // Both onResume and surfaceCreated call this, so a second start is skipped.
        if (camera == null || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            previewing = true;
        } catch (IOException | RuntimeException e) {
            releaseCamera();
            scanning = false;
            scanLine.clearAnimation();
            listener.scanError(new Exception("camera preview could not be started"));
        }
    }

    private void releaseCamera() {
        if (camera == null) {
            return;
        }
        // Unregistering first stops frames from reaching onPreviewFrame while the camera shuts
        // down.
        camera.setPreviewCallback(null);
        if (previewing) {
            camera.stopPreview();
        }
        camera.release();
        camera = null;
        previewing = false;
        lightOn = false;
    }

    /** Stops decoding and hands the result, with a picture of what was decoded, to the listener. */
    private void deliver(final Result result, LuminanceSource source) {
        // Cleared at once on the calling thread, so following frames are dropped before the
        // listener runs.
        scanning = false;
        final Bundle bundle = new Bundle();
        // The JPEG is the grey decoded area only, cropped and turned as it was decoded.
        bundle.putByteArray(BITMAP_KEY, toJpeg(source));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanLine.clearAnimation();
                listener.scanResult(result, bundle);
            }
        });
    }

    /**
     * Each luminance byte becomes an opaque grey pixel, so 0x80 becomes 0xFF808080; the JPEG is
     * compressed at quality 80.
     */
    private static byte[] toJpeg(LuminanceSource source) {
        int width = source.getWidth();
        int height = source.getHeight();
        byte[] luminance = source.getMatrix();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // & 0xFF turns bytes above 127 into positive values.
            int grey = luminance[i] & 0xFF;
            pixels[i] = 0xFF000000 | (grey * 0x010101);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** Turns the luminance a quarter turn clockwise (or anticlockwise). */
    private static LuminanceSource rotate(LuminanceSource source, boolean clockwise) {
        int width = source.getWidth();
        int height = source.getHeight();
        byte[] in = source.getMatrix();
        byte[] out = new byte[in.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Clockwise, pixel (x, y) goes to row x, column height-1-y of an image height px
                // wide. Example: in a 4x2 image, (0,0) goes to index 1, the top right of the 2x4
                // result.
                int target = clockwise ? x * height + (height - 1 - y) : (width - 1 - x) * height + y;
                out[target] = in[y * width + x];
            }
        }
        // The new source is height px wide and width px tall and covers all of out.
        return new PlanarYUVLuminanceSource(out, height, width, 0, 0, height, width, false);
    }

    /**
     * The crop view's area in frame coordinates. The preview fills the container, turned by the
     * display orientation. Without sizes it is the whole frame.
     */
    private Rect getCropRect(int frameWidth, int frameHeight) {
        Rect frame = new Rect(0, 0, frameWidth, frameHeight);
        int containerWidth = scanContainer.getWidth();
        int containerHeight = scanContainer.getHeight();
        int cropWidth = scanCropView.getWidth();
        int cropHeight = scanCropView.getHeight();
        // Before layout the views have no size.
        if (containerWidth == 0 || containerHeight == 0 || cropWidth == 0 || cropHeight == 0) {
            return frame;
        }
        int[] containerLocation = new int[2];
        int[] cropLocation = new int[2];
        scanContainer.getLocationInWindow(containerLocation);
        scanCropView.getLocationInWindow(cropLocation);
        // The crop view's offset inside the container, in view px.
        int left = cropLocation[0] - containerLocation[0];
        int top = cropLocation[1] - containerLocation[1];

        boolean turned = displayOrientation == 90 || displayOrientation == 270;
        // With the picture turned, the frame's height spans the container's width. Example: a
        // 1280x720 frame at 90 degrees in a 1080x1920 container gives scaleX 720/1080 and scaleY
        // 1280/1920, both about 0.667.
        float scaleX = (turned ? frameHeight : frameWidth) / (float) containerWidth;
        float scaleY = (turned ? frameWidth : frameHeight) / (float) containerHeight;
        // The crop area in the picture as shown.
        int l = Math.round(left * scaleX);
        int t = Math.round(top * scaleY);
        int r = Math.round((left + cropWidth) * scaleX);
        int b = Math.round((top + cropHeight) * scaleY);

        Rect rect;
        switch (displayOrientation) {
            case 90:
                // At 90 degrees a shown point (x, y) comes from frame point (y, frameHeight - x).
                // Example: l 100, t 400, r 620, b 900 with frameHeight 720 give (400, 100, 900,
                // 620).
                rect = new Rect(t, frameHeight - r, b, frameHeight - l);
                break;
            case 180:
                // At 180 degrees both axes are mirrored.
                rect = new Rect(frameWidth - r, frameHeight - b, frameWidth - l, frameHeight - t);
                break;
            case 270:
                // At 270 degrees a shown point (x, y) comes from frame point (frameWidth - y, x).
                rect = new Rect(frameWidth - b, l, frameWidth - t, r);
                break;
            default:
                rect = new Rect(l, t, r, b);
                break;
        }
        // Clipped to the frame; a crop with no overlap falls back to the whole frame.
        if (!rect.intersect(frame) || rect.isEmpty()) {
            return frame;
        }
        return rect;
    }

    /** Degrees the back camera's picture must turn to appear upright on the screen. */
    private int getDisplayOrientation() {
        // getRotation counts quarter turns 0 to 3, so degrees is 0, 90, 180 or 270.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Stays 0 when no back camera is listed.
        int sensorOrientation = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                sensorOrientation = info.orientation;
                break;
            }
        }
        // Adding 360 keeps the result non-negative: a sensor at 90 gives 90 at rotation 0 and 180
        // at rotation 270.
        return (sensorOrientation - degrees + 360) % 360;
    }

    /** Sweeps the scan line from the top to the bottom of the crop view, over and over. */
    private void startScanLine() {
        // Posted so the views have their sizes when it runs.
        scanLine.post(new Runnable() {
            @Override
            public void run() {
                // The line moves until its bottom meets the crop view's bottom.
                int travel = scanCropView.getHeight() - scanLine.getHeight();
                // If scanning stopped before the post ran, or the crop view is not taller than the
                // line, no sweep starts.
                if (!scanning || travel <= 0) {
                    return;
                }
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, travel);
                animation.setDuration(LINE_DURATION);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setRepeatMode(Animation.RESTART);
                animation.setInterpolator(new LinearInterpolator());
                scanLine.startAnimation(animation);
            }
        });
    }
}
