// Stand-in for the TourGuide library's tourguide.tourguide.Sequence.
package tourguide.tourguide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sequence {

    /** How the tour moves on: Overlay is a tap anywhere on the overlay. */
    public enum ContinueMethod {
        Overlay
    }

    final List<TourGuide> guides;
    final Overlay defaultOverlay;
    final ContinueMethod continueMethod;

    private Sequence(SequenceBuilder builder) {
        guides = new ArrayList<TourGuide>(builder.guides);
        defaultOverlay = builder.defaultOverlay;
        continueMethod = builder.continueMethod;
    }

    public static class SequenceBuilder {

        private final List<TourGuide> guides = new ArrayList<TourGuide>();
        private Overlay defaultOverlay;
        private ContinueMethod continueMethod = ContinueMethod.Overlay;

        public SequenceBuilder add(TourGuide... guides) {
            this.guides.addAll(Arrays.asList(guides));
            return this;
        }

        public SequenceBuilder setDefaultOverlay(Overlay overlay) {
            defaultOverlay = overlay;
            return this;
        }

        /** Pointers are not drawn by the stand-in, so the default pointer is not kept. */
        public SequenceBuilder setDefaultPointer(Pointer pointer) {
            return this;
        }

        public SequenceBuilder setContinueMethod(ContinueMethod continueMethod) {
            this.continueMethod = continueMethod;
            return this;
        }

        public Sequence build() {
            return new Sequence(this);
        }
    }
}
