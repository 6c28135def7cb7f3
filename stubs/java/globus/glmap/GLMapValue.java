// Stand-in for the map library's tag value.
package globus.glmap;

public record GLMapValue(String value) {
    public String getString() {
        return value;
    }

    public void close() {
    }
}
