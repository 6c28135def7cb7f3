package globus.glsearch;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In a JVM of its own: Initialize never ran. */
@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    @Test
    public void sharedCategoriesNeedInitialize() {
        assertThrows(IllegalStateException.class, GLSearch::new);
    }
}
