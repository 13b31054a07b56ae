/*
 * A test in form only, used as a command-line driver: it prints the display after start and then
 * one line per key.
 */
package de.telsarel.sr1_calculator

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts MainActivity under Robolectric, presses the keys given in -Dkeys (for example 12+3=)
 * and prints the display and the lit indicators after each key. Run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        println("start: ${Keys.display(activity)}")
        // Without -Dkeys, it presses 12+3=.
        for (key in Keys.split(System.getProperty("keys") ?: "12+3=")) {
            Keys.press(activity, key)
            // Prints the key name in four columns, the display right-aligned in twelve, then the
            // indicators.
            println(String.format("%-4s %12s  %s", key, Keys.display(activity), Keys.indicators(activity)))
        }
    }
}
