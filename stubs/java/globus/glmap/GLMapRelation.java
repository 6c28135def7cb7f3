// Stand-in for the map library's relation of member lines.
package globus.glmap;

public class GLMapRelation extends GLMapVectorObject {
    public final GLMapVectorObject[] members;

    public GLMapRelation(GLMapVectorObject... members) {
        this.members = members;
    }
}
