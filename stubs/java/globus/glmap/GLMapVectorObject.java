// Stand-in for the map library's object: 1 point, a line, or an area (first point = last).
package globus.glmap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class GLMapVectorObject {
    public MapPoint[] points;
    private final Map<String, String> tags = new LinkedHashMap<>();

    public GLMapVectorObject(MapPoint... points) {
        this.points = points;
    }

    public void setValueForKey(String key, String value) {
        tags.put(key, value);
    }

    public GLMapValue valueForKey(String key) {
        return tags.containsKey(key) ? new GLMapValue(tags.get(key)) : null;
    }

    /** For native code: key, value, key, value... */
    public String[] keysAndValues() {
        return tags.entrySet().stream().flatMap(tag -> Stream.of(tag.getKey(), tag.getValue())).toArray(String[]::new);
    }
}
