/*
 * Checks SoundManager with a plain activity and a shadow SoundPool. The pool is read through the
 * private soundPool field, and its loads are reported by hand.
 */
package de.telsarel.sr1_calculator.util

import android.app.Activity
import android.media.SoundPool
import de.telsarel.sr1_calculator.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoundManagerTest {

    private val activity = Robolectric.setupActivity(Activity::class.java)
    private val manager = SoundManager()

    @Test(expected = Exception::class)
    fun loadingWithoutSoundsFails() {
        // With no sound ids set, loading throws.
        manager.loadSounds(activity) {}
    }

    @Test
    fun playsOnlyWhenEnabledAndLoaded() {
        var loaded = 0
        manager.setSoundIds(listOf(R.raw.down, R.raw.up))
        manager.loadSounds(activity) { loaded++ }
        val field = SoundManager::class.java.getDeclaredField("soundPool")
        field.isAccessible = true
        val pool = shadowOf(field.get(manager) as SoundPool)
        pool.notifyResourceLoaded(R.raw.down, true)
        pool.notifyResourceLoaded(R.raw.up, false)
        // The callback runs once, only for the sound that loaded successfully.
        assertEquals(1, loaded)

        manager.playSound(R.raw.down)
        // A new manager starts disabled, so nothing plays until setEnabled(true).
        assertFalse(pool.wasResourcePlayed(R.raw.down))
        manager.setEnabled(true)
        manager.playSound(R.raw.down)
        manager.playSound(R.raw.up)
        assertTrue(pool.wasResourcePlayed(R.raw.down))
        // The sound that failed to load is skipped even when playing is enabled.
        assertFalse(pool.wasResourcePlayed(R.raw.up))
    }
}
