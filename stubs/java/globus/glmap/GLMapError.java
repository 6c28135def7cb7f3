// Stand-in for the map library's error.
package globus.glmap;

public record GLMapError(int code, String message) {
}
