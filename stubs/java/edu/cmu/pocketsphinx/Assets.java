// Stand-in for pocketsphinx (offline keyword recogniser, not served by any registry here): the
// app's model files, kept in a folder of the app's own.
package edu.cmu.pocketsphinx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Assets {

    private final File dir;

    public Assets(Context context) throws IOException {
        dir = new File(context.getFilesDir(), "sync");
    }

    /** Makes sure the folder exists and returns it. */
    public File f() throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }
}
