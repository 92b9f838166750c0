// Stand-in for the TourGuide library's tourguide.tourguide.Pointer. The stand-in draws no
// pointers.
package tourguide.tourguide;

public class Pointer {
}
