package globus.glsearch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import globus.glmap.GLMapValue;

/**
 * The `GLSearchDisplayInfo` structure represents the displayable information for search results.
 * This information can be used to display search results in a user interface.
 */
public final class GLSearchDisplayInfo implements AutoCloseable {
    /** Primary display text, optional. */
    public final @Nullable GLMapValue title;

    /** Secondary display text, optional. */
    public final @Nullable GLMapValue secondaryText;

    /** Feature types, e.g., ['restaurant']. */
    public final @NonNull String[] types;

    /** Category of the result, optional. */
    public final @Nullable GLSearchCategory category;

    /**
     * Package-private. Keeps the passed objects as given, and close() later releases title,
     * secondaryText and category.
     */
    GLSearchDisplayInfo(@Nullable GLMapValue title, @Nullable GLMapValue secondaryText,
                        @NonNull String[] types, @Nullable GLSearchCategory category) {
        this.title = title;
        this.secondaryText = secondaryText;
        this.types = types;
        this.category = category;
    }

    @Override
    public void close() {
        // Each field is null-checked on its own, so a missing title still lets the others close.
        // The types strings need no release.
        if (title != null) {
            title.close();
        }

        if (secondaryText != null) {
            secondaryText.close();
        }

        if (category != null) {
            category.close();
        }
    }
}
