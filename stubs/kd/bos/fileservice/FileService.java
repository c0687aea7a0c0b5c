/*
 * Stand-in of the host platform: the attachment file service, files on local
 * disk under the folder that the system property fileserver.root names.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final FileServiceExt fileServiceExt = new FileServiceExt();

    public String upload(FileItem item) {
        File file = new File(fileServiceExt.getRealPath(item.getPath()));
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public InputStream getInputStream(String path) throws IOException {
        return Files.newInputStream(new File(fileServiceExt.getRealPath(path)).toPath());
    }

    public void delete(String path) {
        if (path != null) {
            new File(fileServiceExt.getRealPath(path)).delete();
        }
    }

    public FileServiceExt getFileServiceExt() {
        return fileServiceExt;
    }
}
