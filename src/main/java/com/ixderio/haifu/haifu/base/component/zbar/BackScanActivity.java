/*
 * Runs a landscape camera preview and decodes each frame as a CODE_128 barcode with ZXing. On the
 * first hit it opens OrderDetailActivity with the decoded text as orderNumber and finishes. The
 * camera opens in onResume or after permission is granted, and closes in onPause. startPreview is
 * called from both paths, so the preview begins once both a camera and a ready surface exist.
 */
package com.ixderio.haifu.haifu.base.component.zbar;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.application.order.OrderDetailActivity;
import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 查询订单：扫描小票上的退款码（CODE_128），打开该订单的详情。
 */
public class BackScanActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Null whenever no camera is held; openCamera and closeCamera use it as their guard.
     */
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; startPreview waits for it.
     */
    private boolean hasSurface = false;
    private MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 横屏：预览帧与屏幕同向，条码横放即可识别
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_back_scan);
        // Limiting decoding to CODE_128, the format CreateBarCode prints, with TRY_HARDER trades
        // speed for accuracy.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.CODE_128));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        surfaceHolder = ((SurfaceView) findViewById(R.id.scan_surface)).getHolder();
        surfaceHolder.addCallback(this);
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    private boolean hasCameraPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after the permission dialog closes; openCamera's null check stops a
        // second open.
        if (hasCameraPermission()) {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (hasCameraPermission()) {
            openCamera();
        } else {
            ConstraintUtils.showMessageCenter(this, "无法打开相机");
        }
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            // Camera.open returns null when there is no back-facing camera. The next line then
            // throws, and the check below reports the failure.
            camera = Camera.open();
            camera.setPreviewCallback(this);
            startPreview();
        } catch (Exception e) {
            // Any failure releases the camera, so a later resume can try again.
            closeCamera();
        }
        if (camera == null) {
            ConstraintUtils.showMessageCenter(this, "无法打开相机");
        }
    }

    private void startPreview() throws Exception {
        if (hasSurface && camera != null) {
            // setPreviewDisplay must come before startPreview so frames have a surface to draw on.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // Removing the callback before release keeps frames from arriving for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        // Releasing the camera in onPause frees it for other apps, and onResume reopens it.
        closeCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        try {
            startPreview();
        } catch (Exception e) {
            closeCamera();
            ConstraintUtils.showMessageCenter(this, "无法打开相机");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /** 每一帧（NV21）取亮度解码，识别到条码就打开订单详情 */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arriving after finish() are ignored, so only one detail screen opens.
        if (isFinishing()) {
            return;
        }
        // Preview frames default to NV21, whose first width*height bytes are the luminance plane
        // read here; for example, 640x480 gives 307200 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent(this, OrderDetailActivity.class);
            intent.putExtra("orderNumber", result.getText());
            startActivity(intent);
            finish();
        } catch (ReaderException e) {
            // 本帧没有条码，等下一帧
        } finally {
            // reset clears the state kept by decodeWithState, so every frame starts fresh.
            reader.reset();
        }
    }
}
