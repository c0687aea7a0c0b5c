/*
 * Moves file bytes between callers, the attachment file service and plain URLs, and records
 * uploaded files as bos_attachment rows linked to a bill. Both upload methods only build a folder
 * and hand it to upload. upload stores the bytes under a new uid, saves one attachment row
 * pointing at the returned address and returns that address. getIdAndAttacheFiles reads those rows
 * back, grouped by bill id. The two download methods read whole files into memory, either from the
 * file service or from any URL.
 */
package kd.fi.evp.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.evp.entity.Attach;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * 文件上传、下载与单据附件。
 */
public class FileUtils {

    public static byte[] Base64toByte(String base64) {
        // The MIME decoder skips line breaks and any other characters outside the Base64 alphabet,
        // so wrapped input still decodes.
        return Base64.getMimeDecoder().decode(base64);
    }

    /**
     * 上传源系统的原始文件，作为单据附件，返回文件地址。
     */
    public static String uploadOriFile(byte[] bytes, String id, String entity, String filename, String originsys,
            String billid) {
        // Source files go under /entity/originsys/billid, for example /evp_invoice/ERP/B-1.
        // Generated files go under /entity/id.
        return upload(bytes, id, entity, filename, "/" + entity + "/" + originsys + "/" + billid);
    }

    /**
     * 上传生成的文件，作为单据附件，返回文件地址。
     */
    public static String uploadFile(byte[] bytes, String id, String entity, String filename) {
        return upload(bytes, id, entity, filename, "/" + entity + "/" + id);
    }

    private static String upload(byte[] bytes, String id, String entity, String filename, String folder) {
        // The uid segment keeps two uploads with the same filename apart, so every upload gets its
        // own path and address.
        String path = folder + "/" + AttachmentServiceHelper.generateUid() + "/" + filename;
        String url = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(path, new ByteArrayInputStream(bytes)));
        DynamicObject attachment = EntityMetadataCache.getDataEntityType("bos_attachment").createInstance();
        attachment.set("fattachmentname", filename);
        attachment.set("fextname", FilenameUtils.getExtension(filename));
        // fnumber gets a separate uid, not the one used in the path.
        attachment.set("fnumber", AttachmentServiceHelper.generateUid());
        attachment.set("fcreatemen", UserServiceHelper.getCurrentUserId());
        attachment.set("fcreatetime", new Date());
        attachment.set("fattachmentsize", bytes.length);
        // finterid and fbilltype tie the row to the bill; getIdAndAttacheFiles filters on exactly
        // these two fields.
        attachment.set("finterid", id);
        attachment.set("fbilltype", entity);
        attachment.set("ffileid", url);
        attachment.set("fattachmentpanel", "attachmentpanel");
        SaveServiceHelper.save(new DynamicObject[] { attachment });
        return url;
    }

    /**
     * 单据的附件，以单据id为键。
     */
    public static Map<Long, List<Attach>> getIdAndAttacheFiles(String entity, Set<Long> ids) {
        QFilter qFilter = new QFilter("fbilltype", "=", entity);
        qFilter.and(new QFilter("finterid", "in", ids));
        Map<Long, List<Attach>> attachs = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "finterid,ffileid", qFilter.toArray())) {
            // Rows are grouped by finterid. A bill without attachments gets no key at all, rather
            // than an empty list.
            attachs.computeIfAbsent(row.getLong("finterid"), k -> new ArrayList<>()).add(new Attach(row.getString("ffileid")));
        }
        return attachs;
    }

    public static byte[] downLoadAnyUrl(String url) throws IOException {
        // Any URL the JDK can open is read whole into memory, and try-with-resources closes the
        // stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /**
     * 读取文件服务上该地址的文件。
     */
    public static byte[] downLoadHttpsFile(String path) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            return IOUtils.toByteArray(in);
        }
    }
}
