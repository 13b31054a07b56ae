/*
 * Runs the front panel of a calculator. Every key press is routed through one CalculatorEngine,
 * and the DisplayItem it returns is drawn as text on the display plus a status image on the
 * subdisplay. Once the first layout pass has measured the panel, the activity scales the stacked
 * panel artwork to fit the screen. It also handles the angle shifter, the power switch, copying
 * the display to the clipboard, and the navigation drawer. onCreate must find the views before
 * wiring them, because the setup helpers dereference those fields.
 */
package de.telsarel.sr1_calculator

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import de.telsarel.sr1_calculator.util.AppSetup
import de.telsarel.sr1_calculator.util.AppVersion
import de.telsarel.sr1_calculator.util.DisplayItem
import de.telsarel.sr1_calculator.util.GestureListener
import de.telsarel.sr1_calculator.util.SoundLoadCallback
import de.telsarel.sr1_calculator.util.SoundManager
import java.util.Locale

class MainActivity : MainActivity2(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * The view fields stay null until onCreate assigns them; most uses go through ?. so a missing
     * view is skipped, while applyBackgrounds and onBackPressed use !! and throw instead.
     */
    private var footerLayout: LinearLayout? = null
    private var headerLayout: LinearLayout? = null
    private var frontPanel: RelativeLayout? = null
    private var displayLayout: LinearLayout? = null
    private var subdisplayLayout: LinearLayout? = null
    private var subdisplay: ImageView? = null
    private var angleButton: ImageButton? = null
    private var menuButton: ImageButton? = null
    private var rearButton: ImageButton? = null
    private var drawerLayout: DrawerLayout? = null
    /**
     * Holds DisplayItem.isNegative of the last item drawn, which lights the subdisplay minus.
     * formatNumber reads it because the sign is not in the display text.
     */
    private var negative = false
    private var powerButton: ImageButton? = null
    /**
     * Left and right inset in pixels, computed in applyBackgrounds as half the unused panel width
     * plus 1.2% of the artwork width; it is zero until the first layout pass and is passed to
     * RearSideActivity.
     */
    private var padding: Int = 0
    /**
     * Scaled artwork width in pixels, set in applyBackgrounds and sent to RearSideActivity along
     * with padding; it reads 0 if the rear button is pressed before layout.
     */
    private var width: Int = 0
    private var display: TextView? = null
    private var keyboardLayout: LinearLayout? = null

    /**
     * digitButtonIds, digitDrawables and digitPressedDrawables are parallel arrays: index i is the
     * key for digit i, so all three must keep the same length and order.
     */
    private val digitButtonIds = intArrayOf(
        R.id.calc_button0, R.id.calc_button1, R.id.calc_button2, R.id.calc_button3,
        R.id.calc_button4, R.id.calc_button5, R.id.calc_button6, R.id.calc_button7,
        R.id.calc_button8, R.id.calc_button9)

    private val digitDrawables = intArrayOf(
        R.drawable.sr1_middle_32, R.drawable.sr1_middle_27, R.drawable.sr1_middle_28,
        R.drawable.sr1_middle_29, R.drawable.sr1_middle_22, R.drawable.sr1_middle_23,
        R.drawable.sr1_middle_24, R.drawable.sr1_middle_17, R.drawable.sr1_middle_18,
        R.drawable.sr1_middle_19)

    private val digitPressedDrawables = intArrayOf(
        R.drawable.sr1_middle_32_pressed, R.drawable.sr1_middle_27_pressed,
        R.drawable.sr1_middle_28_pressed, R.drawable.sr1_middle_29_pressed,
        R.drawable.sr1_middle_22_pressed, R.drawable.sr1_middle_23_pressed,
        R.drawable.sr1_middle_24_pressed, R.drawable.sr1_middle_17_pressed,
        R.drawable.sr1_middle_18_pressed, R.drawable.sr1_middle_19_pressed)

    /**
     * operatorButtonIds, operatorSymbols, operatorDrawables and operatorPressedDrawables are
     * parallel arrays of five entries each, matched by index in setupCalculatorButtons.
     */
    private val operatorButtonIds = intArrayOf(
        R.id.calc_buttonPlus, R.id.calc_buttonMinus, R.id.calc_buttonMultiply,
        R.id.calc_buttonDivide, R.id.calc_buttonYPowerX)

    private val operatorSymbols = arrayOf("+", "-", "*", "/", "^")

    private val operatorDrawables = intArrayOf(
        R.drawable.sr1_middle_35, R.drawable.sr1_middle_20, R.drawable.sr1_middle_30,
        R.drawable.sr1_middle_25, R.drawable.sr1_middle_14)

    private val operatorPressedDrawables = intArrayOf(
        R.drawable.sr1_middle_35_pressed, R.drawable.sr1_middle_20_pressed,
        R.drawable.sr1_middle_30_pressed, R.drawable.sr1_middle_25_pressed,
        R.drawable.sr1_middle_14_pressed)

    /**
     * Holds all arithmetic, memory and angle state; each key callback asks it for a new
     * DisplayItem rather than editing the display directly.
     */
    private var calculator = CalculatorEngine()

    /**
     * Only "DEG", "RAD" or "GRAD" have a matching button image; the value is persisted by
     * saveAngleMode and restored by loadAngleMode.
     */
    private var angleMode = "DEG"
    /**
     * Both flags default to true and are refreshed from the default shared preferences in
     * loadPreferences.
     */
    private var shouldVibrate = true
    private var shouldPlaySounds = true

    // Converts the display notation of an exponent into "E" notation for the clipboard
    private fun formatNumber(num: String): String {
        // Branches are tried in order. "5.-12" becomes "5.E-12", "5. 12" becomes "5.E12", "1.2 05"
        // becomes "1.2E05", and "12-3" becomes "12E-3". num must be non-empty, since num[0] is
        // read.
        var output: String = when {
            num.contains(".-")  -> num.replace(".-", "E-")
            num.contains(". ")  -> num.replace(". ", "E")
            num.contains(" ")   -> num.replace(" ", "E")
            num[0] == '-'       -> "-" + num.replace("-", "").replace("-", "E-")
            num[0] != '-'         -> num.replace("-", "E-")
            else -> num
        }
        // The displayed text carries no sign, so the sign comes from negative, which the last
        // updateDisplay call set.
        if (negative) {
            output = "-$output"
        }
        // A trailing point is dropped, so "123." copies as "123".
        if (output.last() == '.') {
            output = output.substring(0, output.length - 1)
        }
        return output
    }

    private fun setupButton(
        buttonId: Int,
        normalDrawable: Int,
        pressedDrawable: Int,
        action: () -> Unit
    ) {
        // Wires a key with press artwork, sound and vibration. action runs once on touch-down, not
        // on release, so the calculator reacts as the finger lands.
        val button = findViewById<ImageButton>(buttonId)!!
        button.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Built in parent coordinates, so the touch point is shifted by v.left and v.top
                // before the containment test.
                val buttonRect = Rect(v.left, v.top, v.right, v.bottom)
                when {
                    event.action == MotionEvent.ACTION_DOWN -> {
                        button.background = ContextCompat.getDrawable(this@MainActivity.baseContext, pressedDrawable)
                        action()
                        playSound("down")
                        vibrate()
                        // Returning true on ACTION_DOWN makes the view keep receiving the rest of
                        // the gesture, so the release branch below can restore the artwork.
                        return true
                    }
                    // Because && binds tighter than ||, this reads as: UP, or a MOVE that leaves
                    // the button, or CANCEL. Sliding off restores the normal image without sound;
                    // the later UP still plays "up".
                    event.action == MotionEvent.ACTION_UP
                            || event.action == MotionEvent.ACTION_MOVE
                            && !buttonRect.contains(
                        v.left + event.x.toInt(),
                        v.top + event.y.toInt()
                    )
                            || event.action == MotionEvent.ACTION_CANCEL -> {
                        button.background = ContextCompat.getDrawable(this@MainActivity.baseContext, normalDrawable)
                        if (event.action == MotionEvent.ACTION_UP
                            || event.action == MotionEvent.ACTION_CANCEL) {
                            playSound("up")
                        }
                    }
                }
                return false
            }
        })
    }

    /**
     * A highlighted item blanks both display parts for 30 ms before drawing, giving a visible
     * blink even when the new text equals the old. Handler() binds to the calling thread's looper,
     * which is the UI thread for touch callbacks.
     */
    private fun handleDisplayState(item: DisplayItem) {
        if (item.isHighlighted) {
            display?.text = ""
            subdisplay?.setImageResource(R.drawable.subdisplay_empty)
            Handler().postDelayed({
                updateDisplay(item)
            }, 30)
        } else {
            updateDisplay(item)
        }
    }

    /**
     * Sets the text and records the sign, then picks the subdisplay image from the memory, error
     * and negative flags. For example, memory active, no error and negative selects
     * subdisplay_m_minus.
     */
    private fun updateDisplay(item: DisplayItem) {
        display?.text = item.getText()
        negative = item.isNegative
        // While E is lit the minus image is not drawn, but negative still records the sign for the
        // clipboard.
        val resId = when {
            !item.isMemoryActive && !item.isError && !item.isNegative -> R.drawable.subdisplay_empty
            !item.isMemoryActive && !item.isError && item.isNegative  -> R.drawable.subdisplay_minus
            !item.isMemoryActive && item.isError                      -> R.drawable.subdisplay_e
            item.isMemoryActive && item.isError                       -> R.drawable.subdisplay_m_e
            item.isMemoryActive && !item.isError && !item.isNegative  -> R.drawable.subdisplay_m
            item.isMemoryActive && !item.isError && item.isNegative   -> R.drawable.subdisplay_m_minus
            else                                                      -> return
        }
        subdisplay?.setImageResource(resId)
    }

    private fun playSound(resName: String) {
        if (shouldPlaySounds) {
            // The name is looked up among raw resources, so "down", "up" and "shifter" must match
            // the files registered in setupSounds.
            val resId = resources.getIdentifier(resName, "raw", packageName)
            // The manager is enabled again before every play while sounds are allowed.
            SoundManager.companion.getInstance()?.setEnabled(true)
            SoundManager.companion.getInstance()?.playSound(resId)
        }
    }

    private fun setupCalculatorButtons() {
        // Each operator key sends its symbol, such as "^" for the y-to-the-x key, to
        // inputOperator.
        for (i in operatorButtonIds.indices) {
            setupButton(operatorButtonIds[i], operatorDrawables[i], operatorPressedDrawables[i]) {
                handleDisplayState(calculator.inputOperator(operatorSymbols[i]))
            }
        }

        // setInverse returns nothing to draw, so the display stays as it was after F is pressed.
        setupButton(R.id.calc_buttonF, R.drawable.sr1_middle_01, R.drawable.sr1_middle_01_pressed) {
            calculator.setInverse()
        }

        setupButton(R.id.calc_buttonSin, R.drawable.sr1_middle_02, R.drawable.sr1_middle_02_pressed) {
            handleDisplayState(calculator.sine())
        }

        setupButton(R.id.calc_buttonCos, R.drawable.sr1_middle_03, R.drawable.sr1_middle_03_pressed) {
            handleDisplayState(calculator.cosine())
        }

        setupButton(R.id.calc_buttonTan, R.drawable.sr1_middle_04, R.drawable.sr1_middle_04_pressed) {
            handleDisplayState(calculator.tangent())
        }

        setupButton(R.id.calc_buttonLN, R.drawable.sr1_middle_06, R.drawable.sr1_middle_06_pressed) {
            handleDisplayState(calculator.naturalLog())
        }

        setupButton(R.id.calc_buttonLG, R.drawable.sr1_middle_07, R.drawable.sr1_middle_07_pressed) {
            handleDisplayState(calculator.logarithm10())
        }

        setupButton(R.id.calc_buttonMR, R.drawable.sr1_middle_08, R.drawable.sr1_middle_08_pressed) {
            handleDisplayState(calculator.memoryRecall())
        }

        setupButton(R.id.calc_buttonXM, R.drawable.sr1_middle_09, R.drawable.sr1_middle_09_pressed) {
            handleDisplayState(calculator.memoryStore())
        }

        setupButton(R.id.calc_buttonMPlus, R.drawable.sr1_middle_10, R.drawable.sr1_middle_10_pressed) {
            handleDisplayState(calculator.memoryAdd())
        }

        setupButton(R.id.calc_buttonPercent, R.drawable.sr1_middle_11, R.drawable.sr1_middle_11_pressed) {
            handleDisplayState(calculator.percent())
        }

        setupButton(R.id.calc_buttonSquareRoot, R.drawable.sr1_middle_12, R.drawable.sr1_middle_12_pressed) {
            handleDisplayState(calculator.squareRoot())
        }

        setupButton(R.id.calc_buttonXSquared, R.drawable.sr1_middle_13, R.drawable.sr1_middle_13_pressed) {
            handleDisplayState(calculator.square())
        }

        setupButton(
            R.id.calc_button1DividedByX,
            R.drawable.sr1_middle_15,
            R.drawable.sr1_middle_15_pressed
        ) {
            handleDisplayState(calculator.reciprocal())
        }

        setupButton(R.id.calc_buttonEEX, R.drawable.sr1_middle_16, R.drawable.sr1_middle_16_pressed) {
            handleDisplayState(calculator.toggleScientific())
        }

        setupButton(R.id.calc_buttonPi, R.drawable.sr1_middle_21, R.drawable.sr1_middle_21_pressed) {
            handleDisplayState(calculator.insertPi())
        }

        setupButton(
            R.id.calc_buttonPlusMinus,
            R.drawable.sr1_middle_26,
            R.drawable.sr1_middle_26_pressed
        ) {
            handleDisplayState(calculator.negate())
        }

        setupButton(R.id.calc_buttonClear, R.drawable.sr1_middle_31, R.drawable.sr1_middle_31_pressed) {
            handleDisplayState(calculator.clearAll())
        }

        // The point key only copies calculator.displayText into the text view; it skips
        // handleDisplayState, so the subdisplay image and negative keep their previous values.
        setupButton(R.id.calc_buttonDot, R.drawable.sr1_middle_33, R.drawable.sr1_middle_33_pressed) {
            display?.text = calculator.displayText
        }

        setupButton(R.id.calc_buttonEqual, R.drawable.sr1_middle_34, R.drawable.sr1_middle_34_pressed) {
            handleDisplayState(calculator.calculate())
        }
    }

    /**
     * Swiping right steps DEG to RAD to GRAD; swiping left steps back. A swipe past either end
     * returns early, with no sound, save or vibration.
     */
    private fun setupAngleButton() {
        angleButton?.setOnTouchListener(object : GestureListener(this) {
            override fun onSwipeLeft() {
                when (angleMode) {
                    "GRAD" -> angleMode = "RAD"
                    "RAD" -> angleMode = "DEG"
                    else              -> return
                }
                updateAngleButton()
                // Runs only after angleMode has changed, so each real shift is saved and passed to
                // the calculator once.
                enterShifterMode()
            }

            override fun onSwipeRight() {
                when (angleMode) {
                    "DEG" -> angleMode = "RAD"
                    "RAD" -> angleMode = "GRAD"
                    else       -> return
                }
                updateAngleButton()
                enterShifterMode()
            }
        })
    }

    // Scales header, keyboard, footer and display to the panel while keeping the artwork's aspect ratio
    private fun applyBackgrounds() {
        headerLayout?.background = ContextCompat.getDrawable(this, R.drawable.sr1_header_placeholder)
        keyboardLayout?.background = ContextCompat.getDrawable(this, R.drawable.sr1_middle)
        footerLayout?.background = ContextCompat.getDrawable(this, R.drawable.sr1_footer)
        displayLayout?.background = ContextCompat.getDrawable(this, R.drawable.sr1_display)
        // Sizing waits until the first layout pass, because frontPanel has no width or height
        // before it.
        val viewTreeObserver = keyboardLayout!!.viewTreeObserver
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first, so the scaling runs once and the layout
                    // changes made below do not trigger it again.
                    keyboardLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val originalWidth = frontPanel!!.width
                    var originalHeight = frontPanel!!.height
                    val panelAspectRatio = originalWidth.toDouble() / originalHeight.toDouble()
                    // Each background is cast to BitmapDrawable to read its pixel size; a
                    // non-bitmap drawable would throw ClassCastException here.
                    val middleDrawable = keyboardLayout?.background as BitmapDrawable
                    val middleBitmap = middleDrawable.bitmap
                    val middleWidth = middleBitmap.width
                    val middleHeight = middleBitmap.height
                    val footerDrawable = footerLayout?.background as BitmapDrawable
                    val footerHeight = footerDrawable.bitmap.height
                    val headerDrawable = headerLayout?.background as BitmapDrawable
                    val headerHeight = headerDrawable.bitmap.height
                    val displayDrawable = displayLayout?.background as BitmapDrawable
                    val displayHeight = displayDrawable.bitmap.height
                    // The four images stack vertically, so the artwork height is the sum of their
                    // heights and its width is the middle image's width.
                    val backgroundHeight =
                        (middleHeight + footerHeight + headerHeight + displayHeight).toDouble()
                    val middleAspectRatio = middleWidth.toDouble() / backgroundHeight
                    // A panel narrower than the artwork is fitted by width, otherwise by height.
                    // For example, a 1080x1920 panel (ratio 0.5625) and a 1000x1600 artwork (ratio
                    // 0.625) give width 1080 and height 1080/1000*1600 = 1728.
                    if (panelAspectRatio < middleAspectRatio) {
                        width = originalWidth
                        originalHeight = (width.toDouble() / middleWidth.toDouble()
                                * backgroundHeight).toInt()
                    } else {
                        // Fitting by height keeps the panel height. A 1200x1600 panel with the
                        // same 1000x1600 artwork gives width 1600/1600*1000 = 1000.
                        width = (originalHeight.toDouble() / backgroundHeight
                                * middleWidth.toDouble()).toInt()
                    }
                    // Each section gets its share of the fitted height. A 1000-pixel-high middle
                    // image in the 1600 total takes 1728*0.625 = 1080 pixels.
                    val heightOfMiddle = originalHeight * (middleHeight / backgroundHeight)
                    val heightOfFooter = originalHeight * (footerHeight / backgroundHeight)
                    val heightOfHeader = originalHeight * (headerHeight / backgroundHeight)
                    val heightOfDisplay = originalHeight * (displayHeight / backgroundHeight)
                    val headerLayoutParams =
                        headerLayout!!.layoutParams as RelativeLayout.LayoutParams
                    headerLayoutParams.width = width
                    headerLayoutParams.height = heightOfHeader.toInt()
                    headerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                    headerLayout?.layoutParams = headerLayoutParams
                    val keyboardLayoutParams =
                        keyboardLayout!!.layoutParams as RelativeLayout.LayoutParams
                    keyboardLayoutParams.width = width
                    keyboardLayoutParams.height = heightOfMiddle.toInt()
                    keyboardLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                    keyboardLayout?.layoutParams = keyboardLayoutParams
                    val footerLayoutParams =
                        footerLayout!!.layoutParams as RelativeLayout.LayoutParams
                    footerLayoutParams.width = width
                    footerLayoutParams.height = heightOfFooter.toInt()
                    footerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                    footerLayout?.layoutParams = footerLayoutParams
                    val displayLayoutParams =
                        displayLayout!!.layoutParams as RelativeLayout.LayoutParams
                    displayLayoutParams.width = width
                    displayLayoutParams.height = heightOfDisplay.toInt()
                    displayLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                    displayLayout?.layoutParams = displayLayoutParams
                    val displayPaddingHorizontal =
                        (0.169 * width.toDouble()).toInt()
                    val displayPaddingVertical =
                        (0.295 * displayLayoutParams.height.toDouble()).toInt()
                    // The offset is added to the top padding and taken from the bottom, which
                    // moves the display content down without changing its total height.
                    val offsetPadding = (0.008 * originalHeight.toDouble()).toInt()
                    // The inner views are zeroed so only the displayLayout padding positions the
                    // text.
                    display?.setPadding(0, 0, 0, 0)
                    subdisplayLayout?.setPadding(0, 0, 0, 0)
                    subdisplay?.setPadding(0, 0, 0, 0)
                    displayLayout?.setPadding(
                        displayPaddingHorizontal, displayPaddingVertical + offsetPadding,
                        displayPaddingHorizontal, displayPaddingVertical - offsetPadding
                    )
                    // The text size follows the artwork width; for a width of 1080 it is about
                    // 1080/7.957 ≈ 135.7 px.
                    display?.setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 7.957f)
                    val widthOfLeftAndRightArea = originalWidth - width
                    val middleArea = 0.5 * widthOfLeftAndRightArea.toDouble()
                    val offset = 0.012 * width.toDouble()
                    // With a 1200-pixel panel and a 1000-pixel artwork: 0.5*200 + 0.012*1000 =
                    // 112.
                    padding = (middleArea + offset).toInt()
                    // For a width of 1000, each header button is 67 by 180 pixels, with a top
                    // margin of 50.
                    val headerButtonWidth = 0.75 * (0.09 * width.toDouble())
                    val headerButtonHeight = 0.09 * width.toDouble() * 2.0
                    val menuButtonLayoutParams = RelativeLayout.LayoutParams(
                        headerButtonWidth.toInt(),
                        headerButtonHeight.toInt()
                    )
                    // Both LEFT and START rules are added, so the placement holds under either
                    // rule set, and likewise RIGHT and END for the rear button.
                    menuButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    menuButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                    menuButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    menuButtonLayoutParams.setMargins(
                        padding, (0.05 * width.toDouble()).toInt(),
                        padding, 0
                    )
                    // menuButton and rearButton are assigned in onCreate after applyBackgrounds
                    // returns, but this listener runs later, so the fields are already set here.
                    menuButton?.layoutParams = menuButtonLayoutParams
                    val rearButtonLayoutParams = RelativeLayout.LayoutParams(
                        headerButtonWidth.toInt(),
                        headerButtonHeight.toInt()
                    )
                    rearButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    rearButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                    rearButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    rearButtonLayoutParams.setMargins(
                        padding, (0.05 * width.toDouble()).toInt(),
                        padding, 0
                    )
                    rearButton?.layoutParams = rearButtonLayoutParams
                }
            })
        }
    }

    private fun setupDigitButtons() {
        for (i in digitButtonIds.indices) {
            setupButton(digitButtonIds[i], digitDrawables[i], digitPressedDrawables[i]) {
                // The loop index doubles as the digit, so key i sends the string "i" to
                // inputDigit.
                handleDisplayState(calculator.inputDigit(Integer.toString(i)))
            }
        }
    }

    private fun setupPowerButton() {
        powerButton?.setOnTouchListener(object : GestureListener(this) {
            // A left swipe turns the display off at once and ends the activity 200 ms later,
            // giving the off-state image and shifter sound time to show.
            override fun onSwipeLeft() {
                powerOff()
                Handler().postDelayed({
                    finish()
                }, 200)
            }
        })
    }

    private fun setupSounds() {
        // These three raw resources are the only ones playSound asks for by name.
        val list = ArrayList<Int>()
        list.add(R.raw.shifter)
        list.add(R.raw.down)
        list.add(R.raw.up)
        // ensureInstance must run before getInstance, or the ?. calls below find no manager and do
        // nothing.
        SoundManager.companion.ensureInstance()
        SoundManager.companion.getInstance()?.setSoundIds(list)
        // Any exception while loading is printed and swallowed, so the activity still starts if
        // the sounds cannot be loaded.
        try {
            SoundManager.companion.getInstance()?.loadSounds(this, NoOpCompletionListener())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadPreferences() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing key reads as true, so vibration and sounds are on by default.
        shouldVibrate =
            sharedPreferences.getBoolean(getString(R.string.should_vibrate), true)
        shouldPlaySounds =
            sharedPreferences.getBoolean(getString(R.string.should_play_sounds), true)
    }

    private fun saveAngleMode() {
        // getPreferences is this activity's own file, separate from the default preferences read
        // in loadPreferences.
        val sharedPref = getPreferences(Context.MODE_PRIVATE)
        sharedPref.edit().putString(getString(R.string.angle_shifter), angleMode).apply()
    }

    private fun updateAngleButton() {
        // An unknown mode returns early and leaves the current button image in place.
        val resId = when (angleMode) {
            "DEG"  -> R.drawable.sr1_header_03_deg
            "RAD"  -> R.drawable.sr1_header_03_rad
            "GRAD" -> R.drawable.sr1_header_03_grad
            else   -> return
        }
        angleButton?.background = ContextCompat.getDrawable(this.baseContext, resId)
    }

    /**
     * Shared by both swipe directions, so every shift plays the sound, saves the mode, updates the
     * calculator and vibrates in the same order.
     */
    private fun enterShifterMode() {
        playSound("shifter")
        saveAngleMode()
        calculator.setAngleMode(angleMode)
        vibrate()
    }

    private fun setupClipboard() {
        // Touching the display copies its current text; returning true for every event consumes
        // the whole gesture.
        display?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("convert", display?.text)
                    clipboard.setPrimaryClip(clip)
                    // The text is read back from the clip just set, then converted for the
                    // confirmation message only; the clip itself keeps the display text unchanged.
                    val item = clipboard.primaryClip!!.getItemAt(0)
                    val output = formatNumber(item.text.toString())
                    val snackbar = Snackbar.make(findViewById<View>(android.R.id.content)!!,
                        getString(R.string.copied_to_clipboard_1)
                                + output + getString(R.string.copied_to_clipboard_2),
                        Snackbar.LENGTH_LONG
                    )
                    snackbar.show()
                    vibrate()
                }
                return true
            }
        })
    }

    private fun loadAngleMode() {
        val sharedPref = getPreferences(Context.MODE_PRIVATE)
        // The default "DEG" applies on first launch. The stored string goes to the calculator even
        // if updateAngleButton has no image for it.
        angleMode =
            sharedPref.getString(getString(R.string.angle_shifter), "DEG")!!
        updateAngleButton()
        calculator.setAngleMode(angleMode)
    }

    private fun powerOff() {
        // Blanks the text and hides the subdisplay row. This state is not reversed here, since
        // both callers end the activity shortly after.
        display?.text = ""
        subdisplayLayout?.visibility = View.GONE
        powerButton?.background = ContextCompat.getDrawable(this.baseContext, R.drawable.sr1_header_01_off)
        playSound("shifter")
        vibrate()
    }

    private fun vibrate() {
        if (shouldVibrate) {
            // Each call starts a new thread for a 30 ms pulse.
            val vibratorThread = Thread(Runnable {
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // VibrationEffect exists from API 26; older releases use the plain duration call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(
                        VibrationEffect.createOneShot(
                            30L, VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(30L)
                }
            })

            vibratorThread.start()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Items that cannot launch at once leave an intent in intentToStart, which is started at
        // the end; branches that already called startActivity set it back to null so nothing
        // launches twice.
        var intentToStart: Intent? = null
        when (item.itemId) {
            R.id.nav_preferences -> {
                intentToStart = Intent(
                    this,
                    PreferencesActivity::class.java
                )
                intentToStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            R.id.nav_about -> {
                intentToStart = Intent(
                    this,
                    AboutActivity::class.java
                )
                intentToStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // The store app link is tried first; if no app can handle it,
            // ActivityNotFoundException leaves a web link for the shared launch below.
            R.id.nav_google_play -> try {
                intentToStart = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=com.example.sr1_calculator_pro"
                    )
                )
                startActivity(intentToStart)
                intentToStart = null
            } catch (anfe: ActivityNotFoundException) {
                intentToStart = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details"
                                + "?id=com.example.sr1_calculator_pro"
                    )
                )
            }
            R.id.nav_more_apps -> try {
                intentToStart = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://dev?id=YOUR_DEVELOPER_ID")
                )
                // With NO_HISTORY, NEW_DOCUMENT and MULTIPLE_TASK, the store opens as its own task
                // and is not kept in history.
                intentToStart.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY
                            or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                            or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )
                startActivity(intentToStart)
                intentToStart = null
            } catch (e: ActivityNotFoundException) {
                intentToStart = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"
                    )
                )
            }
            R.id.nav_feedback -> {
                // A mailto SENDTO intent with a subject made of app name, version label, locale
                // and device maker and model, shown through a chooser.
                intentToStart = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", "feedback@calculator.example", null)
                )
                try {
                    intentToStart.putExtra(
                        Intent.EXTRA_SUBJECT,
                        getString(R.string.app_name) + ", "
                                + AppVersion.companion.getVersionLabel(this) + ", "
                                + Locale.getDefault() + ", "
                                + Build.MANUFACTURER + " " + Build.MODEL
                    )
                    startActivity(Intent.createChooser(intentToStart,
                        getString(R.string.text_nav_feedback)))
                    intentToStart = null
                } catch (anfe: ActivityNotFoundException) {
                    // Without a mail client the item only shows a toast; intentToStart is cleared
                    // so the final launch is skipped.
                    intentToStart = null
                    Toast.makeText(
                        this, getString(R.string.no_email_client_installed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            R.id.nav_translation -> {
                intentToStart = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", "translation@calculator.example", null)
                )
                try {
                    intentToStart.putExtra(
                        Intent.EXTRA_SUBJECT,
                        getString(R.string.app_name) + ", "
                                + getString(R.string.text_nav_translation) + ", "
                                + AppVersion.companion.getVersionLabel(this) + ", "
                                + Locale.getDefault()
                    )
                    startActivity(Intent.createChooser(intentToStart,
                        getString(R.string.text_nav_translation)))
                    intentToStart = null
                } catch (anfe: ActivityNotFoundException) {
                    intentToStart = null
                    Toast.makeText(
                        this, getString(R.string.no_email_client_installed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            R.id.nav_share -> {
                // The plain text share intent is started directly at the end, without a chooser.
                intentToStart = Intent()
                intentToStart.action = Intent.ACTION_SEND
                intentToStart.putExtra(Intent.EXTRA_TEXT, getString(R.string.extra_text_nav_share))
                intentToStart.type = "text/plain"
            }
            R.id.nav_rate -> {
                val rateIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
                rateIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY
                            or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                            or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )
                try {
                    // On success intentToStart stays null; only a missing store app sets the web
                    // fallback.
                    startActivity(rateIntent)
                } catch (e: ActivityNotFoundException) {
                    intentToStart = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                    )
                }

            }
        }
        intentToStart?.let {
            startActivity(it)
        }
        // The drawer closes after any item, and returning true marks the item as handled.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)!!
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    public override fun onBackPressed() {
        // Back first closes an open drawer; only when it is closed does back power off and leave
        // after 200 ms.
        if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
            drawerLayout?.closeDrawer(GravityCompat.START)
        } else {
            powerOff()
            Handler().postDelayed({ super@MainActivity.onBackPressed() }, 200)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window goes fullscreen before the panel is laid out, so applyBackgrounds measures
        // the full screen.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        drawerLayout = findViewById(R.id.drawer_layout)
        val toggle = object : ActionBarDrawerToggle(
            this, drawerLayout, null, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        ) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
            }

            // Closing the drawer reloads the vibration and sound flags.
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                loadPreferences()
            }
        }
        drawerLayout?.addDrawerListener(toggle)
        toggle.syncState()
        val navView = findViewById<NavigationView>(R.id.nav_view)!!
        navView.setNavigationItemSelectedListener(this)
        // The version label is shown in the drawer header.
        val navHeaderView = navView.getHeaderView(0)
        val versionNumber = navHeaderView.findViewById<TextView>(R.id.nav_header_version_number)!!
        versionNumber.text = AppVersion.companion.getVersionLabel(this)

        powerButton = findViewById(R.id.calc_ButtonOffOn)
        angleButton = findViewById(R.id.calc_buttonDegRadGrad)
        display = findViewById(R.id.calculator_display)
        val typeface = Typeface.createFromAsset(assets, "display.otf")
        display?.typeface = typeface
        // The display starts as "0." until the first key draws an item.
        display?.text = "0."
        displayLayout = findViewById(R.id.calculator_display_layout)
        footerLayout = findViewById(R.id.calculator_footer_layout)
        headerLayout = findViewById(R.id.calculator_header_layout)
        keyboardLayout = findViewById(R.id.calculator_keyboard)
        frontPanel = findViewById(R.id.calculator_front_panel)
        subdisplayLayout = findViewById(R.id.calculator_subdisplay_layout)
        subdisplay = findViewById(R.id.calculator_subdisplay)
        // Must follow the findViewById calls above, since the layout listener dereferences those
        // layouts with !!.
        applyBackgrounds()
        setupDigitButtons()
        setupCalculatorButtons()
        setupPowerButton()
        setupAngleButton()
        setupClipboard()
        setupSounds()
        // Runs after angleButton is found and calculator exists, so the restored mode reaches both
        // the button image and the engine.
        loadAngleMode()

        menuButton = findViewById(R.id.menu_button)
        menuButton?.setOnClickListener { drawerLayout?.openDrawer(GravityCompat.START) }
        rearButton = findViewById(R.id.rear_button)
        rearButton?.setOnClickListener {
            vibrate()
            val intent = Intent(this, RearSideActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // padding and width are read when the button is clicked, so they hold the scaled
            // values once layout has run.
            intent.putExtra("padding", padding)
            intent.putExtra("width", width)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        AppSetup.Initializer.setup(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The hardware menu key opens the drawer and is consumed even when the drawer is already
        // open.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
                drawerLayout?.openDrawer(GravityCompat.START)
            }
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Preferences are reread on every resume, so values changed while the activity was paused
        // take effect.
        loadPreferences()
    }

    // Sound loading needs no follow-up action
    class NoOpCompletionListener internal constructor() : SoundLoadCallback {
        override fun onLoaded() {}
    }
}
