/*
 * Builds and holds the single process-wide category set from two app assets, which are read fully
 * into byte arrays and parsed natively. Initialize, reached through GLSearch.Initialize, sets it
 * once. Before that, getShared throws IllegalStateException; afterwards it returns the set.
 * Lookups on the set run in native code.
 */
package globus.glsearch;

import android.content.res.AssetManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import globus.glmap.GLMapLocaleSettings;
import globus.glmap.GLNativeObject;

import java.io.IOException;
import java.io.InputStream;

public class GLSearchCategories  extends GLNativeObject {
    static {
        GLSearch.loadLibrary();
    }

    private static GLSearchCategories shared = null;

    static void Initialize(@NonNull AssetManager assetManager)
    {
        // Only the first successful call reads the assets; later calls return at once.
        if (shared == null) {
            try {
                InputStream inputStream = assetManager.open("categories");
                byte[] bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
                inputStream.close();
                // The second asset is read the same way and passed to native code as icuData.
                inputStream = assetManager.open("icudt71l.dat");
                byte[] icuData = new byte[inputStream.available()];
                inputStream.read(icuData);
                inputStream.close();
                shared = CreateFromBytes(bytes, icuData);
            } catch (IOException e) {
                // A failed asset read surfaces as an unchecked exception and leaves shared null.
                throw new IllegalStateException(e);
            }
        }
    }

    private GLSearchCategories(long handle) {
        super(handle);
    }
    protected native long getDisposeFunction();

    @NonNull
    public static GLSearchCategories getShared()
    {
        if (shared == null)
            throw new IllegalStateException("Call GLSearch.Initialize before using this method.");
        return shared;
    }

    private native static GLSearchCategories CreateFromBytes(byte[] bytes, byte[] icuData);
    @NonNull
    public native GLSearchCategory[] getTop();
    @Nullable
    public native GLSearchCategory[] getStartedWith(@NonNull String[] words, @NonNull GLMapLocaleSettings locale);
    @Nullable
    public native GLSearchCategory findByName(@NonNull String name);
    @Nullable
    public native GLSearchCategory findByIconName(@NonNull String icon);
}
