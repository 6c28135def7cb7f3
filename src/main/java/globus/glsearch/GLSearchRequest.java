package globus.glsearch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import globus.glmap.GLMapError;
import globus.glmap.GLMapVectorObjectList;
import globus.glmap.MapGeoPoint;

import java.util.Arrays;
import java.util.Objects;

/**
 * The `GLSearchRequest` class represents a search request.
 */
public final class GLSearchRequest {
    static {
        // Runs before the first constructor call or static native call, so the native methods are
        // loaded before they can be reached.
        GLSearch.loadLibrary();
    }

    /** Search string for the feature/address search. */
    public final @NonNull String text;

    /** Search type, see `GLSearchRequestType`. */
    public final @GLSearchRequestType int type;

    /** Center point for the search area. */
    public final @Nullable MapGeoPoint center;

    /** Maximum number of results. */
    public final int limit;

    /** List of locales in priority order for the search results. */
    public final @Nullable String[] locales;

    /** List of categories to search in. */
    public final @Nullable String[] categories;

    /**
     * Initializes the search request with search text.
     *
     * @param text Search string for the feature/address search.
     * @param type Search type, see `GLSearchRequestType`.
     */
    public GLSearchRequest(@GLSearchRequestType int type, @NonNull String text) {
        // Defaults are no center, limit 0, no locales and no categories.
        this(type, text, null, 0, null, null);
    }

    /**
     * Initializes the search request with search options.
     *
     * @param type Search type, see `GLSearchRequestType`.
     * @param text Search string for the feature/address search.
     * @param center Center point for the search area.
     * @param limit Maximum number of results.
     * @param locales List of locales in priority order for the search results.
     * @param categories List of categories to search in.
     */
    public GLSearchRequest(@GLSearchRequestType int type,@NonNull String text,
                           @Nullable MapGeoPoint center, int limit,
                           @Nullable String[] locales, @Nullable String[] categories) {
        // Arrays are stored without copying. Editing the caller's array later changes this
        // request, including its equals and hashCode.
        this.type = type;
        this.text = text;
        this.center = center;
        this.limit = limit;
        this.locales = locales;
        this.categories = categories;
    }

    /**
     * Result handler passed to startOnline or startOffline, with one method for results and one
     * for errors.
     */
    public interface ResultsCallback {
        /**
         * Called with the search results.
         */
        void onResult(@NonNull GLMapVectorObjectList result);

        /**
         * Called when an error has occurred.
         */
        void onError(@NonNull GLMapError error);
    }

    @Override
    public boolean equals(Object o) {
        // Also returns false for null. Because the class is final, this check matches an exact
        // class comparison.
        if (!(o instanceof GLSearchRequest)) {
            return false;
        }

        GLSearchRequest that = (GLSearchRequest) o;
        // deepEquals compares array contents, not identity. A null array equals only another null
        // array.
        return limit == that.limit && type == that.type
                && Objects.equals(text, that.text) && Objects.deepEquals(locales, that.locales)
                && Objects.equals(center, that.center) && Objects.deepEquals(categories, that.categories);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes by content, which matches deepEquals in equals, so equal requests
        // give equal hashes. A null array hashes to 0.
        return Objects.hash(type, text, Arrays.hashCode(locales), limit, center, Arrays.hashCode(categories));
    }

    /**
     * Starts online execution of the search request.
     *
     * @param callback Callback with results.
     * @return Search request ID. Use this ID to cancel the request.
     * @see #cancel
     * @see GLSearchRequestType
     */
    public long startOnline(@NonNull ResultsCallback callback) {
        // Native parameter order differs from the constructor: locales, limit, center, categories.
        // The shared categories are read on every call. Keep the returned ID for cancel.
        return startOnlineNative(text, type, locales, limit, center, categories, GLSearchCategories.getShared(), callback);
    }

    /**
     * Starts online execution of the search request.
     *
     * @param text Search string for the feature/address search.
     * @param type Search type, see `GLSearchRequestType`.
     * @param locales List of locales in priority order for the search results.
     * @param limit Maximum number of results.
     * @param center Center point for the search area.
     * @param categories List of categories to search in.
     * @param sharedCategories Shared `GLSearchCategories`.
     * @param callback Callback with results.
     * @return Search request ID. Use this ID to cancel the request.
     * @see #cancel
     * @see GLSearchRequestType
     */
    static native long startOnlineNative(@NonNull String text, @GLSearchRequestType int type,
                                         @Nullable String[] locales, int limit,
                                         @Nullable MapGeoPoint center, @Nullable String[] categories,
                                         @NonNull GLSearchCategories sharedCategories, @NonNull ResultsCallback callback);


    /**
     * Starts offline execution of the search request.
     *
     * @param callback Callback with results.
     * @return Search request ID. Use this ID to cancel the request.
     * @see #cancel
     * @see GLSearchRequestType
     */
    public long startOffline(@NonNull ResultsCallback callback) {
        // Same argument order as startOnline, and the same shared categories object. Keep the
        // returned ID for cancel.
        return startOfflineNative(text, type, locales, limit, center, categories, GLSearchCategories.getShared(), callback);
    }

    /**
     * Starts offline execution of the search request.
     *
     * @param text Search string for the feature/address search.
     * @param type Search type, see `GLSearchRequestType`.
     * @param locales List of locales in priority order for the search results.
     * @param limit Maximum number of results.
     * @param center Center point for the search area.
     * @param categories List of categories to search in.
     * @param sharedCategories Shared `GLSearchCategories`.
     * @param callback Callback with results.
     * @return Search request ID. Use this ID to cancel the request.
     * @see #cancel
     * @see GLSearchRequestType
     */
    static native long startOfflineNative(@NonNull String text, @GLSearchRequestType int type,
                                          @Nullable String[] locales, int limit,
                                          @Nullable MapGeoPoint center, @Nullable String[] categories,
                                          @NonNull GLSearchCategories sharedCategories, @NonNull ResultsCallback callback);

    /**
     * Cancels search request.
     * @param requestId Search request ID used to cancel the request.
     * @see GLSearchRequest#startOnline
     * @see GLSearchRequest#startOffline
     */
    public static native void cancel(long requestId);
}
