/*
 * Checks, under Robolectric, what a fresh MainActivity shows with no enrollment config: the
 * import, register, language and theme buttons are visible, the main group and the top menu and
 * logout buttons are hidden, and the language and theme buttons carry the English and
 * system-default labels.
 */
package local.ipvx.android

import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @Test
    fun noConfigShowsImportScreen() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (id in intArrayOf(R.id.importButton, R.id.registerButton, R.id.languageButton, R.id.themeButton))
            // isShown is false when the view or any of its ancestors is not visible, so a hidden
            // parent also fails this check.
            assertTrue(a.findViewById<View>(id).isShown)
        for (id in intArrayOf(R.id.mainGroup, R.id.topMenuButton, R.id.topLogoutButton))
            assertFalse(a.findViewById<View>(id).isShown)
        assertEquals(a.getString(R.string.lang_en), a.findViewById<Button>(R.id.languageButton).text)
        assertEquals(a.getString(R.string.theme_system), a.findViewById<Button>(R.id.themeButton).text)
    }
}
