// Stand-in for pocketsphinx: builds a recogniser from an acoustic model and a dictionary.
package edu.cmu.pocketsphinx;

import java.io.File;

public class SpeechRecognizerSetup {

    private File acousticModel;
    private File dictionary;

    public static SpeechRecognizerSetup a() {
        return new SpeechRecognizerSetup();
    }

    /** Acoustic model. */
    public SpeechRecognizerSetup c(File file) {
        acousticModel = file;
        return this;
    }

    /** Dictionary. */
    public SpeechRecognizerSetup d(File file) {
        dictionary = file;
        return this;
    }

    /** Folder for raw logs; the stand-in records no audio. */
    public SpeechRecognizerSetup e(File dir) {
        return this;
    }

    public SpeechRecognizer b() {
        return new SpeechRecognizer(acousticModel, dictionary);
    }
}
