package tv.accedo.tve.viaccessorca.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Image sizing helpers: scaled decoding of downloaded bytes and scaled image requests.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Decodes an image scaled to exactly the given size. The image is first subsampled by the
     * largest power of two that keeps it at least that big, so large images are never decoded at
     * full size.
     *
     * @param data the encoded image
     * @param width the width of the result, greater than 0
     * @param height the height of the result, greater than 0
     * @return the scaled bitmap, or {@code null} when the bytes are not an image
     */
    public static Bitmap decodeAndScaleImage(byte[] data, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        final Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (decoded == null || (decoded.getWidth() == width && decoded.getHeight() == height)) {
            return decoded;
        }
        final Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /**
     * Asks the image server for the image at the given size by adding the {@code width} and
     * {@code height} parameters to the address, e.g. ".../a.jpg?width=200&amp;height=300".
     *
     * @param url the image address; returned unchanged when {@code null}
     * @param width the wanted width in pixels
     * @param height the wanted height in pixels
     * @return the address with the size parameters
     */
    public static String getScaledImageUrl(String url, int width, int height) {
        if (url == null) {
            return null;
        }
        return url + (url.contains("?") ? "&" : "?") + "width=" + width + "&height=" + height;
    }
}
