// Stand-in for the map library's base of objects with a native handle.
package globus.glmap;

public abstract class GLNativeObject implements AutoCloseable {
    protected long handle;

    protected GLNativeObject(long handle) {
        this.handle = handle;
    }

    protected abstract long getDisposeFunction();

    @Override
    public void close() {
        if (handle != 0 && getDisposeFunction() != 0)
            dispose(getDisposeFunction(), handle);
        handle = 0;
    }

    private static native void dispose(long function, long handle);
}
