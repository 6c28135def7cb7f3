// Stand-in for the map library's locale settings.
package globus.glmap;

public record GLMapLocaleSettings(String... localesOrder) {
}
