// Stand-in for Google Play services' com.google.android.gms.plus.PlusOneButton: an empty view.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
