package globus.glsearch;

import androidx.annotation.NonNull;

import globus.glmap.GLNativeObject;

import java.util.List;

public class GLSearchFilter extends GLNativeObject {

    GLSearchFilter(long handle) {
        super(handle);
    }

    @Override
    protected native long getDisposeFunction();

    /** Создает фильтр поиска по ключу. По умолчанию включены все наборы тегов. */
    @NonNull
    public static GLSearchFilter createWithQuery(@NonNull String key) {
        // Mask 15 searches the name, alt name, address and region tag sets.
        return createWithQuery(key, GLSearch.TagSetMask.ALL);
    }

    /** Создает фильтр поиска по ключу с заданной маской наборов тегов. */
    public native static GLSearchFilter createWithQuery(@NonNull String key, @GLSearch.TagSetMask int tagSetMask);

    /**
     * Создает фильтр поиска по ключу с пустой маской наборов тегов и добавляет к нему тег.
     * */
    @NonNull
    public static GLSearchFilter createWithQueryAndTag(@NonNull String key, @NonNull String tag) {
        // Mask 0 is TagSetMask.EMPTY, so no tag set is enabled and the filter's tag comes only
        // from the addTag call below.
        GLSearchFilter rv = createWithQuery(key, GLSearch.TagSetMask.EMPTY);
        rv.addTag(tag);
        return rv;
    }

    public native static GLSearchFilter createWithCategory(@NonNull GLSearchCategory category);
    public native void addTagHash(int tagHash);
    public native void addTag(@NonNull String tag);
    /**
     * Adds each tag in list order through addTag. An empty list adds nothing.
     */
    public void addTags(@NonNull List<String> tags) {
        for (String s : tags)
            addTag(s);
    }
    public native void setMatchType(@GLSearch.MatchType int matchType);
}
