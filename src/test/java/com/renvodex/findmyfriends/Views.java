package com.renvodex.findmyfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/** Finds and checks views the way a user sees them: a shown button by its text, a view seen whole. */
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

	// The laid-out view is seen across its whole width, inside every parent.
	static void assertShownWhole(View view) {
		Rect seen = new Rect();
		assertTrue(view.getGlobalVisibleRect(seen));
		assertEquals(view.getWidth(), seen.width());
	}
}
