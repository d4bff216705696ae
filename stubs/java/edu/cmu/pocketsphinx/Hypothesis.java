// Stand-in for pocketsphinx: one recognised text.
package edu.cmu.pocketsphinx;

public class Hypothesis {

    private final String text;

    public Hypothesis(String text) {
        this.text = text;
    }

    /** The recognised text. */
    public String b() {
        return text;
    }
}
