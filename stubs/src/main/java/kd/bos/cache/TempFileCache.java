// Stand-in for the platform's temporary-file cache: a saved file is written under the directory
// that the system property kd.tempfile.dir names (default: the system temp dir), and its url is
// that file's file: URL. Files are not expired.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class TempFileCache {

    public String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds) throws IOException {
        Path dir = Path.of(System.getProperty("kd.tempfile.dir", System.getProperty("java.io.tmpdir")), "kd-tempfile",
                UUID.randomUUID().toString());
        Files.createDirectories(dir);
        Path file = dir.resolve(Path.of(fileName).getFileName());
        Files.copy(in, file);
        return file.toUri().toString();
    }
}
