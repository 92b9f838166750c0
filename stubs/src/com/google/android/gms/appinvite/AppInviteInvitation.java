// Stand-in for Google Play services' com.google.android.gms.appinvite.AppInviteInvitation: the
// builder makes a plain ACTION_SEND intent carrying the invitation.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {

    private AppInviteInvitation() {
    }

    public static final class IntentBuilder {

        private final CharSequence title;
        private CharSequence message;
        private Uri deepLink;

        public IntentBuilder(CharSequence title) {
            this.title = title;
        }

        public IntentBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            this.deepLink = deepLink;
            return this;
        }

        /** Subject: the title; text: the message, then the deep link on a line of its own. */
        public Intent build() {
            StringBuilder text = new StringBuilder();
            if (message != null) {
                text.append(message);
            }
            if (deepLink != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(deepLink);
            }
            return new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title == null ? null : title.toString())
                    .putExtra(Intent.EXTRA_TEXT, text.toString());
        }
    }
}
