// Stand-in for the TourGuide library's tourguide.tourguide.Overlay.
package tourguide.tourguide;

import android.view.animation.Animation;

public class Overlay {

    /**
     * Only the animations are kept here, while the library's Overlay also takes a background
     * colour and a hole style.
     */
    Animation enterAnimation;
    Animation exitAnimation;

    public Overlay setEnterAnimation(Animation enterAnimation) {
        this.enterAnimation = enterAnimation;
        return this;
    }

    public Overlay setExitAnimation(Animation exitAnimation) {
        this.exitAnimation = exitAnimation;
        return this;
    }
}
