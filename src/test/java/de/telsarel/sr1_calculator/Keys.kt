/*
 * Turns text like 2+3*4= into key names and finds each button by its id. It sends each button a
 * down and an up touch, then advances the main looper past the blink. display and indicators read
 * back the number and the subdisplay image, so tests can compare plain strings.
 */
package de.telsarel.sr1_calculator

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Works the calculator's keys as a finger does, through their own touch listeners. */
object Keys {

    val ids = mapOf(
        "0" to R.id.calc_button0, "1" to R.id.calc_button1, "2" to R.id.calc_button2,
        "3" to R.id.calc_button3, "4" to R.id.calc_button4, "5" to R.id.calc_button5,
        "6" to R.id.calc_button6, "7" to R.id.calc_button7, "8" to R.id.calc_button8,
        "9" to R.id.calc_button9, "." to R.id.calc_buttonDot, "+" to R.id.calc_buttonPlus,
        "-" to R.id.calc_buttonMinus, "*" to R.id.calc_buttonMultiply, "/" to R.id.calc_buttonDivide,
        "^" to R.id.calc_buttonYPowerX, "=" to R.id.calc_buttonEqual, "C" to R.id.calc_buttonClear,
        "F" to R.id.calc_buttonF, "sin" to R.id.calc_buttonSin, "cos" to R.id.calc_buttonCos,
        "tan" to R.id.calc_buttonTan, "ln" to R.id.calc_buttonLN, "lg" to R.id.calc_buttonLG,
        "sqrt" to R.id.calc_buttonSquareRoot, "x2" to R.id.calc_buttonXSquared,
        "1/x" to R.id.calc_button1DividedByX, "%" to R.id.calc_buttonPercent, "pi" to R.id.calc_buttonPi,
        "+/-" to R.id.calc_buttonPlusMinus, "EEX" to R.id.calc_buttonEEX, "MR" to R.id.calc_buttonMR,
        "XM" to R.id.calc_buttonXM, "M+" to R.id.calc_buttonMPlus)

    private val indicators = mapOf(
        R.drawable.subdisplay_empty to "", R.drawable.subdisplay_minus to "-",
        R.drawable.subdisplay_e to "E", R.drawable.subdisplay_m to "M",
        R.drawable.subdisplay_m_e to "M E", R.drawable.subdisplay_m_minus to "M -")

    /** Splits "12+3=" or "2 sqrt" into key names, the longest name first. */
    fun split(keys: String): List<String> {
        // Matching the longest name first keeps +/- from splitting into +, / and -, and keeps 1/x
        // from splitting into 1, / and an unknown x.
        val names = ids.keys.sortedByDescending { it.length }
        val result = ArrayList<String>()
        // Spaces only separate names, since trim drops them at each step, so "C C" gives two C
        // presses.
        var rest = keys.trim()
        while (rest.isNotEmpty()) {
            val name = names.firstOrNull { rest.startsWith(it) }
                ?: throw IllegalArgumentException("no key for: $rest")
            result.add(name)
            rest = rest.substring(name.length).trim()
        }
        return result
    }

    /**
     * Both times are now, so the event counts as instant. dispatchTouchEvent reaches the view's
     * own touch listener, as a finger would.
     */
    fun touch(view: View, action: Int, x: Float = 1f, y: Float = 1f) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /** Presses and releases each key, then lets the display's 30 ms blink pass. */
    fun press(activity: Activity, keys: String) {
        for (name in split(keys)) {
            val key = activity.findViewById<View>(ids.getValue(name))!!
            touch(key, MotionEvent.ACTION_DOWN)
            touch(key, MotionEvent.ACTION_UP)
            // 50 ms of looper time covers the 30 ms blink, so the display holds the new value when
            // it is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    fun display(activity: Activity) =
        activity.findViewById<TextView>(R.id.calculator_display)!!.text.toString()

    /** The lit indicators of the subdisplay: "", "-", "E", "M", "M E" or "M -". */
    fun indicators(activity: Activity): String {
        val subdisplay = activity.findViewById<ImageView>(R.id.calculator_subdisplay)!!
        // createdFromResId gives the resource the image was loaded from. An image not in the map
        // gives "?".
        return indicators[shadowOf(subdisplay.drawable).createdFromResId] ?: "?"
    }
}
