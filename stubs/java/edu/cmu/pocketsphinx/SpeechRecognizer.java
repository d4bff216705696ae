// Stand-in for pocketsphinx's recogniser. It hears no audio: it keeps its keyphrase searches, its
// listeners and the name of the active search, which is what the app asks of it.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {

    private final List<RecognitionListener> listeners = new ArrayList<>();
    private final Map<String, String> keyphrases = new HashMap<>();
    private String searchName = "";

    SpeechRecognizer(File acousticModel, File dictionary) {
    }

    /** Adds a listener. */
    public void h(RecognitionListener listener) {
        listeners.add(listener);
    }

    /** Removes a listener. */
    public void k(RecognitionListener listener) {
        listeners.remove(listener);
    }

    /** Adds a keyphrase search under a name. */
    public void g(String name, String keyphrase) {
        keyphrases.put(name, keyphrase);
    }

    /** Starts a search by name, with a timeout in milliseconds. */
    public boolean m(String name, int timeoutMillis) {
        if (!keyphrases.containsKey(name)) {
            throw new IllegalArgumentException("no search " + name);
        }
        searchName = name;
        return true;
    }

    /** Stops the search. */
    public boolean n() {
        searchName = "";
        return true;
    }

    /** Cancels the search. */
    public boolean i() {
        searchName = "";
        return true;
    }

    /** The active search's name, "" when none runs. */
    public String j() {
        return searchName;
    }

    /** Releases the recogniser. */
    public void l() {
        listeners.clear();
    }
}
