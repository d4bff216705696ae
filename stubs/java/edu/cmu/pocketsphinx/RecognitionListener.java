// Stand-in for pocketsphinx: what the recogniser tells its listeners.
package edu.cmu.pocketsphinx;

public interface RecognitionListener {
    /** Partial result. */
    void a(Hypothesis hypothesis);

    /** Final result. */
    void b(Hypothesis hypothesis);

    /** Error. */
    void c(Exception e);

    /** The search timed out. */
    void d();

    void onBeginningOfSpeech();

    void onEndOfSpeech();
}
