/*
 * Wraps one native search category, giving its localized name, its icon, its parent and children
 * in a tree, and a reference object; it can also fill a map object's category. Equality and
 * hashCode are both answered by native code, not by Java reference.
 */
package globus.glsearch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import globus.glmap.GLMapLocaleSettings;
import globus.glmap.GLMapValue;
import globus.glmap.GLMapVectorObject;
import globus.glmap.GLNativeObject;

public class GLSearchCategory extends GLNativeObject {

    private GLSearchCategory(long handle) {
        super(handle);
    }
    @Override
    protected native long getDisposeFunction();

    @Nullable
    public native GLMapValue localizedName(GLMapLocaleSettings locale);
    @Nullable
    public native String getIconName();
    @Nullable
    public native GLSearchCategory getParent();
    public native GLSearchCategory[] getChilds();
    @NonNull
    public native GLMapVectorObject getRefObject();

    public native void fillObjectCategory(@NonNull GLMapVectorObject object);

    @Override
    public native int hashCode();

    /**
     * instanceof rejects null and other types, so nativeEquals only ever receives a
     * GLSearchCategory.
     */
    public boolean equals(@Nullable Object o) {
        if (!(o instanceof GLSearchCategory))
            return false;
        return nativeEquals((GLSearchCategory)o);
    }
    private native boolean nativeEquals(GLSearchCategory other);
}
