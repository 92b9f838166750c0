// Stand-in for Google Play services' com.google.android.gms.plus.PlusShare: the builder makes a
// plain ACTION_SEND intent.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

    private PlusShare() {
    }

    public static final class Builder {

        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private String text;
        private Uri contentUrl;

        public Builder(Activity activity) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text == null ? null : text.toString();
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            contentUrl = uri;
            return this;
        }

        /** The text, then the content URL on a line of its own. */
        public Intent getIntent() {
            StringBuilder shared = new StringBuilder();
            if (text != null) {
                shared.append(text);
            }
            if (contentUrl != null) {
                if (shared.length() > 0) {
                    shared.append('\n');
                }
                shared.append(contentUrl);
            }
            return new Intent(intent).putExtra(Intent.EXTRA_TEXT, shared.toString());
        }
    }
}
