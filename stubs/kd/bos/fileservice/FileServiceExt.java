/* Stand-in of the host platform: where a path of the file service lies on disk. */
package kd.bos.fileservice;

import java.io.File;

public class FileServiceExt {

    public String getRealPath(String path) {
        String root = System.getProperty("fileserver.root",
                new File(System.getProperty("java.io.tmpdir"), "evp-fileserver").getPath());
        return new File(root, path).getPath();
    }
}
