/* Stand-in of the host platform: attachment numbers. */
package kd.bos.servicehelper;

import java.util.UUID;

public class AttachmentServiceHelper {

    public static String generateUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
