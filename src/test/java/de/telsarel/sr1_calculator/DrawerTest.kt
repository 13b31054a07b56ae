/*
 * Checks the navigation drawer of MainActivity under Robolectric: how it opens and closes, and
 * what each menu item starts. Each test gets a fresh activity, since JUnit builds a new instance
 * for every test method. select opens the drawer without animation and runs an item as a tap
 * would. It then lets the close finish with settle and returns the intent the item started, or
 * null when none was started.
 */
package de.telsarel.sr1_calculator

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Vibrator
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    private val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)!!

    /** Lets the drawer's slide run to its end, as the frames of a real screen would. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        drawer.computeScroll()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun isOpen() = drawer.isDrawerOpen(GravityCompat.START)

    private fun select(itemId: Int): Intent? {
        drawer.openDrawer(GravityCompat.START, false)
        activity.findViewById<NavigationView>(R.id.nav_view)!!.menu.performIdentifierAction(itemId, 0)
        settle()
        // the drawer closes after every item
        assertFalse(isOpen())
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun menuButtonAndMenuKeyOpenTheDrawer() {
        activity.findViewById<View>(R.id.menu_button)!!.performClick()
        settle()
        assertTrue(isOpen())
        drawer.closeDrawer(GravityCompat.START, false)
        // onKeyDown must return true, meaning the activity handled the menu key.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)))
        settle()
        assertTrue(isOpen())
    }

    @Test
    fun headerShowsTheVersionName() {
        val header = activity.findViewById<NavigationView>(R.id.nav_view)!!.getHeaderView(0)
        assertEquals("Ver. 1.0", header.findViewById<TextView>(R.id.nav_header_version_number)!!.text.toString())
    }

    @Test
    fun backKeyClosesAnOpenDrawerFirst() {
        drawer.openDrawer(GravityCompat.START, false)
        // With the drawer open, back only closes it: the calculator stays on at 0. and the
        // activity does not finish.
        activity.onBackPressed()
        settle()
        assertFalse(isOpen())
        assertEquals("0.", Keys.display(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun closingTheDrawerReloadsTheSettings() {
        // Vibration is switched off in storage only. The setting reaches the calculator because
        // closing the drawer after an item reloads it, so the key press after select does not
        // vibrate.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putBoolean(activity.getString(R.string.should_vibrate), false).commit()
        select(R.id.nav_about)
        Keys.press(activity, "1")
        Thread.sleep(300)
        assertEquals(0, shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
    }

    @Test
    fun settingsAndAboutOpenTheirScreens() {
        assertEquals(PreferencesActivity::class.java.name, select(R.id.nav_preferences)!!.component!!.className)
        assertEquals(AboutActivity::class.java.name, select(R.id.nav_about)!!.component!!.className)
    }

    @Test
    fun storeLinksFallBackToTheWebWithoutAStoreApp() {
        // Robolectric records any started intent unless checkActivities is on, so the store scheme
        // is tried first and counts as started.
        assertEquals("market", select(R.id.nav_google_play)!!.data!!.scheme)
        assertEquals("market", select(R.id.nav_rate)!!.data!!.scheme)
        // only a browser is there
        val browser = ComponentName("org.example.browser", "Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW)
            .apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https") })
        // From here on, starting an intent that no activity handles throws. The market links
        // therefore fail, and the items fall back to web links, which only the browser above
        // accepts.
        shadowOf(activity.application).checkActivities(true)
        assertEquals("https", select(R.id.nav_google_play)!!.data!!.scheme)
        assertEquals("https", select(R.id.nav_more_apps)!!.data!!.scheme)
        // The rate item falls back to http, the other two to https.
        assertEquals("http", select(R.id.nav_rate)!!.data!!.scheme)
    }

    @Test
    fun mailItemsUseAChooserOrSayThatNoMailAppIsThere() {
        val chooser = select(R.id.nav_feedback)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // For a mailto link, the scheme-specific part is the address.
        assertEquals("feedback@calculator.example", mail.data!!.schemeSpecificPart)
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("Calculator, Ver. 1.0, "))

        shadowOf(activity.application).checkActivities(true)
        // No mail app is registered, so nothing starts and a toast reports it instead.
        assertNull(select(R.id.nav_translation))
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareSendsPlainText() {
        val share = select(R.id.nav_share)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(activity.getString(R.string.extra_text_nav_share), share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
