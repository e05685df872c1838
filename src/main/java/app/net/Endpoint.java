/*
 * Immutable holder tying a code to a URL and a retry delay; the constructor sets every field once.
 */
package app.net;

import java.net.URL;

public final class Endpoint {

    public final int code;
    public final URL url;
    public final long retryDelay;

    public Endpoint(final int code,
                    final URL url,
                    final long retryDelay) {
        this.code = code;
        this.url = url;
        this.retryDelay = retryDelay;
    }

}
