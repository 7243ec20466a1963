// Stand-in for the TakePhoto library's TakePhoto: picks an image from the gallery, compresses it
// to the CompressConfig limits (longest side, then file size) into a JPEG in the cache directory,
// and reports to its TakePhotoActivity.
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TakePhoto {

    /** Request code of the gallery pick. */
    public static final int REQUEST_PICK_FROM_GALLERY = 1005;

    private final TakePhotoActivity activity;

    private CompressConfig compressConfig;

    private TakePhotoOptions takePhotoOptions;

    TakePhoto(TakePhotoActivity activity) {
        this.activity = activity;
    }

    public void setTakePhotoOptions(TakePhotoOptions options) {
        takePhotoOptions = options;
    }

    /**
     * No progress bar is shown: showCompressDialog is not used.
     */
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        compressConfig = config;
    }

    public void onPickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_PICK_FROM_GALLERY);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_FROM_GALLERY) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            activity.takeCancel();
            return;
        }
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            activity.takeFail(TResult.of(new TImage(null)), "没有获取到图片");
            return;
        }
        try {
            String path = compress(uri);
            activity.takeSuccess(TResult.of(new TImage(path)));
        } catch (Exception e) {
            activity.takeFail(TResult.of(new TImage(null)),
                    "图片压缩失败:" + e.getMessage());
        }
    }

    /**
     * Scales the image so its longest side is at most maxPixel, then lowers the JPEG quality in
     * steps of 10 until the file is at most maxSize bytes (or quality 10 is reached). Returns the
     * path of the written file.
     */
    private String compress(Uri uri) throws IOException {
        int maxPixel = compressConfig == null ? 0 : compressConfig.getMaxPixel();
        int maxSize = compressConfig == null ? 0 : compressConfig.getMaxSize();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(uri, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        if (longest <= 0) {
            throw new IOException("not an image: " + uri);
        }
        // Power-of-two subsampling while the result stays at least maxPixel on its longest side.
        options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (maxPixel > 0 && longest / (options.inSampleSize * 2) >= maxPixel) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(uri, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + uri);
        }
        longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxPixel > 0 && longest > maxPixel) {
            float scale = (float) maxPixel / longest;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (maxSize > 0 && out.size() > maxSize && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        bitmap.recycle();
        File file = new File(activity.getCacheDir(),
                "takephoto_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = new FileOutputStream(file);
        try {
            out.writeTo(fos);
        } finally {
            fos.close();
        }
        return file.getAbsolutePath();
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
