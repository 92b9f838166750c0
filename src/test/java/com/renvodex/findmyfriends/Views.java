package com.renvodex.findmyfriends;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/** Finds views the way a user sees them: a shown button by its text. */
final class Views {

	static Button button(View view, String text) {
		if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
