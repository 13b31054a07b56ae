/*
 * Base activity that goes fullscreen when created, fades out when back is pressed, and offers a
 * short vibration for subclasses to call.
 */
package de.telsarel.sr1_calculator

import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager

open class CalculatorActivity : AppCompatActivity() {

    var padding = 0
    var width = 0

    fun vibrate() {
        // Each call starts a new thread that requests a 30 ms vibration from the system service.
        Thread(java.lang.Runnable {
            val vb = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vb.vibrate(30)
        }).start()
    }

    override fun onBackPressed() {
        finish()
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
