/* Stand-in for the host platform's downloadable temp file cache: reads a kept file back by config key and id. */
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.cache.TempFileCache;

public interface TempFileCacheDownloadable extends TempFileCache {

    /** The kept file, or null when there is none under that id. */
    Content get(String configKey, String id);

    class Content {

        private final String filename;

        private final byte[] bytes;

        public Content(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }

        public String getFilename() {
            return filename;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(bytes);
        }
    }
}
