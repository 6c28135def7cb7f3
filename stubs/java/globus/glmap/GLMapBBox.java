// Stand-in for the map library's bounding box.
package globus.glmap;

public record GLMapBBox(MapPoint min, MapPoint max) {
}
