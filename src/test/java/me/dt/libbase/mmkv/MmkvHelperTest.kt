/*
 * Checks MmkvHelper's defaults for unset keys, and that string, boolean, int and long values
 * written through one instance read back after setup runs again. It also checks that an Int
 * written under a key is read back by getLong. init must run before getInstance is used.
 */
package me.dt.libbase.mmkv

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MmkvHelperTest {

    @Test
    fun valuesSurviveANewHelperWithCallersDefaults() {
        val context = RuntimeEnvironment.getApplication()
        MmkvHelper.init(context)
        // Unset keys give the defaults the callers pass (RetrofitClient, FileListFragment, VDApplication).
        assertEquals("https://cdn.example/vu/", MmkvHelper.getInstance().getString("KEY_HOST", "https://cdn.example/vu/"))
        assertTrue(MmkvHelper.getInstance().getBoolean("key_first_open_local_page", true))
        // An unset int with no default reads as 0, which the increment below turns into 1.
        assertEquals(0, MmkvHelper.getInstance().getInt("KEY_OPEN_TIME"))

        MmkvHelper.getInstance().put("KEY_OPEN_TIME", MmkvHelper.getInstance().getInt("KEY_OPEN_TIME") + 1)
        // The value exceeds Int's maximum of 2,147,483,647, so reading it back unchanged shows
        // that the long is stored without narrowing.
        MmkvHelper.getInstance().put("key_private_folder_pwd_error_end_time", 1700000060000L)
        MmkvHelper.getInstance().putBoolean("key_first_open_local_page", false)
        MmkvHelper.getInstance().put("KEY_HOST", "http://127.0.0.1:8080/")

        // Running setup again and then reading through getInstance checks that the writes above
        // persist beyond the first helper.
        MmkvHelper.setup(context)
        assertEquals(1, MmkvHelper.getInstance().getInt("KEY_OPEN_TIME"))
        assertEquals(1700000060000L, MmkvHelper.getInstance().getLong("key_private_folder_pwd_error_end_time"))
        assertFalse(MmkvHelper.getInstance().getBoolean("key_first_open_local_page", true))
        // kv() reads the same store as getInstance; here its empty default is overridden by the
        // stored value.
        assertEquals("http://127.0.0.1:8080/", MmkvHelper.kv().getString("KEY_HOST", ""))

        // PrivateFolderManager resets the end time with an Int 0 and reads it back as a Long.
        MmkvHelper.getInstance().put("key_private_folder_pwd_error_end_time", 0)
        // An Int 0 written under a key that held a Long must read back as 0L, not as the old
        // value.
        assertEquals(0L, MmkvHelper.getInstance().getLong("key_private_folder_pwd_error_end_time"))
    }
}
