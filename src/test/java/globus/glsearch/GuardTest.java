/*
 * Expects that constructing a GLSearch throws IllegalStateException when GLSearch.Initialize has
 * not run in this JVM.
 */
package globus.glsearch;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Its own JVM, where Initialize never ran. */
@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    @Test
    public void sharedCategoriesNeedInitialize() {
        Assert.assertThrows(IllegalStateException.class, GLSearch::new);
    }
}
