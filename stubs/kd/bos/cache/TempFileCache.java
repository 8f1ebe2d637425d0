/* Stand-in for the host platform's temporary file cache: keeps an uploaded stream and returns its download URL. */
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);
}
