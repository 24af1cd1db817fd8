/*
 * Reads integers one after another out of a single string, keeping a cursor between calls. Each
 * number is a run of characters that CacheFiles.isDigitChar accepts, and the method returns 0 once
 * nothing more is found.
 */
package app.util;

import app.ui.AppConfig;

public final class IntParser {

    private String text;
    private int position;

    IntParser(String text) {
        this.text = text;
        this.position = 0;
    }

    public final int nextInt() {
        String snext = "";

        int pos = this.position;

        // Text that is used up, or was emptied at the end of a previous number, yields 0 rather
        // than an exception.
        if (pos >= text.length()) {
            snext = "0";
        } else {
            // Skip separators. pos is left on the first accepted character and marks where the
            // number starts.
            while (pos < text.length() && !CacheFiles.isDigitChar(text.charAt(pos))) {
                ++pos;
            }

            if (pos < text.length()) {
                this.position = pos;

                boolean chunkFound = false;

                while (this.position < text.length()) {
                    if (CacheFiles.isDigitChar(text.charAt(this.position))) {
                        ++this.position;
                    } else {
                        String content = text.substring(pos, this.position);
                        // Also step past the terminating character. For "12,34", with digits
                        // accepted and ',' not, the first call returns 12 and leaves position at
                        // 3.
                        ++this.position;

                        if (AppConfig.debug) {
                            Log.log(new StringBuffer("Next parse chunk : ").append(content).toString());
                        }

                        snext = content;
                        chunkFound = true;

                        break;
                    }
                }

                // the number runs to the end of the text
                if (!chunkFound) {
                    String content = text.substring(pos);
                    // Emptying the text makes every later call take the first branch and return 0.
                    text = "";

                    if (AppConfig.debug) {
                        Log.log(new StringBuffer("Next parse chunk : ").append(content).toString());
                    }

                    snext = content;
                }
            } else {
                snext = "0";
            }
        }

        int iRes = Integer.parseInt(snext);

        if (AppConfig.debug) {
            Log.log(new StringBuffer("Int value : ").append(iRes).toString());
        }

        return iRes;
    }
}
