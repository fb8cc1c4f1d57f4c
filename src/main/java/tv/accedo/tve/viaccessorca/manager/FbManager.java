/*
 * Builds a Facebook Open Graph share for a media asset and shows it in a share dialog.
 * shareContent first gets the shared static CallbackManager and registers a result callback:
 * success and cancel are logged, and an error shows a translated toast. It then maps the asset
 * type to Open Graph type strings and fills an object with whichever of title, description, image
 * and URL are non-empty, plus fixed determiner and locale values. That object is wrapped in a
 * video.wants_to_watch action.
 */
package tv.accedo.tve.viaccessorca.manager;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.ShareDialog;

import org.apache.commons.lang.StringUtils;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.Constants;

public class FbManager {

    private static String TAG = FbManager.class.getSimpleName();
    public static CallbackManager   callbackManager;

    /**
     * Creates the manager on first use and returns that same instance afterwards; the Facebook SDK
     * passes dialog results to callbacks registered on a CallbackManager only through its
     * onActivityResult.
     */
    public static CallbackManager getCallbackManager() {

        if(callbackManager == null) {
            callbackManager =  CallbackManager.Factory.create();
        }

        return callbackManager;
    }

    /**
     * The context must be an Activity because it is cast for the dialog; the asset type chooses
     * the Open Graph type, and each of the other strings is optional.
     */
    public static void shareContent(final Context context, Constants.assetType at, String title, String description, String videoUrl, String shareThumbnailUrl) {

        callbackManager = getCallbackManager();
        Activity activity = (Activity) context;
        ShareDialog  shareDialog = new ShareDialog(activity);


        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Log.e(TAG, "Facebook onSuccess");
                    }
                    @Override
                    public void onCancel() {
                        Log.e(TAG, "Facebook has been cancelled");
                    }
                    @Override
                    public void onError(FacebookException error) {
                        // The toast text comes from the translated not_available string; the log
                        // falls back to a fixed message when the exception or its message is
                        // missing.
                        Toast.makeText(context, ConfigurationsManager.getInstance(context).getTranslation(R.string.not_available),Toast.LENGTH_SHORT).show();
                        if(error != null && !StringUtils.isEmpty(error.getMessage())) {
                            Log.e(TAG, error.getMessage());
                        }
                        else {
                            Log.e(TAG, "unable to post on Facebook");
                        }
                    }
                });


        ShareOpenGraphObject.Builder builder = new ShareOpenGraphObject.Builder();

        String mediaType = null;
        String og_mediaType = null;

        // mediaType becomes the object's og:type value, and og_mediaType becomes the action's
        // property key and preview name; TV_EPISODE, for example, gives video.episode and
        // video:episode. Any other asset type leaves both null, so og:type is not written.
        switch (at) {
            case MOVIE:
                mediaType = "video.movie";
                og_mediaType = "video:movie";
                break;

            case TV_EPISODE:
                mediaType = "video.episode";
                og_mediaType = "video:episode";
                break;

            case TV_SHOW:
                mediaType = "video.tv_show";
                og_mediaType = "video:tv_show";
                break;

            case LIVE:
                mediaType = "video.other";
                og_mediaType = "video:other";
                break;

        }


        // Each property is written only when its input is non-null and non-empty, so a missing
        // field is left out rather than sent blank.
        if(!StringUtils.isEmpty(description)){
            builder.putString("og:description", description);
        }
        if(!StringUtils.isEmpty(mediaType)) {
            builder.putString("og:type", mediaType);
        }
        if(!StringUtils.isEmpty(shareThumbnailUrl)) {
            builder.putString("og:image", shareThumbnailUrl);
        }
        if(!StringUtils.isEmpty(title)) {
            builder.putString("og:title", title);
        }

        if(!StringUtils.isEmpty(videoUrl)) {
            // Only spaces are encoded, so "my clip.mp4" becomes "my%20clip.mp4" and every other
            // character passes through unchanged.
            builder.putString("og:url", videoUrl.replaceAll(" ", "%20"));
        }

        builder.putString("og:determiner", "auto");
        builder.putString("og:locale:alternate", "ro_ro");

        // The object is attached under og_mediaType, the same name the content below uses as its
        // preview property.
        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                .setActionType("video.wants_to_watch")
                .putObject(og_mediaType, builder.build())
                .build();

        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName(og_mediaType)
                .setAction(action)
                .build();


            ShareDialog.show(activity, content);
    }

}
