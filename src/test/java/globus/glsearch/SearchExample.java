/*
 * Shows typical use of GLSearch: initialize it, register an offline map of three cafe-tagged
 * objects, search it for "caf" around a centre point, and print each result's name, category and
 * full English address. Initialize comes before new GLSearch(), and the map is added before
 * search() reads it.
 */
package globus.glsearch;

import globus.glmap.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app's part: hand the module a map, search it, print what it finds. */
@RunWith(RobolectricTestRunner.class)
public class SearchExample {
    /**
     * Puts a cafe at the given longitude on latitude 52.52, with a street made of its name plus
     * "weg", so each result has an address.
     */
    static GLMapVectorObject cafe(double lon, String name) {
        GLMapVectorObject cafe = new GLMapVectorObject(new MapPoint(lon, 52.52));
        cafe.setValueForKey("name", name);
        cafe.setValueForKey("amenity", "cafe");
        cafe.setValueForKey("addr:street", name + "weg");
        return cafe;
    }

    @Test
    public void searchCafes() {
        GLSearch.Initialize(RuntimeEnvironment.getApplication());
        // "Bar" is tagged as a cafe but has "caf" in neither its name nor its street.
        GLMapManager.AddMap(new GLMapInfo(1, cafe(13.41, "Cafe Blau"), cafe(13.401, "Café Rot"), cafe(13.4, "Bar")));
        GLSearch search = new GLSearch();
        search.addFilter(GLSearchFilter.createWithQuery("caf"));
        search.setCenter(new MapPoint(13.40, 52.52));
        GLMapVectorObjectList found = search.search();
        GLMapLocaleSettings en = new GLMapLocaleSettings("en");
        // Prints one line per result: name | category | address, with names in English.
        for (int i = 0; i < found.size(); i++)
            System.out.println(found.get(i).valueForKey("name").getString() + " | "
                    + GLSearch.GetSearchCategory(found.get(i)).localizedName(en).getString() + " | "
                    + GLSearch.GetAddress(found.get(i), GLSearch.AddressStyle.ALL, en).getString());
    }
}
