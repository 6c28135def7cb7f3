// Stand-in for the map library's list of found objects.
package globus.glmap;

public record GLMapVectorObjectList(GLMapVectorObject[] objects) {
    public int size() {
        return objects.length;
    }

    public GLMapVectorObject get(int index) {
        return objects[index];
    }
}
