/*
 * Reads a QR code from the camera preview. onResume opens the camera and onPause releases it,
 * while the surface callbacks track whether the preview surface exists. Preview starts from
 * whichever of the two arrives second, since it needs both. Every preview frame goes to the QR
 * reader until the first successful read ends the activity.
 */
package cn.valrano.shop.zxing.android;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.valrano.shop.ACache;
import cn.valrano.shop.R;
import cn.valrano.shop.utils.LogUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫描二维码: decodes camera preview frames until a QR code reads, keeps its text in ACache under
 * result_url and returns RESULT_OK. Back returns RESULT_CANCELED.
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private boolean hasSurface = false;
    private QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        mHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        mHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            // No camera, or it is in use or not permitted.
            e.printStackTrace();
            finish();
            return;
        }
        // Setting the callback before preview starts means frames reach onPreviewFrame from the
        // first one on.
        mCamera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            // The callback is cleared before the camera is released, so no frame arrives for a
            // released camera. Nulling mCamera makes surfaceCreated skip the preview while the
            // activity is paused.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // When the surface appears after onResume has opened the camera, preview starts here;
        // otherwise onResume starts it.
        hasSurface = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that a later onResume does not attach the camera to a destroyed surface.
        hasSurface = false;
    }

    /**
     * The frame is NV21 at the preview size; its first width * height bytes are the luminance.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // The crop is the whole frame, unmirrored. For a 640x480 preview the reader takes the
            // first 307200 bytes as luminance.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            LogUtils.w(TAG, "result:" + result.getText());
            // Detaching the callback stops later frames from decoding again and storing a second
            // result while the activity finishes.
            camera.setPreviewCallback(null);
            ACache.get(this).put("result_url", result.getText());
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            // No QR code in this frame: wait for the next one.
        } finally {
            // The reader is reset after every frame, whether the decode succeeded or threw.
            mReader.reset();
        }
    }
}
