/*
 * Called by SoundManager once the sound with the largest pool id finishes loading.
 */
package de.telsarel.sr1_calculator.util;

public interface SoundLoadCallback {

    void onLoaded();

}
