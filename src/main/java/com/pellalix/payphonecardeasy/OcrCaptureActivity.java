/*
 * Shows a camera preview on a SurfaceView, hands each preview frame to a text recognizer and
 * finishes with the first recognized block that contains a digit. The camera opens only once the
 * surface exists and CAMERA is granted, whichever comes last. A refused permission ends the
 * activity with CommonStatusCodes.ERROR. The intent's AutoFocus and UseFlash extras choose camera
 * modes, and onStop releases the camera and the recognizer together.
 */
package com.pellalix.payphonecardeasy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shows the back camera's preview and returns the first text block that holds a digit, under
 * the extra "String".
 */
public class OcrCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "OcrCaptureActivity";

    // This request code is matched in onRequestPermissionsResult.
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    // The back camera while the preview runs.
    Camera camera;
    /**
     * Built in startCamera before the preview callback is set, since onPreviewFrame uses it, and
     * released in onStop together with the camera.
     */
    private TextRecognizer textRecognizer;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_capture);
        SurfaceView preview = findViewById(R.id.preview);
        preview.getHolder().addCallback(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    /**
     * Opens the back camera and starts the preview once the surface exists and CAMERA is held.
     */
    private void startCamera() {
        // Both surfaceCreated and the permission result call here; the camera check keeps a second
        // call from opening the camera twice.
        if (holder == null || camera != null
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        textRecognizer = new TextRecognizer.Builder(this).build();
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        if (getIntent().getBooleanExtra("AutoFocus", false)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        if (getIntent().getBooleanExtra("UseFlash", false)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        // Changes to the parameters object only apply once they are passed back through
        // setParameters.
        camera.setParameters(parameters);
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "Could not show the preview", e);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is the camera's default preview format; width and height come from the current
        // preview size.
        Frame frame = new Frame.Builder().setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21).build();
        SparseArray<TextBlock> items = textRecognizer.detect(frame);
        for (int i = 0; i < items.size(); ++i) {
            String value = items.valueAt(i).getValue();
            // (?s) lets the dot cross newlines, so a block of several lines matches if any line
            // has a digit: "VIETTEL" fails, "1234 5678.\n" passes. Blocks are tried in index order
            // and the first match wins.
            if (value.matches("(?s).*\\d.*")) {
                setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra("String", value));
                finish();
                return;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            setResult(CommonStatusCodes.ERROR);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the holder is cleared; the camera keeps running until onStop.
        this.holder = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (camera != null) {
            // The callback is cleared before release so no later frame reaches onPreviewFrame;
            // nulling the camera lets startCamera open it again after a restart.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            textRecognizer.release();
        }
    }
}
