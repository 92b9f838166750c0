// Stand-in for the TourGuide library's tourguide.tourguide.ToolTip.
package tourguide.tourguide;

import android.view.Gravity;

public class ToolTip {

    String title;
    String description;
    int gravity = Gravity.CENTER;

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }

    /** Gravity.TOP puts the tooltip above its view; otherwise it goes below. */
    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }
}
