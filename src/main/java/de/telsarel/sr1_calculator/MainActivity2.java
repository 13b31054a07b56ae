/*
 * Loads the main layout, then creates and configures an i object in onCreate and keeps it in a
 * field. When back is pressed with no fragment on the back stack, that object's b(this) decides
 * first: true consumes the press, and false falls through to the default handling.
 */
package de.telsarel.sr1_calculator;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

import com.appbrain.i;

public class MainActivity2 extends AppCompatActivity {

    private i ads;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        i ads = i.b();
        ads.a(com.appbrain.b_2.j);
        ads.a(this);
        ads.a((Context) this);

        this.ads = ads;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        Intrinsics.checkExpressionValueIsNotNull(fragmentManager, "fragmentManager");

        // With fragments on the stack, the default handling pops them and the object is not
        // consulted.
        if (fragmentManager.getBackStackEntryCount() <= 0) {
            i ads = this.ads;
            if (ads == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            if (ads.b(this)) {
                // the back press was handled, don't exit
                return;
            }
        }
        super.onBackPressed();
    }
}
