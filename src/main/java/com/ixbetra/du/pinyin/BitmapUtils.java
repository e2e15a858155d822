/*
 * Static helpers for image files and loaded bitmaps. Decoding first reads only the bounds to pick
 * a power-of-two sample size, then decodes at that size; compressImageFile uses this with the
 * screen's pixel count as the budget. The blur averages each channel over a window of up to 17
 * pixels, three times across and down. The round crop paints a centred circle through a shader,
 * and all file writes go through write, which creates parent folders.
 */
package com.ixbetra.du.pinyin;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.ixbetra.du.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers: decoding within a pixel budget, blur, round crop, and writing image files.
 */
public class BitmapUtils {

    private static final Logger log = Logger.forClass(BitmapUtils.class);

    /**
     * Pixels on each side of the centre, so a window spans up to 2 × 8 + 1 = 17 pixels.
     */
    private static final int BLUR_RADIUS = 8;

    private BitmapUtils() {
    }

    /**
     * Decodes the image file, halving its size until it holds at most maxPixels pixels.
     */
    public static Bitmap decodeSampledBitmap(String path, int maxPixels) throws IOException {
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException(String.valueOf(path));
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only outWidth and outHeight are filled here; no pixels are loaded.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Example: a 4000 × 3000 image with a 1920 × 1080 budget (2,073,600) tries size 1
        // (12,000,000) and size 2 (3,000,000), then stops at 4 (750,000). A budget of 0 or less
        // keeps size 1, and the long cast keeps the product from overflowing int.
        while (maxPixels > 0 && (long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) > maxPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            // A file that is not an image decodes to null and becomes an IOException.
            throw new IOException("not an image: " + path);
        }
        return bitmap;
    }

    /** A blurred copy (three box-blur passes each way). */
    public static Bitmap gaussianBlur(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // Each pass blurs rows from pixels into buffer and columns back into pixels, so after
        // three passes the result is in pixels again. Repeated box blurs approach a Gaussian.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, true);
            boxBlur(buffer, pixels, width, height, false);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private static void boxBlur(int[] in, int[] out, int width, int height, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is cut at the edges, so at i = 0 it spans 0 to 8 and averages over n
                // = 9 pixels, not 17.
                for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(length - 1, i + BLUR_RADIUS); k++) {
                    int p = in[horizontal ? line * width + k : k * width + line];
                    // The unsigned shift keeps alpha in 0 to 255 instead of sign-extending it.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                // Each channel is averaged on its own, and the channels are repacked as ARGB.
                out[horizontal ? line * width + i : i * width + line] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    /** A round crop of the middle of the bitmap, inset by border pixels. */
    public static Bitmap toRoundBitmap(Bitmap source, int border) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Centres the square on the source: 200 × 100 gives a size of 100 and a shift of (-50, 0).
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // The radius shrinks by border and never goes below 0; pixels outside the circle stay
        // transparent.
        canvas.drawCircle(size / 2f, size / 2f, Math.max(0, size / 2f - border), paint);
        return result;
    }

    /** The column of the content row at the uri; the path itself for a file uri; else null. */
    public static String queryColumn(Uri uri, ContentResolver resolver, String column) {
        if (uri == null) {
            return null;
        }
        // A file URI already carries the path, so no query is made.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = resolver.query(uri, new String[] {column}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Returns the first row's value, or null when the query returns no rows.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes the image at src, scaled down to the screen's size, as a JPEG at dst. src and dst may
     * be the same file. Failures are logged.
     */
    public static void compressImageFile(Context context, String src, File dst) {
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(context);
        try {
            // The screen's pixel count is the budget, so the output holds at most that many
            // pixels.
            Bitmap bitmap = decodeSampledBitmap(src, metrics.widthPixels * metrics.heightPixels);
            write(bitmap, dst, Bitmap.CompressFormat.JPEG, 80);
        } catch (IOException e) {
            log.warn("compress failed. src={}, err={}", src, e.toString());
        }
    }

    /** Writes the bitmap as a PNG file. Failures are logged. */
    public static void saveBitmapToFile(Bitmap bitmap, File file) {
        try {
            write(bitmap, file, Bitmap.CompressFormat.PNG, 100);
        } catch (IOException e) {
            log.warn("save failed. file={}, err={}", file, e.toString());
        }
    }

    private static void write(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG ignores quality, since it is lossless.
            bitmap.compress(format, quality, out);
        } finally {
            out.close();
        }
    }
}
