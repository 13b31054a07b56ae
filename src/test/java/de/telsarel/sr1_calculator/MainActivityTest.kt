/*
 * Runs MainActivity under Robolectric and checks the calculator as a user meets it: key sequences,
 * the angle and power switches, copying the display, sounds and vibration. keys joins the display
 * with the lit indicators, so "0.E" means 0. with E lit. The controller is kept so that a test can
 * pause and resume the same activity.
 */
package de.telsarel.sr1_calculator

import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.media.SoundPool
import android.os.Looper
import android.os.Vibrator
import android.preference.PreferenceManager
import android.support.design.R as DesignR
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import de.telsarel.sr1_calculator.util.SoundManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    private fun keys(keys: String): String {
        Keys.press(activity, keys)
        return Keys.display(activity) + Keys.indicators(activity)
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun background(id: Int) =
        shadowOf(activity.findViewById<View>(id)!!.background).createdFromResId

    /** A quick horizontal fling over the view: to the right for a positive distance. */
    private fun swipe(view: View, distance: Float) {
        // Down at x 100, halfway at 10 ms and the full distance at 20 ms, all at y 10.
        val start = android.os.SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, 100f + distance / 2, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, 100f + distance, 10f, 0))
    }

    @Test
    fun startShowsTheFrontPanelScaledToTheScreen() {
        val display = activity.findViewById<TextView>(R.id.calculator_display)!!
        assertEquals("0.", display.text.toString())
        assertNotNull(display.typeface)
        // the layout listener has fitted the keyboard to its bitmap's proportions
        val keyboard = activity.findViewById<View>(R.id.calculator_keyboard)!!
        val bitmap = (keyboard.background as BitmapDrawable).bitmap
        assertTrue(keyboard.width > 0)
        assertEquals(bitmap.width / bitmap.height.toDouble(), keyboard.width / keyboard.height.toDouble(), 0.02)
        assertEquals(R.drawable.sr1_header_03_deg, background(R.id.calc_buttonDegRadGrad))
    }

    @Test
    fun arithmeticFollowsPrecedenceAndRepeatsEquals() {
        // Multiplication binds first: 2 + 3*4 = 14.
        assertEquals("14.", keys("2+3*4="))
        // Equals again repeats the last operation: 14 * 4 = 56.
        assertEquals("56.", keys("="))
        // Division by zero shows 0. with the E indicator, and a single C then clears the error.
        assertEquals("0.E", keys("C C 5/0="))
        assertEquals("0.", keys("C"))
        // The error also comes when a following operator closes the pending division, whether the
        // zero is typed as 0 or 0.0.
        assertEquals("0.E", keys("C 8/0*"))
        assertEquals("0.E", keys("C C 8/0.0/"))
        assertEquals("1.5", keys("C C 6/4="))
    }

    @Test
    fun clearDropsTheEntryOnceAndEverythingTwice() {
        // One C drops only the 3, so 5 + 2 = 7. Two C presses drop the pending 5 + as well.
        assertEquals("7.", keys("5+3 C 2="))
        assertEquals("2.", keys("5+3 C C 2="))
    }

    @Test
    fun functionKeysAndTheirInverses() {
        // Each function result ends the entry, so the next number needs no C. Angles here are in
        // degrees.
        assertEquals("0.5", keys("30 sin"))
        assertEquals("90.", keys("1 F sin"))
        assertEquals("60.", keys(".5 F cos"))
        assertEquals("2.7182818", keys("1 F ln"))
        assertEquals("100.", keys("2 F lg"))
        assertEquals("1.4142136", keys("2 sqrt"))
        assertEquals("9.", keys("3 x2"))
        assertEquals("0.25", keys("4 1/x"))
        // Percent with a pending sum takes that share of it: 10% of 200 is 20.
        assertEquals("20.", keys("200+10%"))
        assertEquals("3.1415927", keys("pi"))
        assertEquals("-5.", keys("5+/-"))
        // 1/10000000 = 1E-7 still fits as fixed digits, and negating twice keeps that form.
        assertEquals("0.0000001", keys("C 10000000 1/x +/- +/-"))
    }

    @Test
    fun exponentEntry() {
        // A positive exponent shows a space for its sign. +/- after EEX negates the exponent, not
        // the mantissa.
        assertEquals("1.5 03", keys("1.5 EEX 3"))
        assertEquals("1.5-03", keys("+/-"))
        assertEquals("0.0015", keys("="))
    }

    @Test
    fun memoryKeysLightTheMIndicator() {
        assertEquals("3.M", keys("3 XM"))
        // M+ adds 4 to the stored 3, and C C leaves memory alone.
        assertEquals("0.M", keys("4 M+ C C"))
        assertEquals("7.M", keys("5 MR"))
        // A digit after MR starts a new entry, so the recalled 7 is not extended.
        assertEquals("2.M", keys("2"))
        assertEquals("0.", keys("C 0 XM"))
    }

    @Test
    fun angleSwitchChangesModeImageAndIsKeptAcrossRestarts() {
        val angleButton = activity.findViewById<View>(R.id.calc_buttonDegRadGrad)!!
        swipe(angleButton, 200f)
        assertEquals(R.drawable.sr1_header_03_rad, background(R.id.calc_buttonDegRadGrad))
        assertEquals("0.8939967", keys("90 sin"))
        swipe(angleButton, 200f)
        // From RAD, two right swipes end at GRAD, so the switch does not wrap past its last
        // position.
        swipe(angleButton, 200f)
        assertEquals(R.drawable.sr1_header_03_grad, background(R.id.calc_buttonDegRadGrad))

        // A second activity reads the stored mode, so it starts in GRAD: sin of 100 grad = 1.
        val restarted = Robolectric.setupActivity(MainActivity::class.java)
        assertEquals(R.drawable.sr1_header_03_grad,
            shadowOf(restarted.findViewById<View>(R.id.calc_buttonDegRadGrad)!!.background).createdFromResId)
        Keys.press(restarted, "100 sin")
        assertEquals("1.", Keys.display(restarted))

        // The first activity's switch still works: a left swipe steps back from GRAD to RAD.
        swipe(angleButton, -200f)
        assertEquals(R.drawable.sr1_header_03_rad, background(R.id.calc_buttonDegRadGrad))
    }

    @Test
    fun powerSwitchTurnsOffAndCloses() {
        swipe(activity.findViewById<ImageButton>(R.id.calc_ButtonOffOn)!!, -200f)
        assertEquals("", Keys.display(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.calculator_subdisplay_layout)!!.visibility)
        assertEquals(R.drawable.sr1_header_01_off, background(R.id.calc_ButtonOffOn))
        // The activity finishes only after a delay, which the 200 ms of looper time covers.
        assertFalse(activity.isFinishing)
        idle(200)
        assertTrue(activity.isFinishing)
    }

    /**
     * Touching the display shows a snackbar. 10 ms of looper time lets it appear before its text
     * is read through the design library's id.
     */
    private fun copy(): String {
        Keys.touch(activity.findViewById<View>(R.id.calculator_display)!!, MotionEvent.ACTION_DOWN)
        idle(10)
        return activity.findViewById<TextView>(DesignR.id.snackbar_text)!!.text.toString()
    }

    @Test
    fun touchingTheDisplayCopiesItsNumber() {
        keys("1.5 EEX 3 +/-")
        // The message writes the exponent as E-03, while the clipboard gets the display text
        // itself.
        assertEquals("Copied 1.5E-03 to the clipboard", copy())
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("1.5-03", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // a long negative number shows its sign on the indicator, and the message adds it back
        keys("C 12345678 +/-")
        assertEquals("Copied -12345678 to the clipboard", copy())
    }

    @Test
    fun backKeyPowersOffAndLeaves() {
        activity.onBackPressed()
        assertEquals("", Keys.display(activity))
        idle(200)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun keysClickAndVibrateAsTheSettingsSay() {
        // Sounds play only once loaded. The three are therefore marked loaded on the shared
        // manager's private pool, which is reached by reflection.
        val field = SoundManager::class.java.getDeclaredField("soundPool")
        field.isAccessible = true
        val pool = shadowOf(field.get(SoundManager.companion.getInstance()) as SoundPool)
        listOf(R.raw.down, R.raw.up, R.raw.shifter).forEach { pool.notifyResourceLoaded(it, true) }
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)

        keys("1")
        Thread.sleep(300)
        assertTrue(pool.wasResourcePlayed(R.raw.down))
        assertTrue(pool.wasResourcePlayed(R.raw.up))
        assertEquals(30, vibrator.milliseconds)

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putBoolean(activity.getString(R.string.should_play_sounds), false)
            .putBoolean(activity.getString(R.string.should_vibrate), false).commit()
        // Pausing and resuming make the activity read the new settings.
        controller.pause().resume()
        pool.clearPlayed()
        // Recorded plays and vibration are reset so that only the next press counts.
        org.robolectric.shadows.ShadowVibrator.reset()
        keys("2")
        Thread.sleep(300)
        assertFalse(pool.wasResourcePlayed(R.raw.down))
        assertEquals(0, vibrator.milliseconds)
    }
}
