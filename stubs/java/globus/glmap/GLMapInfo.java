// Stand-in for the map library's offline map.
package globus.glmap;

public record GLMapInfo(long tileId, GLMapVectorObject... objects) {
}
