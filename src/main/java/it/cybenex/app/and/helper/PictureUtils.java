package it.cybenex.app.and.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import it.cybenex.app.and.model.ControlAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The custom background pictures of the actions, and the photo of a support request. An action's
 * picture is a JPEG in the app's files; the camera writes into images/ of the app's external files,
 * the folder the app's FileProvider ("<package>.provider") shares.
 */
public class PictureUtils {

    protected static final int JPEG_QUALITY = 90;

    /**
     * Where the action's picture is kept, whether or not it exists; one file per action.
     */
    public static String getPictureFilePath(Context context, ControlAction action) {
        File dir = new File(context.getFilesDir(), "images");
        dir.mkdirs();
        return new File(dir, action.getActionViewTag() + ".jpg").getAbsolutePath();
    }

    /**
     * The file the camera writes the action's new photo to, before loadRotatedBitmap makes it the
     * action's picture.
     */
    public static File getPictureFile(Context context, ControlAction action) throws IOException {
        File dir = new File(context.getExternalFilesDir(null), "images");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new File(dir, "camera_" + action.getActionViewTag() + ".jpg");
    }

    /**
     * Null when the file is missing or not an image.
     */
    public static Bitmap decodeBitmapFile(String path) {
        try {
            return decode(new File(path), null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Makes the photo in file the action's picture: scaled down to about width x height and turned
     * upright as its EXIF orientation says.
     */
    public static void loadRotatedBitmap(Context context, ControlAction action, File file, int width, int height) throws IOException {
        save(decodeUpright(file, width, height), new File(getPictureFilePath(context, action)));
    }

    /**
     * The photo in file, decoded at about width x height and turned upright as its EXIF orientation
     * says.
     */
    private static Bitmap decodeUpright(File file, int width, int height) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(file, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds, width, height);
        Bitmap bitmap = decode(file, options);
        int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        return rotate(bitmap, orientation);
    }

    /**
     * Same as loadRotatedBitmap, for a picture chosen from the gallery.
     */
    public static void loadAndCacheBitmap(Context context, ContentResolver contentResolver, Uri uri, ControlAction action, int width, int height) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = open(contentResolver, uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds, width, height);
        Bitmap bitmap;
        in = open(contentResolver, uri);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        int orientation;
        in = open(contentResolver, uri);
        try {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } finally {
            in.close();
        }
        save(rotate(bitmap, orientation), new File(getPictureFilePath(context, action)));
    }

    /**
     * Rewrites the photo in place, upright and no larger than maxWidth x maxHeight, keeping its
     * proportions.
     */
    public static void resizeImageFile(Context context, File file, int maxWidth, int maxHeight) throws IOException {
        Bitmap bitmap = decodeUpright(file, maxWidth, maxHeight);
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        save(bitmap, file);
    }

    /**
     * The largest power of two that keeps the decoded image at least width x height; 1 when the
     * target size is unknown (0).
     */
    protected static int sampleSize(BitmapFactory.Options bounds, int width, int height) {
        int sampleSize = 1;
        if (width <= 0 || height <= 0) {
            return sampleSize;
        }
        while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    protected static Bitmap rotate(Bitmap bitmap, int orientation) throws IOException {
        if (bitmap == null) {
            throw new IOException("not an image");
        }
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    protected static Bitmap decode(File file, BitmapFactory.Options options) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    protected static void save(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } finally {
            out.close();
        }
    }

    protected static InputStream open(ContentResolver contentResolver, Uri uri) throws IOException {
        InputStream in = contentResolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }
}
