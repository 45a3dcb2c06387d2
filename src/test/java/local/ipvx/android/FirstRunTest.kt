package local.ipvx.android

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @Test
    fun noConfigShowsImportScreen() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.importGroup).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.topMenuButton).visibility)
    }
}
