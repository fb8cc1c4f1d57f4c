package tv.accedo.tve.viaccessorca.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Constants;

/**
 * Loads images into views, or as bitmaps, through Picasso. A new load into a view replaces the one
 * still pending for it.
 */
public final class ImageLoader {

    /**
     * Picasso keeps only weak references to targets, so the bitmap targets are held here until
     * their load ends.
     */
    private static final Set<Target> PENDING_TARGETS = new HashSet<Target>();

    private ImageLoader() {
    }

    /**
     * Loads the image at the given address into the view at the image's own size.
     *
     * @param context a context
     * @param url the image address; nothing is requested when it is empty
     * @param imageView the target view
     */
    public static void load(Context context, String url, ImageView imageView) {
        Picasso.with(context).load(emptyToNull(url)).into(imageView);
    }

    /**
     * Loads the image at the given address into the view, scaled to the view's laid-out size. The
     * placeholder shows while loading and stays when the load fails or the address is empty.
     *
     * @param context a context
     * @param url the image address
     * @param imageView the target view; its size decides the size of the decoded image
     * @param placeholderResId the drawable shown meanwhile and on failure
     * @param assetType the kind of content: backgrounds and home banners fill the view and are
     *            cropped, other images are shown whole inside it
     */
    public static void load(Context context, String url, ImageView imageView, int placeholderResId,
            Constants.assetType assetType) {
        final RequestCreator request = Picasso.with(context)
                .load(emptyToNull(url))
                .placeholder(placeholderResId)
                .error(placeholderResId)
                .fit();
        if (assetType == Constants.assetType.BACKGROUND || assetType == Constants.assetType.HOME) {
            request.centerCrop();
        } else {
            request.centerInside();
        }
        request.into(imageView);
    }

    /**
     * Shows a resource in the view, replacing any pending load. A resource that is not a bitmap,
     * such as a colour, is shown as it is.
     *
     * @param context a context
     * @param resId the resource to show
     * @param imageView the target view
     * @param width the width to decode the bitmap at; used only when both sizes are positive
     * @param height the height to decode the bitmap at
     */
    public static void load(Context context, int resId, ImageView imageView, int width, int height) {
        final RequestCreator request = Picasso.with(context)
                .load(resId)
                .placeholder(resId)
                .error(resId);
        if (width > 0 && height > 0) {
            request.resize(width, height);
        }
        request.into(imageView);
    }

    /**
     * Loads the image at the given address as a bitmap. The callback runs on the main thread and
     * only when the load succeeds.
     *
     * @param context a context
     * @param url the image address; nothing is requested when it is empty
     * @param onLoaded receives the bitmap
     */
    public static void load(Context context, String url, final Callback<Bitmap> onLoaded) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                PENDING_TARGETS.remove(this);
                onLoaded.execute(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                PENDING_TARGETS.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        PENDING_TARGETS.add(target);
        Picasso.with(context).load(url).into(target);
    }

    /**
     * Cancels the load still pending for the view, e.g. when a list row is reused for other content.
     *
     * @param context a context
     * @param imageView the view
     */
    public static void cancel(Context context, ImageView imageView) {
        Picasso.with(context).cancelRequest(imageView);
    }

    /**
     * Picasso rejects an empty address but treats {@code null} as "no image".
     */
    private static String emptyToNull(String url) {
        return TextUtils.isEmpty(url) ? null : url;
    }
}
