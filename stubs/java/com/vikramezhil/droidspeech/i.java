// Stand-in for droidSpeech: the listener for its result check and permission refusals.
package com.vikramezhil.droidspeech;

public interface i {
    /** Whether a shown result was confirmed, and the text to go on with. */
    void e(boolean confirmed, String result);

    /** Microphone permission refused. */
    void f(String message);
}
