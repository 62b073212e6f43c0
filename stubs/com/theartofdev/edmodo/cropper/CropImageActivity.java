// Stand-in for Android Image Cropper's CropImageActivity: no crop window. It center-crops the
// source image to the asked aspect ratio, shrinks it to fit the requested size, saves a JPEG in
// the cache folder and returns its file Uri; if the image cannot be decoded it returns cancelled.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri result;
        try {
            result = crop(getIntent());
        } catch (IOException e) {
            // A failed read ends as cancelled here, so getActivityResult sees no data; the real
            // activity instead returns its own error result code with the exception in the result.
            result = null;
        }
        if (result != null) {
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, result));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Uri crop(Intent options) throws IOException {
        Bitmap bitmap = decode((Uri) options.getParcelableExtra(CropImage.EXTRA_SOURCE));
        if (bitmap == null) {
            return null;
        }
        bitmap = cropToAspectRatio(bitmap, options.getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                options.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
        bitmap = fitInside(bitmap, options.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0),
                options.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0));
        return save(bitmap);
    }

    private Bitmap decode(Uri source) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    private static Bitmap cropToAspectRatio(Bitmap bitmap, int aspectX, int aspectY) {
        if (aspectX <= 0 || aspectY <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Unlike the real crop window, which the user can move, the crop is always centered: a
        // 400x300 image at 1:1 keeps width 300 and starts at x 50.
        if ((long) width * aspectY > (long) height * aspectX) {
            width = Math.max(1, (int) ((long) height * aspectX / aspectY));
        } else {
            height = Math.max(1, (int) ((long) width * aspectY / aspectX));
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                (bitmap.getHeight() - height) / 2, width, height);
    }

    private static Bitmap fitInside(Bitmap bitmap, int reqWidth, int reqHeight) {
        if (reqWidth <= 0 || reqHeight <= 0
                || (bitmap.getWidth() <= reqWidth && bitmap.getHeight() <= reqHeight)) {
            return bitmap;
        }
        float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private Uri save(Bitmap bitmap) throws IOException {
        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }
}
