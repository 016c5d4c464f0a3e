/*
 * Checks under Robolectric that the application the manifest names is an ElrorixApplication, that
 * its static context is set once it has started, and that getVersionCode reports 234.
 */
package net.elrorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElrorixApplicationTest {

    @Test
    public void theManifestsApplicationStartsAndKeepsItsState() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ElrorixApplication);
        assertNotNull(ElrorixApplication.getContext());
        assertEquals(234, ElrorixApplication.getVersionCode());
    }
}
