// Stand-in for the map library's geographic point, in degrees, equal by value.
package globus.glmap;

public record MapGeoPoint(double lat, double lon) {
}
