// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog: it shows nothing and
// only records what it was given.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

public final class ShareDialog {

    private static final List<ShareContent> shown = new ArrayList<ShareContent>();

    public ShareDialog(Activity activity) {
    }

    /** Every content type can be recorded. */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void show(ShareContent content) {
        synchronized (shown) {
            shown.add(content);
        }
    }

    /** What the dialogs were given, oldest first. */
    public static List<ShareContent> getShown() {
        synchronized (shown) {
            return new ArrayList<ShareContent>(shown);
        }
    }
}
