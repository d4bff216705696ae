// Stand-in for droidSpeech (not served by any registry here): the speech listener.
package com.vikramezhil.droidspeech;

import java.util.ArrayList;

public interface h {
    /** Sound level. */
    void a(float rmsDb);

    /** Final results, best first. */
    void b(ArrayList<String> results);

    /** Ready for speech. */
    void c();

    /** An error, as text. */
    void d(String error);
}
