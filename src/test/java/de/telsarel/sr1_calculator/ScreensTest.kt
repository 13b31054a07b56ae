/*
 * Checks the app's other screens under Robolectric: the defaults stored after the first start, the
 * settings list, the about text, and the rear and inside views reached from the front panel. start
 * builds any activity through create, start and resume, with the given intent or an empty one.
 * preferences reads the same default store that the screens write, through the application
 * context.
 */
package de.telsarel.sr1_calculator

import android.app.Activity
import android.content.Intent
import android.preference.CheckBoxPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(
        org.robolectric.RuntimeEnvironment.getApplication())

    private fun <T : Activity> start(type: Class<T>, extras: Intent? = null): T =
        Robolectric.buildActivity(type, extras ?: Intent()).setup().get()

    /**
     * Checks the toolbar title, that the up arrow is turned on, and that tapping it finishes the
     * screen.
     */
    private fun assertToolbarWithUpArrow(activity: AppCompatActivity, toolbarId: Int, title: String) {
        assertEquals(title, activity.findViewById<Toolbar>(toolbarId)!!.title.toString())
        assertTrue(activity.supportActionBar!!.displayOptions and android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }

    private fun linksOf(view: TextView): Array<URLSpan> {
        // The text must use LinkMovementMethod, or its links could not be tapped. The spans then
        // come from the whole text.
        assertTrue(view.movementMethod is LinkMovementMethod)
        return (view.text as Spanned).getSpans(0, view.text.length, URLSpan::class.java)
    }

    @Test
    fun firstStartStoresTheSettingsDefaults() {
        // Starting the calculator stores the defaults, so each of the three settings must be
        // present and true.
        Robolectric.setupActivity(MainActivity::class.java)
        for (key in listOf(R.string.should_vibrate, R.string.should_play_sounds, R.string.should_show_note_on_rear_side)) {
            val name = org.robolectric.RuntimeEnvironment.getApplication().getString(key)
            assertTrue(name, preferences.contains(name) && preferences.getBoolean(name, false))
        }
    }

    @Test
    fun settingsScreenShowsAndStoresTheThreeSettings() {
        val activity = start(PreferencesActivity::class.java)
        // The settings fragment sits in preferences_container, and its screen holds the stored
        // checkboxes.
        val fragment = activity.fragmentManager.findFragmentById(R.id.preferences_container) as PreferenceFragment
        val screen = fragment.preferenceScreen
        assertEquals(3, screen.preferenceCount)
        val sounds = fragment.findPreference(activity.getString(R.string.should_play_sounds)) as CheckBoxPreference
        assertTrue(sounds.isChecked)
        // Unchecking writes the setting at once, which the read with a default of true then
        // proves.
        sounds.isChecked = false
        assertEquals(false, preferences.getBoolean(activity.getString(R.string.should_play_sounds), true))
        assertToolbarWithUpArrow(activity, R.id.toolbar_preferences, "Settings")
    }

    @Test
    fun aboutScreenHasLinks() {
        val activity = start(AboutActivity::class.java)
        assertTrue(linksOf(activity.findViewById(R.id.about_text)!!).isNotEmpty())
        assertToolbarWithUpArrow(activity, R.id.toolbar_info, "About")
    }

    @Test
    fun rearButtonOpensTheRearSideWhichLeadsBackAndInside() {
        val main = Robolectric.setupActivity(MainActivity::class.java)
        main.findViewById<View>(R.id.rear_button)!!.performClick()
        val toRear = shadowOf(main).nextStartedActivity
        assertEquals(RearSideActivity::class.java.name, toRear.component!!.className)
        // The rear side is started with a positive width extra.
        assertTrue(toRear.getIntExtra("width", 0) > 0)

        val rear = start(RearSideActivity::class.java, toRear)
        val note = rear.findViewById<TextView>(R.id.rear_text_view)!!
        assertEquals(View.VISIBLE, note.visibility)
        assertTrue(linksOf(note).isNotEmpty())
        rear.findViewById<View>(R.id.to_inside_view_button)!!.performClick()
        val toInside = shadowOf(rear).nextStartedActivity
        assertEquals(InsideViewActivity::class.java.name, toInside.component!!.className)
        // The width passes on unchanged. A default of -1 would show a missing extra.
        assertEquals(toRear.getIntExtra("width", 0), toInside.getIntExtra("width", -1))

        val inside = start(InsideViewActivity::class.java, toInside)
        // The back buttons finish their screens.
        inside.findViewById<View>(R.id.back_to_rear_button)!!.performClick()
        assertTrue(inside.isFinishing)
        rear.findViewById<View>(R.id.to_front_button)!!.performClick()
        assertTrue(rear.isFinishing)
    }

    @Test
    fun rearNoteIsHiddenWhenItsSettingIsOff() {
        // The setting is stored before the rear side starts, so the rear side already reads false
        // when it lays out the note.
        preferences.edit().putBoolean("should_show_note_on_rear_side", false).commit()
        val rear = start(RearSideActivity::class.java)
        assertEquals(View.GONE, rear.findViewById<View>(R.id.rear_text_view)!!.visibility)
    }
}
