/*
 * Keeps document items (pmdc_docitem) in step with the attachments of business bills. For each
 * bill directory of the original library (its formmeta names the bill form), the effective bills
 * are those passing the directory's saved filter, else those whose status field is checked ("C").
 * Every attachment (bos_attachment) of an effective bill without an item gets one; an item whose
 * bill is no longer effective, or whose attachment is gone, is marked invalid.
 */
package kd.pmgt.pmdc.business.doclib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Each directory is handled in turn: its bills, then its attachments, then its existing items,
 * then one save of the changed items, so a failure in a later directory leaves the earlier ones
 * already saved.
 */
public class DocItemService {
    public void updateDocItem(List<DynamicObject> originalDirs) {
        for (DynamicObject directory : originalDirs) {
            DynamicObject formMeta = directory.getDynamicObject("formmeta");
            // A directory that names no bill form has no bills to match, so it is skipped and
            // nothing of it is saved.
            if (formMeta == null) {
                continue;
            }
            String formId = formMeta.getString("number");
            MainEntityType billType = EntityMetadataCache.getDataEntityType(formId);
            Map<String, DynamicObject> bills = new HashMap<>();
            for (DynamicObject bill : BusinessDataServiceHelper.load(formId, "id", new QFilter[]{effectiveFilter(billType, directory)})) {
                // Bills are keyed by their pk as a string, the same form in which items store
                // billdataid, so the validity check and the attachment lookup can match on it.
                bills.put(bill.getPkValue().toString(), bill);
            }
            Map<String, DynamicObject> attachments = new HashMap<>();
            for (DynamicObject attachment : BusinessDataServiceHelper.load("bos_attachment", "id,ffileid,fattachmentname,fnumber,finterid",
                    new QFilter[]{new QFilter("fbilltype", "=", formId), new QFilter("finterid", "in", bills.keySet())})) {
                // Attachments are keyed by file id, the value an item keeps in resourcepath; when
                // two attachments share a file id, only the last one stays in the map.
                attachments.put(attachment.getString("ffileid"), attachment);
            }
            List<DynamicObject> changed = new ArrayList<>();
            Map<String, DynamicObject> items = new HashMap<>();
            for (DynamicObject item : BusinessDataServiceHelper.load("pmdc_docitem", "id,resourcepath,billdataid,isvalid",
                    new QFilter[]{new QFilter("group", "=", directory.getPkValue()), new QFilter("doctype", "=", "1")})) {
                // Only doctype "1" items of this directory are compared, which is the kind
                // newDocItem creates.
                items.put(item.getString("resourcepath"), item);
                // An item stays valid only when its bill still passes the effective filter and its
                // file is still attached; for example, an item of bill "100" turns invalid once
                // bill 100 stops matching, even if the file remains.
                boolean valid = bills.containsKey(item.getString("billdataid")) && attachments.containsKey(item.getString("resourcepath"));
                // Items that are already invalid are not saved again, and nothing here sets an
                // invalid item back to valid.
                if (!valid && item.getBoolean("isvalid")) {
                    item.set("isvalid", false);
                    changed.add(item);
                }
            }
            for (DynamicObject attachment : attachments.values()) {
                // Any existing item for the file id, invalid ones included, blocks a new item, so
                // a run adds at most one item per file id.
                if (!items.containsKey(attachment.getString("ffileid"))) {
                    changed.add(newDocItem(directory, formId, bills.get(attachment.getString("finterid")), attachment));
                }
            }
            // Invalidated and new items go out together in one save per directory, and the array
            // may be empty.
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The item points back to its source through billdataid and resourcepath, the two keys
     * updateDocItem matches on in later runs.
     */
    private DynamicObject newDocItem(DynamicObject directory, String formId, DynamicObject bill, DynamicObject attachment) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("pmdc_docitem");
        item.set("number", attachment.getString("fnumber"));
        item.set("name", attachment.getString("fattachmentname"));
        item.set("group", directory);
        item.set("sourcebill", formId);
        item.set("billdataid", bill.getPkValue().toString());
        String billNoField = directory.getString("billnofield");
        String billNameField = directory.getString("billnamefield");
        // Bill number and related object are filled only when the directory names the field;
        // otherwise they are set to null.
        item.set("sourcebillno", StringUtils.isNotEmpty(billNoField) ? bill.getString(billNoField) : null);
        item.set("relateobject", StringUtils.isNotEmpty(billNameField) ? bill.getString(billNameField) : null);
        item.set("resourcepath", attachment.getString("ffileid"));
        item.set("createorg", RequestContext.get().getOrgId());
        item.set("status", StatusEnum.CHECKED.getValue());
        item.set("enable", EnableEnum.ENABLE.getValue());
        item.set("isvalid", true);
        // Setting doctype "1" puts the item in the set that updateDocItem reloads, so it is
        // checked again on the next run.
        item.set("doctype", "1");
        return item;
    }

    /** The directory's saved filter when it builds one, else the bill's status field checked. */
    private QFilter effectiveFilter(MainEntityType billType, DynamicObject directory) {
        String filterData = directory.getString("filterdata");
        // A saved filter is used only when its condition builds a QFilter; when the builder
        // returns null, the method falls through to the status check.
        if (StringUtils.isNotEmpty(filterData)) {
            FilterBuilder builder = new FilterBuilder(billType,
                    SerializationUtils.fromJsonString(filterData, FilterCondition.class));
            builder.buildFilter();
            if (builder.getQFilter() != null) {
                return builder.getQFilter();
            }
        }
        String statusField = directory.getString("billstatusfield");
        // The status field is chosen in this order: the directory's setting, then the bill
        // entity's own status field, then "status" if the entity has that property, else
        // "billstatus". For example, a non-bill entity with a status property and no setting is
        // filtered on status = "C".
        if (StringUtils.isEmpty(statusField) && billType instanceof BillEntityType) {
            statusField = ((BillEntityType) billType).getBillStatus();
        }
        if (StringUtils.isEmpty(statusField)) {
            statusField = billType.getProperty("status") != null ? "status" : "billstatus";
        }
        return new QFilter(statusField, "=", StatusEnum.CHECKED.getValue());
    }
}
