/*
 * Opens the named resource through CacheFiles on construction and keeps the stream.
 */
package app.util;

import java.io.InputStream;

public final class StreamHolder {

    InputStream stream;

    public StreamHolder( String name) {
        stream = CacheFiles.openResource(name);
    }
}
