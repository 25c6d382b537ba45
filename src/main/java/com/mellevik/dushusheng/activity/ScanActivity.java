/*
 * Reads EAN-13 barcodes from the live camera preview. onCreate configures a reusable ZXing reader
 * for that single format, and onResume opens the camera and starts preview frames. Each frame is
 * decoded until one succeeds, which stops the preview and opens ScanResultActivity with the
 * decoded text as the "isbn" extra. The surface and the camera follow separate lifecycles, so
 * hasSurface and the null check on camera let whichever arrives second attach the preview display.
 * onPause releases the camera so a later onResume can open it again.
 */
package com.mellevik.dushusheng.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.mellevik.dushusheng.R;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫描图书条形码(ISBN, EAN-13)，识别后打开扫描结果页
 */
public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private ImageView iv_back;
    private SurfaceView sv_scan;
    private Camera camera;
    /**
     * True between surfaceCreated and surfaceDestroyed; tells onResume whether the holder can be
     * attached yet.
     */
    private boolean hasSurface = false;
    private MultiFormatReader reader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        setColor(this, getResources().getColor(R.color.popup_hide_word));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.EAN_13));
        // TRY_HARDER makes ZXing spend more time on each frame in exchange for better accuracy.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader = new MultiFormatReader();
        reader.setHints(hints);
        initView();
        setListener();
    }

    @Override
    protected void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        sv_scan = (SurfaceView) findViewById(R.id.sv_scan);
        sv_scan.getHolder().addCallback(this);
    }

    @Override
    protected void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() with no argument opens the first back-facing camera.
        camera = Camera.open();
        if (hasSurface) {
            setPreviewDisplay(sv_scan.getHolder());
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        // The callback is cleared before release so no further frames reach onPreviewFrame, and
        // camera is nulled so surfaceCreated does not touch a released camera.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        //预览已开始但还没有显示面时，可以补设一次
        if (camera != null) {
            setPreviewDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        //预览帧为NV21格式，亮度数据在前
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The source covers the whole frame (left 0, top 0, full width and height), unreversed;
        // for a 640x480 preview, ZXing reads the first 307200 bytes as luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            //本帧未识别到，等待下一帧
            return;
        } finally {
            // reset() in finally clears the reader's state after every attempt, whether or not it
            // decoded.
            reader.reset();
        }
        // Clearing the callback and stopping the preview ends further decoding, so only one result
        // activity is started.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        Intent intent = new Intent(this, ScanResultActivity.class);
        intent.putExtra("isbn", result.getText());
        startActivity(intent);
        finish();
    }
}
