// Stand-in for the map library's manager: the offline maps that searches read.
package globus.glmap;

import java.util.Arrays;

public class GLMapManager {
    static volatile GLMapInfo[] maps = {};

    public static synchronized void AddMap(GLMapInfo map) {
        maps = Arrays.copyOf(maps, maps.length + 1);
        maps[maps.length - 1] = map;
    }
}
