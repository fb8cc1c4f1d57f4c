// Stand-in for the Facebook sharing SDK: keeps what it was asked to share; no account is ever signed in.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphContent;

/**
 * Shares content from an activity. No account is signed in on this host, so every share fails:
 * show keeps the content and answers the callback of the dialog made last for that activity with
 * onError, posted on the main Looper as a real dialog's result would come later.
 */
public final class ShareDialog {
    /** Made last and not yet shown with; its callback gets the next show's result. */
    private static ShareDialog pendingDialog;
    private static ShareOpenGraphContent lastSharedContent;

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
        synchronized (ShareDialog.class) {
            pendingDialog = this;
        }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public static void show(Activity activity, ShareOpenGraphContent content) {
        final FacebookCallback<Sharer.Result> callback;
        synchronized (ShareDialog.class) {
            lastSharedContent = content;
            if (pendingDialog != null && pendingDialog.activity == activity) {
                callback = pendingDialog.callback;
                pendingDialog = null;
            } else {
                callback = null;
            }
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new FacebookException("No account is signed in to share with"));
                }
            });
        }
    }

    /**
     * What the last show was asked to share, or null before the first.
     */
    public static synchronized ShareOpenGraphContent getLastSharedContent() {
        return lastSharedContent;
    }
}
