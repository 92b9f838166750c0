// Stand-in for the TourGuide library's tourguide.tourguide.TourGuide: each tooltip's title and
// description are shown over its view, one after another.
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A step covers the activity's content with a dimmed overlay holding a card with the tooltip's
 * title and description, just below its view (above it for Gravity.TOP). A tap on the overlay
 * removes it and shows the next step.
 */
public class TourGuide {

    private final Activity activity;
    private ToolTip toolTip;
    private View target;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    /** Sets the view to explain; a sequence shows it when its turn comes. */
    public TourGuide playLater(View target) {
        this.target = target;
        return this;
    }

    public void playInSequence(Sequence sequence) {
        showStep(sequence, 0);
    }

    private void showStep(final Sequence sequence, final int index) {
        if (index >= sequence.guides.size()) {
            return;
        }
        final TourGuide step = sequence.guides.get(index);
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        final FrameLayout overlay = new FrameLayout(activity);
        // The library's overlay leaves a lit hole around the target view; this stub dims the whole
        // content view, the target included.
        overlay.setBackgroundColor(0x99000000);
        overlay.setClickable(true);
        if (step.toolTip != null) {
            overlay.addView(step.card(), step.cardPosition(content));
        }
        content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final Overlay style = sequence.defaultOverlay;
        if (style != null && style.enterAnimation != null) {
            overlay.startAnimation(style.enterAnimation);
        }
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sequence.continueMethod != Sequence.ContinueMethod.Overlay) {
                    return;
                }
                overlay.setOnClickListener(null);
                long exitMillis = 0;
                if (style != null && style.exitAnimation != null) {
                    overlay.startAnimation(style.exitAnimation);
                    exitMillis = style.exitAnimation.getDuration();
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        overlay.clearAnimation();
                        content.removeView(overlay);
                        showStep(sequence, index + 1);
                    }
                }, exitMillis);
            }
        });
    }

    private View card() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        card.setPadding(padding, padding, padding, padding);
        if (toolTip.title != null) {
            TextView title = new TextView(activity);
            title.setText(toolTip.title);
            title.setTextColor(Color.BLACK);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            card.addView(title);
        }
        if (toolTip.description != null) {
            TextView description = new TextView(activity);
            description.setText(toolTip.description);
            description.setTextColor(Color.DKGRAY);
            card.addView(description);
        }
        return card;
    }

    /** Below (or above) the target as it sits in the content view, or centred without one. */
    private FrameLayout.LayoutParams cardPosition(ViewGroup content) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (target == null) {
            params.gravity = Gravity.CENTER;
            return params;
        }
        int[] targetAt = new int[2];
        int[] contentAt = new int[2];
        target.getLocationInWindow(targetAt);
        content.getLocationInWindow(contentAt);
        int top = targetAt[1] - contentAt[1];
        if ((toolTip.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = Math.max(0, content.getHeight() - top);
        } else {
            params.gravity = Gravity.TOP;
            params.topMargin = Math.max(0, top + target.getHeight());
        }
        return params;
    }
}
