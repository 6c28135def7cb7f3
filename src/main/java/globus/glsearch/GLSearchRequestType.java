package globus.glsearch;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Source retention means only compile-time checks apply. At runtime, type is a plain int.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface GLSearchRequestType {
    /**
     * Search request type for all search results.
     */
    int Search = 0;

    /**
     * Search request type for autocomplete results.
     */
    int Autocomplete = 1;
}
