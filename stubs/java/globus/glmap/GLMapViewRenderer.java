// Stand-in for the map library's renderer, which draws nothing here.
package globus.glmap;

public class GLMapViewRenderer {
}
