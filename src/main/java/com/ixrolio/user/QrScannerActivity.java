/*
 * Runs a full-screen camera preview that decodes QR codes and returns the first text it finds.
 * onCreate builds the preview surface and overlay and asks for camera permission when it is
 * missing. The camera opens from whichever of the permission result, surfaceCreated or onResume
 * comes when both the permission and a valid surface exist; openCamera ignores repeated calls.
 * onPreviewFrame decodes throttled frames and, on success, posts to the main thread to release the
 * camera and finish with the text as a result extra. The camera is released on pause and when the
 * surface is destroyed.
 */
package com.ixrolio.user;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Full-screen ZXing QR code decoder. */
public final class QrScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Intent extra key that carries the decoded text back to the caller with RESULT_OK.
     */
    static final String EXTRA_RESULT = "qr_result";
    /**
     * Request code that onRequestPermissionsResult matches before acting.
     */
    private static final int REQ_CAMERA = 88;

    /**
     * Set up in onCreate to look for QR codes only, and reset after each failed decode so no state
     * carries over to the next frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private SurfaceView surface;
    private FrameLayout previewHost;
    /**
     * Set after the first successful decode, so frames that arrive before finish runs are dropped.
     */
    private volatile boolean decoded = false;
    /**
     * Wall-clock time of the last decode attempt, read by the 90 ms throttle.
     */
    private long lastDecodeMs = 0L;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Must come before setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
        previewHost = new FrameLayout(this);
        previewHost.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(this);
        previewHost.addView(surface, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        ));
        // Added after the surface so the overlay draws on top of the preview.
        previewHost.addView(new ViewfinderOverlay(this), new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        setContentView(previewHost);
        surface.getHolder().addCallback(this);
        // When permission is missing, the camera waits for onRequestPermissionsResult;
        // surfaceCreated skips opening it.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code == REQ_CAMERA) {
            // An empty results array, as when the request is interrupted, counts as denial and
            // closes the screen.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera(surface.getHolder());
            } else {
                finish();
            }
        }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { releaseCamera(); }

    @SuppressWarnings("deprecation")
    private void openCamera(SurfaceHolder holder) {
        // Guards against a second open from the three entry points and against a surface that does
        // not exist yet.
        if (camera != null || holder == null || holder.getSurface() == null) return;
        try {
            camera = Camera.open();
            // No camera makes the screen finish without a result, so the caller gets
            // RESULT_CANCELED.
            if (camera == null) { finish(); return; }
            // Rotates the preview by 90 degrees for portrait display; the frames passed to
            // onPreviewFrame are not rotated.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            Camera.Size preview = null;
            // Picks the largest-area size within 1280 by 960. For example, 1920x1080 is skipped,
            // and 1280x720 (921600 pixels) beats 960x720 (691200). If no size fits, the camera
            // default stays.
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (size.width <= 1280 && size.height <= 960 &&
                    (preview == null || size.width * size.height > preview.width * preview.height)) preview = size;
            }
            if (preview != null) parameters.setPreviewSize(preview.width, preview.height);
            camera.setParameters(parameters);
            Camera.Size activePreview = parameters.getPreviewSize();
            // Height and width are swapped because the display is rotated by 90 degrees.
            if (activePreview != null) applyPreviewAspect(activePreview.height, activePreview.width);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception ignored) {
            // Any setup failure releases the camera and closes the screen without a result.
            releaseCamera(); finish();
        }
    }

    /**
     * Scales the surface to cover the host with a center crop. For example, a 1080x2160 host with
     * a 720x1280 preview gives a scale of max(1.5, 1.6875) = 1.6875, so the surface is 1215x2160
     * and the excess width is cropped.
     */
    private void applyPreviewAspect(int width, int height) {
        if (previewHost == null || surface == null || width <= 0 || height <= 0) return;
        // Posted so the host has been laid out; if it still has no size, the resize is skipped.
        previewHost.post(() -> {
            int hostWidth = previewHost.getWidth();
            int hostHeight = previewHost.getHeight();
            if (hostWidth <= 0 || hostHeight <= 0) return;
            float scale = Math.max((float) hostWidth / width, (float) hostHeight / height);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(width * scale),
                Math.round(height * scale),
                Gravity.CENTER
            );
            surface.setLayoutParams(params);
        });
    }

    @SuppressWarnings("deprecation")
    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so no frame arrives after release. Errors
            // are swallowed, so camera is always set to null.
            try { camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); } catch (Exception ignored) {}
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (decoded || data == null) return;
        // Throttle decode attempts to at most one per 90 ms.
        long now = System.currentTimeMillis();
        if (now - lastDecodeMs < 90L) return;
        lastDecodeMs = now;
        try {
            // The luminance source covers the whole unrotated frame with no crop and no horizontal
            // mirroring.
            Camera.Size size = cam.getParameters().getPreviewSize();
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                data,
                size.width,
                size.height,
                0,
                0,
                size.width,
                size.height,
                false
            );
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            if (result != null && result.getText() != null) {
                // Set before posting, so later frames stop at the first check while the main
                // thread finishes.
                decoded = true;
                final String text = result.getText();
                // Finishing the activity and setting its result belong on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    releaseCamera();
                    Intent out = new Intent();
                    out.putExtra(EXTRA_RESULT, text);
                    setResult(Activity.RESULT_OK, out);
                    finish();
                });
            }
        } catch (Exception ignored) {
            // NotFoundException is normal for frames without a visible code.
            reader.reset();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause, not only when the surface is destroyed, and
        // onResume opens it again while the surface lives on.
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A surface still being created is left to surfaceCreated.
        Surface shown = surface.getHolder().getSurface();
        if (shown != null && shown.isValid()
            && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera(surface.getHolder());
        }
    }

    /**
     * Converts dp to pixels; at a density of 2.75, 28 dp becomes 77 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a dimmed screen with a rounded clear window, bright corner brackets, a scan line
     * moving up and down, and a prompt. It redraws on every animation frame.
     */
    private final class ViewfinderOverlay extends View {
        private final Paint dim = new Paint();
        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint corner = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint prompt = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint scan = new Paint(Paint.ANTI_ALIAS_FLAG);

        ViewfinderOverlay(Context context) {
            super(context);
            // A hardware layer makes the CLEAR paint erase only this view's own pixels, so the
            // window shows the preview underneath.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            dim.setColor(0xB2000000);
            clear.setColor(0xFFFFFFFF);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(dp(1.5f));
            frame.setColor(0x5540E58A);
            corner.setStyle(Paint.Style.STROKE);
            corner.setStrokeWidth(dp(4));
            corner.setStrokeCap(Paint.Cap.ROUND);
            corner.setColor(0xFF40E58A);
            prompt.setColor(Color.WHITE);
            prompt.setTextSize(dp(15));
            prompt.setTextAlign(Paint.Align.CENTER);
            prompt.setFakeBoldText(true);
            scan.setStrokeWidth(dp(2));
            scan.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // The window is a square at 70% of the shorter side. On a 1080x2160 view it is 756 px,
            // left is 162, and top is 1404 / 2.35 ≈ 597, so it sits above center.
            float side = Math.min(width, height) * 0.70f;
            float left = (width - side) / 2f;
            float top = (height - side) / 2.35f;
            float right = left + side;
            float bottom = top + side;
            float radius = dp(28);
            RectF hole = new RectF(left, top, right, bottom);
            canvas.drawRect(0, 0, width, height, dim);
            canvas.drawRoundRect(hole, radius, radius, clear);
            canvas.drawRoundRect(hole, radius, radius, frame);
            float length = side * 0.16f;
            float diameter = radius * 2f;
            // Each arc uses a box twice the corner radius, so it follows the rounded corner of the
            // window. The start angles 180, 270, 90 and 0 pick the top-left, top-right,
            // bottom-left and bottom-right quarters.
            canvas.drawArc(new RectF(left, top, left + diameter, top + diameter), 180, 90, false, corner);
            canvas.drawArc(new RectF(right - diameter, top, right, top + diameter), 270, 90, false, corner);
            canvas.drawArc(new RectF(left, bottom - diameter, left + diameter, bottom), 90, 90, false, corner);
            canvas.drawArc(new RectF(right - diameter, bottom - diameter, right, bottom), 0, 90, false, corner);
            // Each straight segment starts where its arc ends and runs 16% of the side along the
            // edge.
            canvas.drawLine(left, top + radius, left, top + radius + length, corner);
            canvas.drawLine(left + radius, top, left + radius + length, top, corner);
            canvas.drawLine(right, top + radius, right, top + radius + length, corner);
            canvas.drawLine(right - radius, top, right - radius - length, top, corner);
            canvas.drawLine(left, bottom - radius, left, bottom - radius - length, corner);
            canvas.drawLine(left + radius, bottom, left + radius + length, bottom, corner);
            canvas.drawLine(right, bottom - radius, right, bottom - radius - length, corner);
            canvas.drawLine(right - radius, bottom, right - radius - length, bottom, corner);
            // Uses a 2400 ms cycle turned into a triangle wave that goes from 0 to 1 and back. At
            // 600 ms the cycle is 0.25 and the phase 0.5; at 1200 ms the phase is 1; at 1800 ms it
            // is back to 0.5.
            float cycle = SystemClock.elapsedRealtime() % 2400L / 2400f;
            float phase = cycle < 0.5f ? cycle * 2f : (1f - cycle) * 2f;
            float line = top + dp(10) + phase * (side - dp(20));
            // The gradient fades to transparent at both ends of the line; a new shader is needed
            // each frame because the line's position changes.
            scan.setShader(new LinearGradient(left, line, right, line,
                new int[]{0x0040E58A, 0xCC40E58A, 0x0040E58A}, null, Shader.TileMode.CLAMP));
            canvas.drawLine(left + dp(6), line, right - dp(6), line, scan);
            // The prompt is centered horizontally, 46 dp below the window.
            canvas.drawText("Наведите камеру на QR-код ExampleApp", width / 2f, bottom + dp(46), prompt);
            // Requests the next frame so the scan line keeps moving.
            postInvalidateOnAnimation();
        }
    }
}
