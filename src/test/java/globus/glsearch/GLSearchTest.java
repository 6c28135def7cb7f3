/*
 * Exercises the GLSearch module against one small offline map that setUp builds once: named
 * objects placed a set number of metres from CENTER near Berlin, tagged through tagged(), and
 * registered with GLMapManager as map 1. Each test drives a GLSearch, a GLSearchFilter, the shared
 * GLSearchCategories or a GLSearchRequest, then turns what comes back into one comma-joined string
 * with names() and compares it to an expected list. Asynchronous calls report through Answer, a
 * blocking queue the test thread polls, so results from callback threads arrive in order. The
 * fixture objects are static and shared by all tests.
 */
package globus.glsearch;

import static globus.glsearch.GLSearch.*;
import static globus.glsearch.GLSearchFilter.*;
import static globus.glsearch.GLSearchRequestType.*;
import static org.junit.Assert.*;

import globus.glmap.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Calls on one offline map, in metres around CENTER. */
@RunWith(RobolectricTestRunner.class)
public class GLSearchTest {
    /**
     * Locales for category and address names; DE is expected to make lookups prefer German
     * variants such as addr:city:de.
     */
    static final GLMapLocaleSettings EN = new GLMapLocaleSettings("en"), DE = new GLMapLocaleSettings("de");
    /**
     * CENTER is at(0, 0), that is longitude 13.4 and latitude 52.52, and every fixture distance is
     * measured from it.
     */
    static final MapPoint CENTER = at(0, 0);
    /**
     * Kept across tests: cafe lies 50 m west, stop 20 m east and pizza 100 m south of CENTER.
     */
    static GLMapVectorObject cafe, stop, pizza;
    static GLMapRelation bus;
    GLSearchCategories categories;

    /**
     * Turns metre offsets into degrees at 67680 m per degree of longitude and 111195 m per degree
     * of latitude; at(-50, 0) gives x = 13.4 − 50/67680 ≈ 13.39926 and y = 52.52.
     */
    static MapPoint at(double east, double north) {
        return new MapPoint(13.4 + east / 67680.0, 52.52 + north / 111195.0);
    }

    /**
     * Reads "key=value|key=value" text; each part must contain "=", or index [1] throws, and only
     * the text up to a second "=" becomes the value.
     */
    static GLMapVectorObject tagged(GLMapVectorObject object, String tags) {
        for (String tag : tags.split("\\|"))
            object.setValueForKey(tag.split("=")[0], tag.split("=")[1]);
        return object;
    }

    @Before
    public void setUp() {
        // Runs before every test, because GLSearch cannot be constructed before Initialize (see
        // GuardTest).
        GLSearch.Initialize(RuntimeEnvironment.getApplication());
        categories = GLSearchCategories.getShared();
        // AddMap only appends to a static array, so the fixtures and map 1 are made on the first
        // test alone; without this guard each test would add another copy of every object.
        if (cafe != null)
            return;
        cafe = tagged(new GLMapVectorObject(at(-50, 0)), "name=Café Central|amenity=cafe|addr:street=Hauptstraße"
                + "|addr:housenumber=5|addr:city=Berlin|addr:country=Germany");
        stop = tagged(new GLMapVectorObject(at(20, 0)), "name=Platz|highway=bus_stop");
        pizza = tagged(new GLMapVectorObject(at(0, -100)), "name=Pizza|amenity=restaurant|addr:city=Roma|addr:city:de=Rom");
        // The two member lines share the point at(100, 400), which the relation tests rely on for
        // hit testing and merging.
        bus = (GLMapRelation) tagged(new GLMapRelation(new GLMapVectorObject(at(0, 400), at(100, 400)),
                new GLMapVectorObject(at(200, 400), at(100, 400))), "name=Bus|type=route|route=bus");
        // Map 1 also holds the relation's member lines and Cafe Luna, 150 m north, which no field
        // refers to.
        GLMapManager.AddMap(new GLMapInfo(1, cafe, stop, pizza, bus.members[0], bus.members[1], bus,
                tagged(new GLMapVectorObject(at(0, 150)), "name=Cafe Luna|amenity=cafe")));
    }

    /** Names of map objects and categories, strings of values. */
    static String names(Object... objects) {
        StringJoiner names = new StringJoiner(", ");
        for (Object o : objects) {
            // Vector objects become their name tag, categories their English name, anything else
            // itself; an object without a name tag, or a null argument, prints as "null".
            o = o instanceof GLMapVectorObject ? ((GLMapVectorObject) o).valueForKey("name")
                    : o instanceof GLSearchCategory ? ((GLSearchCategory) o).localizedName(EN) : o;
            names.add(o instanceof GLMapValue ? ((GLMapValue) o).getString() : String.valueOf(o));
        }
        return names.toString();
    }

    static String names(GLMapVectorObjectList list) {
        // A null list prints as "cancelled", which is how a cancelled async search shows up in
        // searchesAsyncAndCancels.
        return list == null ? "cancelled" : names(java.util.stream.IntStream.range(0, list.size()).mapToObj(list::get).toArray());
    }

    static GLSearch search(GLSearchFilter filter, int matchType) {
        GLSearch search = new GLSearch();
        search.setCenter(CENTER);
        // The match type is set on the filter before it is added; 0 passes none of the MatchType
        // constants.
        filter.setMatchType(matchType);
        search.addFilter(filter);
        return search;
    }

    /** Takes answers as names, or an error's message. */
    static class Answer extends LinkedBlockingQueue<String> implements ResultsCallback, GLSearchRequest.ResultsCallback {
        public void onResults(GLMapVectorObjectList results) {
            add(names(results));
        }

        public void onResult(GLMapVectorObjectList result) {
            add(names(result));
        }

        public void onError(GLMapError error) {
            add(error.message());
        }

        /**
         * Waits up to 10 s and returns null on timeout, so a call that never answers fails its
         * assertion instead of hanging.
         */
        String get() throws InterruptedException {
            return poll(10, TimeUnit.SECONDS);
        }
    }

    static String request(boolean online, int type, String text, int limit, String... categories) throws InterruptedException {
        Answer answer = new Answer();
        // MapGeoPoint takes latitude first, so CENTER's y goes before its x.
        GLSearchRequest request = new GLSearchRequest(type, text, new MapGeoPoint(CENTER.y, CENTER.x), limit, null, categories);
        if (online)
            request.startOnline(answer);
        else
            request.startOffline(answer);
        return answer.get();
    }

    @Test
    public void browsesCategories() {
        assertEquals("Food, Transport", names(categories.getTop()));
        GLSearchCategory cafe = categories.findByIconName("cafe");
        assertEquals(cafe, categories.findByName("cafe"));
        assertEquals(cafe.hashCode(), categories.findByName("cafe").hashCode());
        // Food is a root, so cafe's grandparent is null and prints "null"; the German name keeps
        // its accent.
        assertEquals("Food, Café, null", names(cafe.getParent(), cafe.localizedName(DE), cafe.getParent().getParent()));
        assertEquals("Cafe, Restaurant", names(cafe.getParent().getChilds()));
        // Each prefix matches a word of "Bus stop" regardless of case, and that is the only
        // category expected.
        assertEquals("Bus stop", names(categories.getStartedWith(new String[]{"st", "BUS"}, EN)));
    }

    @Test
    public void objectCategoryHasTheMostMatchingTags() {
        GLMapVectorObject object = categories.findByName("cafe").getRefObject();
        // MatchedCategoryTags is keyed by the hashCode of the tag key, so "amenity".hashCode()
        // looks up the value matched for amenity.
        assertEquals("cafe", MatchedCategoryTags(object).get("amenity".hashCode()).getString());
        // Adds bus_route's tags to an object already tagged as a cafe; the category read back is
        // expected to be Bus route.
        categories.findByName("bus_route").fillObjectCategory(object);
        assertEquals("Bus route", names(GetSearchCategory(object)));
    }

    @Test
    public void filtersMatchByTypeAndTagSet() {
        // Expected in distance order, Café Central at 50 m before Cafe Luna at 150 m; WORD_START
        // lets "caf" match the accented word as well, while WORD below needs a whole word and
        // finds nothing.
        assertEquals("Café Central, Cafe Luna", names(search(createWithQuery("caf"), MatchType.WORD_START).search()));
        assertEquals("", names(search(createWithQuery("caf"), MatchType.WORD).search()));
        assertEquals("Pizza", names(search(createWithQueryAndTag("restaurant", "amenity"), MatchType.EXACT).search()));
        // With the ADDRESS tag set the query is matched against address tags, here the start of
        // addr:street.
        assertEquals("Café Central", names(search(createWithQuery("Hauptstr", TagSetMask.ADDRESS), 0).search()));
    }

    @Test
    public void searchesAsyncAndCancels() throws InterruptedException {
        // Completes by itself after 20 s, so a search that is never cancelled still lets the test
        // end.
        CompletableFuture<Void> open = new CompletableFuture<Void>().completeOnTimeout(null, 20, TimeUnit.SECONDS);
        // Map 2's only object blocks in keysAndValues until open completes, which keeps a search
        // of tile 2 running while cancel() is called.
        GLMapManager.AddMap(new GLMapInfo(2, new GLMapVectorObject() {
            @Override
            public String[] keysAndValues() {
                open.join();
                return super.keysAndValues();
            }
        }));
        GLSearch search = search(createWithQuery("caf"), 0);
        // The box spans 100 to 200 m north, so of tile 1 only Cafe Luna at 150 m lies inside it;
        // Café Central, at 0 m north, is left out.
        search.setBBox(new GLMapBBox(at(-60, 100), at(30, 200)));
        search.setTiles(new long[]{1});
        Answer answer = new Answer(), cancelled = new Answer();
        search.searchAsync(answer);
        assertEquals("Cafe Luna", answer.get());
        // The same Answer is reused; the second search's answer is read only after open has been
        // released.
        search.setTiles(new long[]{2});
        search.searchAsync(answer);
        search.cancel();
        // GLSearchRequest.cancel takes the value startOffline returns, so this request is
        // cancelled right after it starts.
        GLSearchRequest.cancel(new GLSearchRequest(Search, "x", null, 0, null, null).startOffline(cancelled));
        open.complete(null);
        // The cancelled search reports a null list, printed "cancelled", and the cancelled request
        // reports an error whose message is "Cancelled".
        assertEquals("cancelled, Cancelled", names(answer.get(), cancelled.get()));
    }

    @Test
    public void mergesLocatedCustomObjectsOfTheCategory() {
        GLSearch search = search(createWithCategory(categories.findByName("food")), 0);
        // "lost" has no location and "my stop" maps to bus_stop, outside food, so neither is
        // expected; "my cafe" at 120 m falls between Pizza at 100 m and Cafe Luna at 150 m.
        Object[] merged = search.merge(search.search(), List.of("my cafe", "lost", "my stop"), new CustomObjectInfoCallback() {
            public GLSearchCategory getCustomObjectCategory(Object o) {
                return categories.findByName(o.equals("my stop") ? "bus_stop" : "cafe");
            }

            public MapPoint getCustomObjectLocation(Object o) {
                return o.equals("lost") ? null : at(0, 120);
            }
        });
        assertEquals("Café Central, Pizza, my cafe, Cafe Luna", names(merged));
    }

    @Test
    public void findsNearestWithinMaxDistance() {
        // Nearest takes latitude first; within 100 m the stop at 20 m wins, the cafe filter skips
        // it for cafe at 50 m, and a 10 m limit leaves nothing.
        assertSame(stop, Nearest(CENTER.y, CENTER.x, 100, null));
        assertSame(cafe, Nearest(CENTER.y, CENTER.x, 100, List.of(createWithCategory(categories.findByName("cafe")))));
        assertNull(Nearest(CENTER.y, CENTER.x, 10, null));
    }

    @Test
    public void findsObjectAndRelationsNearPoint() {
        // at(100, 400) is the point both members share, and a 30 m radius is expected to return
        // the relation, not a member.
        assertSame(bus, MapObjectNearPoint(new GLMapViewRenderer(), at(100, 400), 30));
        // at(150, 420) lies 20 m north of the second member's line, inside the 30 m radius.
        assertEquals("Bus", names(RelationsNearPoint(new GLMapViewRenderer(), at(150, 420), 30, null)));
        GLMapVectorObject merged = LoadMergedRelationLines(bus, true, null);
        // The lines are joined at their shared point into 3 points, expected to begin at at(200,
        // 400).
        assertEquals("Bus, 3, " + at(200, 400).x, names(merged, merged.points.length, merged.points[0].x));
        // Given a map holding only the second member, the result is expected to have just its 2
        // points.
        assertEquals(2, LoadMergedRelationLines(bus, false, new GLMapInfo(5, bus.members[1])).points.length);
    }

    @Test
    public void buildsAddresses() {
        // names() also joins with ", ", so the first value is "Hauptstraße 5, Berlin, Germany" and
        // the second "Hauptstraße, Berlin".
        assertEquals("Hauptstraße 5, Berlin, Germany, Hauptstraße, Berlin",
                names(GetAddress(cafe, AddressStyle.ALL, EN), GetAddress(cafe, AddressStyle.STREET_REGION, EN)));
        // Pizza has no street or house number, so LOCAL gives null; REGION in German picks
        // addr:city:de.
        assertEquals("null, Rom", names(GetAddress(pizza, AddressStyle.LOCAL, DE), GetAddress(pizza, AddressStyle.REGION, DE)));
        // With no English variant the plain addr:city "Roma" is expected.
        assertEquals("Roma", names(LocalizedAddressNames(pizza, EN)));
    }

    @Test
    public void splitsByWords() {
        // Repeated spaces, the comma, "&" and "!" are expected to yield no words.
        assertEquals("Café, Bar, Grill", names(SplitByWords("Café,  Bar & Grill!")));
    }

    @Test
    public void collates() {
        long plain = CreateCollator(), numeric = CreateNumericCollator();
        assertEquals(0, Collate(plain, "cafe", "Café"));
        // The plain collator compares "2" with "1" character by character, so "item 2" sorts after
        // "item 10"; the numeric one compares 2 with 10 as numbers.
        assertTrue(Collate(plain, "item 2", "item 10") > 0 && Collate(numeric, "item 2", "item 10") < 0);
        // null is expected to sort before the empty string and to equal another null.
        assertTrue(Collate(plain, null, "") < 0 && Collate(plain, null, null) == 0);
    }

    @Test
    public void findsPreparedWords() {
        // Collators and prepared words are native handles held as longs; the words handle is freed
        // with DestroyWords.
        long collator = CreateCollator(), words = PrepareWords(collator, new String[]{"caf"});
        // The same prepared prefix is expected to find the English word Cafe and the German Café.
        assertEquals("Cafe, Café", names(FindWords(words, "en", collator), FindWords(words, "de", collator)));
        DestroyWords(words);
    }

    @Test
    public void offlineRequestsMatchAndKeepCategories() throws InterruptedException {
        // Autocomplete matches "caf" as a word start, while Search needs a whole word and finds
        // nothing.
        assertEquals("Café Central, Cafe Luna", request(false, Autocomplete, "caf", 5));
        assertEquals("", request(false, Search, "caf", 5));
        // Empty text with category food and limit 1 keeps only the nearest food object.
        assertEquals("Café Central", request(false, Search, "", 1, "food"));
        // An unknown category arrives through onError, whose message Answer records.
        assertEquals("Unknown category: nosuch", request(false, Search, "", 0, "nosuch"));
    }

    @Test
    public void onlineRequestAnswersFromTheOfflineMaps() throws InterruptedException {
        // Starting online is expected to give the same answer as offline for this map.
        assertEquals("Café Central, Cafe Luna", request(true, Autocomplete, "caf", 5));
    }
}
