/*
 * Java binding to the native glsearch library. Static helpers find map objects and relations near
 * a point, put objects into search categories, build addresses, and split, prepare and collate
 * words. Instances run searches that are configured before they start. Helpers that need
 * categories pass the shared GLSearchCategories to a private native overload, so Initialize must
 * run first or getShared throws IllegalStateException. An instance is built, configured through
 * its setters, then run by search or searchAsync. Word and collator handles are raw longs that
 * callers create and destroy in pairs.
 */
package globus.glsearch;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import globus.glmap.GLMapBBox;
import globus.glmap.GLMapInfo;
import globus.glmap.GLMapLocaleSettings;
import globus.glmap.GLMapRelation;
import globus.glmap.GLMapValue;
import globus.glmap.GLMapVectorObject;
import globus.glmap.GLMapVectorObjectList;
import globus.glmap.GLMapViewRenderer;
import globus.glmap.GLNativeObject;
import globus.glmap.MapPoint;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

public class GLSearch extends GLNativeObject {
    static {
        // Loads the native library when the class initialises, before any native method here runs;
        // GLSearchCategories does the same, and a repeated load in one class loader is ignored.
        loadLibrary();
    }

    /**
     * Plain int constants for GLSearchFilter.setMatchType; with SOURCE retention the IntDef only
     * guides lint, so any int still compiles and reaches native code.
     */
    @IntDef({MatchType.WORD_START, MatchType.WORD, MatchType.EXACT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MatchType {
        int WORD_START = 0;
        int WORD = 1;
        int EXACT = 2;
    }

    /**
     * Bit flags meant to be ORed together: ALL is 1|2|4|8 = 15, and EMPTY (0) selects no set,
     * which createWithQueryAndTag uses before adding its single tag.
     */
    @IntDef(flag = true,
            value = {TagSetMask.EMPTY, TagSetMask.NAME, TagSetMask.ALT_NAME,
                     TagSetMask.ADDRESS, TagSetMask.REGION, TagSetMask.ALL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TagSetMask {
        int EMPTY = 0;
        int NAME = 1;
        int ALT_NAME = 2;
        int ADDRESS = 4;
        int REGION = 8;
        int ALL = NAME | ALT_NAME | ADDRESS | REGION;
    }

    @IntDef({AddressStyle.LOCAL, AddressStyle.REGION, AddressStyle.STREET_REGION, AddressStyle.ALL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AddressStyle {
        int LOCAL = 0;
        int REGION = 1;
        int STREET_REGION = 2;
        int ALL = 3;
    }

    /**
     * Marks a long that holds a handle returned by PrepareWords; nothing checks this at runtime.
     */
    @Target({ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.SOURCE)
    @interface Words {}

    /**
     * Marks a long that holds a handle from CreateCollator or CreateNumericCollator.
     */
    @Target({ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.SOURCE)
    @interface Collator {}

    static void loadLibrary() {
        System.loadLibrary("glsearch");
    }

    /**
     * Loads the shared categories from the app assets. It must run before any member that reads
     * GLSearchCategories.getShared, including the GLSearch constructor. Calls after the first keep
     * the first instance.
     */
    public static void Initialize(@NonNull Context context)
    {
        GLSearchCategories.Initialize(context.getAssets());
    }

    /**
     * Public entry point that supplies the shared categories to the native lookup.
     */
    public static GLMapVectorObject MapObjectNearPoint(@NonNull GLMapViewRenderer mapView, @NonNull MapPoint pt, double maxDistance)
    {
        return MapObjectNearPoint(mapView, pt, maxDistance, GLSearchCategories.getShared());
    }

    private native static GLMapVectorObject MapObjectNearPoint(@NonNull GLMapViewRenderer mapView, @NonNull MapPoint pt, double maxDistance, @NonNull GLSearchCategories categories);
    public native static GLMapRelation[] RelationsNearPoint(@NonNull GLMapViewRenderer mapView, @NonNull MapPoint pt, double maxDistance, @Nullable GLSearchFilter[] filters);
    @Nullable
    public native static GLMapVectorObject LoadMergedRelationLines(GLMapRelation relation, boolean reverse, @Nullable GLMapInfo objectInfo);

    @Nullable
    public static GLSearchCategory GetSearchCategory(@NonNull GLMapVectorObject mapObject)
    {
        return GetSearchCategory(mapObject, GLSearchCategories.getShared());
    }
    private native static GLSearchCategory GetSearchCategory(@NonNull GLMapVectorObject mapObject, @NonNull GLSearchCategories categories);

    @Nullable
    public static SparseArray<GLMapValue> MatchedCategoryTags(@NonNull GLMapVectorObject object)
    {
        return MatchedCategoryTags(object, GLSearchCategories.getShared());
    }

    private native static SparseArray<GLMapValue> MatchedCategoryTags(@NonNull GLMapVectorObject object, @NonNull GLSearchCategories categories);

    @Nullable
    public native static GLMapValue GetAddress(@NonNull GLMapVectorObject object, @AddressStyle int style, @NonNull GLMapLocaleSettings locale);
    @Nullable
    public native static GLMapValue[] LocalizedAddressNames(@NonNull GLMapVectorObject object, @NonNull GLMapLocaleSettings locale);

    // Слова
    @NonNull
    public native static String[] SplitByWords(@NonNull String sentence);
    /**
     * Returns a native handle for the prepared words, used by FindWords and released only through
     * DestroyWords.
     */
    public native static long PrepareWords(@Collator long collator, @NonNull String[] words);
    public native static void DestroyWords(@Words long words);
    @Nullable
    public native static GLMapValue FindWords(@Words long words, @NonNull String locale, @Collator long collator);

    // Для сравнения
    public native static long CreateCollator();
    public native static long CreateNumericCollator();
    public native static void DestroyCollator(@Collator long collator);
    // Возвращает 0, если s1 равен s2, <0, если s1 расположен перед s2, >0, если s1 расположен после s2.
    public native static int Collate(@Collator long collator, @Nullable String s1, @Nullable String s2);

    @Nullable
    public static GLMapVectorObject Nearest(double lat, double lon, double maxDist, @Nullable List<GLSearchFilter> filters)
    {
        return Nearest(lat, lon, maxDist, filters, GLSearchCategories.getShared());
    }

    private native static GLMapVectorObject Nearest(double lat, double lon, double maxDist, @Nullable List<GLSearchFilter> filters, @NonNull GLSearchCategories categories);


    /**
     * create allocates the native search object whose handle the base class holds. setCategories
     * then attaches the shared set, so this constructor throws IllegalStateException if Initialize
     * has not run.
     */
    public GLSearch()
    {
        super(create());
        setCategories(GLSearchCategories.getShared());
    }

    native static long create();
    protected native long getDisposeFunction();

    private native void setCategories(@NonNull GLSearchCategories categories);
    /**
     * Configuration setters on the native search object, called between construction and search or
     * searchAsync.
     */
    public native void setTiles(@NonNull long[] tiles);
    public native void setLocaleSettings(@NonNull GLMapLocaleSettings locale);
    public native void setLimit(int limit);
    public native void setBBox(@NonNull GLMapBBox bBox);
    public native void setCenter(@NonNull MapPoint pt);
    public native void addFilter(@NonNull GLSearchFilter filter);
    public native void setNeedEnclosingAreas(boolean needEnclosingAreas);
    public native void setObjectTypes(int objectTypes);   // GLMapVectorCascadeObjectType
    /**
     * Results, which may be null, reach the callback instead of being returned; search below is
     * the blocking form and returns a non-null list.
     */
    public native void searchAsync(@NonNull ResultsCallback callback);
    @NonNull
    public native GLMapVectorObjectList search();

    public interface ResultsCallback {
        void onResults(@Nullable GLMapVectorObjectList results);
    }

    /**
     * Lets merge ask, for each custom object, its category and its location; either answer may be
     * null.
     */
    public interface CustomObjectInfoCallback {
        @Nullable
        GLSearchCategory getCustomObjectCategory(@NonNull Object object);
        @Nullable
        MapPoint getCustomObjectLocation(@NonNull Object object);
    }
    // Объединяет найденные объекты с пользовательскими объектами
    public native Object[] merge(@NonNull GLMapVectorObjectList objects, @NonNull List<Object> custom, @NonNull CustomObjectInfoCallback callback);
    public native void cancel();
}
