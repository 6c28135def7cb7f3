// Stand-in for the map library's point: x is longitude, y latitude, in degrees.
package globus.glmap;

public class MapPoint {
    public double x, y;

    public MapPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
