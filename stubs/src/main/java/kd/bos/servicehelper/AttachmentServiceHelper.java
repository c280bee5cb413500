// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.servicehelper;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/**
 * Attachments are records of entity "bos_attachment": fbilltype (the form), finterid (the record's
 * id as text), fnumber (the file's unique id), fattachmentname, faliasfilename, fattachmentpanel,
 * fattachmentsize, fdescription, fcreatetime, fmodifytime.
 */
public class AttachmentServiceHelper {
    private static final String ATTACHMENT = "bos_attachment";

    /**
     * Saves the files uploaded on a page but not yet saved (its temporary attachments) to a record of
     * the form. The page keeps them by attachment panel key, each a list of files (maps with uid,
     * name, size, description).
     */
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachmentInfo) {
        Date now = new Date();
        for (Map.Entry<String, Object> panel : attachmentInfo.entrySet()) {
            if (!(panel.getValue() instanceof Collection)) {
                continue;
            }
            for (Object file : (Collection<Object>) panel.getValue()) {
                Map<String, Object> info = (Map<String, Object>) file;
                DynamicObject attachment = Store.newObject(ATTACHMENT);
                attachment.set("fbilltype", formId);
                attachment.set("finterid", String.valueOf(pkId));
                attachment.set("fattachmentpanel", panel.getKey());
                attachment.set("fnumber", String.valueOf(info.get("uid")));
                attachment.set("fattachmentname", info.get("name"));
                attachment.set("faliasfilename", info.get("name"));
                attachment.set("fattachmentsize", info.get("size"));
                attachment.set("fdescription", info.get("description"));
                attachment.set("fcreatetime", now);
                attachment.set("fmodifytime", now);
                Store.save(attachment);
            }
        }
    }
}
