/*
 * Checks that ServiceLoader.load finds the implementation registered for an interface and returns
 * that same instance on later calls. It also checks that an interface nothing registers gives
 * null.
 */
package me.vd.lib.service.loader

import android.app.Application
import me.vd.lib.log.DTUtil
import me.vd.lib.log.api.IDataTracker
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServiceLoaderTest {

    /**
     * This interface is declared only inside this test, so no registration names it.
     */
    interface NotRegistered

    @Test
    fun loadGivesTheRegisteredTrackerOnce() {
        val tracker = ServiceLoader.load(IDataTracker::class.java)
        assertTrue(tracker is DTUtil)
        assertSame(tracker, ServiceLoader.load(IDataTracker::class.java))
    }

    @Test
    fun interfaceWithoutRegistrationGivesNull() {
        assertNull(ServiceLoader.load(NotRegistered::class.java))
    }
}
