/*
 * Builds a new document-borrow bill: it limits who can be picked as borrower and, when the form
 * opens as a new bill, fills the borrow list entry from rows passed in by the caller.
 * registerListener hooks the borrower field so that beforeF7Select can add an organisation-range
 * filter to its lookup list. afterBindData reads four JSON arrays from the form's custom
 * parameters. It loads the referenced document libraries, items and directories with three batch
 * queries. It then turns each passed row into one entry row that points at those loaded records.
 */
package kd.pmgt.pmdc.formplugin.docborrow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmdc.formplugin.base.AbstractPmdcBillPlugin;

public class DocBorrowEditPlugin extends AbstractPmdcBillPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The control may be absent from the layout, so the listener is only added when the lookup
		// returns a control.
		BasedataEdit docBorrowUser = this.getControl("borrowuser");
		if( docBorrowUser != null)
			docBorrowUser.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent args) {
		super.beforeF7Select(args);
		String key = args.getProperty().getName();
		ListShowParameter param = (ListShowParameter) args.getFormShowParameter();
		if ("borrowuser".equals(key)) {
			// The filter list is taken from the lookup's own filter parameter and changed in
			// place, so the added filter applies to the list that opens.
			List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
			param.setF7Style(3);
			// The organisation-range filter is built from the current user's id, the app id of
			// this form and its entity id, so the selectable borrowers follow that user's
			// permission organisations for this bill.
			QFilter qFilter = UserOrgRangeHelper.loadUserOrgRangesByPermOrg(
					String.valueOf(RequestContext.get().getCurrUserId()),
					this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
			qFilterList.add(qFilter);
		}
	}

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // Rows are prefilled only for a new bill; opening an existing bill keeps its saved entries
        // untouched.
        if (OperationStatus.ADDNEW.equals(status)) {
            JSONArray paramsList = (JSONArray)parameter.getCustomParam("paramsList");
            JSONArray docLibPKBorrowSet = (JSONArray)parameter.getCustomParam("docLibPKBorrowSet");
            JSONArray docItemPKBorrowSet = (JSONArray)parameter.getCustomParam("docItemPKBorrowSet");
            JSONArray docDirectoryPKBorrowSet = (JSONArray)parameter.getCustomParam("docDirectoryPKBorrowSet");
            // The three id arrays are only read when paramsList is present; without it the entry
            // stays empty.
            if (paramsList != null) {
                int index = 0;
                DynamicObjectCollection borrowEntry = this.getModel().getEntryEntity("borrowlistentry");
                QFilter docLibIdFilter = new QFilter("id", "in", docLibPKBorrowSet);
                // Each record type is loaded once with an "in" filter over all ids and put into a
                // map keyed by id. A list of any length therefore costs three queries, and each
                // row becomes a map lookup.
                DynamicObject[] docLibs = BusinessDataServiceHelper.load("pmdc_doclibname", "", new QFilter[]{docLibIdFilter});
                Map<Long, DynamicObject> docLibMap = new HashMap<>(docLibs.length);
                for (DynamicObject docLib : docLibs) {
                    docLibMap.put(docLib.getLong("id"), docLib);
                }

                QFilter docItemIdFilter = new QFilter("id", "in", docItemPKBorrowSet);
                DynamicObject[] docItems = BusinessDataServiceHelper.load("pmdc_docitem", "sourcebill,sourcebillno,relateobject,uploadperson,uploaddate", new QFilter[]{docItemIdFilter});
                Map<Long, DynamicObject> docItemMap = new HashMap<>(docItems.length);
                for (DynamicObject docItem : docItems) {
                    docItemMap.put(docItem.getLong("id"), docItem);
                }

                QFilter docDirectoryIdFilter = new QFilter("id", "in", docDirectoryPKBorrowSet);
                DynamicObject[] directories = BusinessDataServiceHelper.load("pmdc_docdirectory", "", new QFilter[]{docDirectoryIdFilter});
                Map<Long, DynamicObject> docDirectoryMap = new HashMap<>(directories.length);
                for (DynamicObject directory : directories) {
                    docDirectoryMap.put(directory.getLong("id"), directory);
                }

                DynamicObjectType dt = borrowEntry.getDynamicObjectType();

                // Each paramsList element must be a JSON object whose doclib and docdirectory
                // values are objects carrying an id. Rows are appended in list order. For example,
                // two rows with docitemid 101 and 102 add two entry rows in that order.
                while(index < paramsList.size()) {
                    JSONObject rowData = (JSONObject)paramsList.get(index);
                    Long docItemId = rowData.getLong("docitemid");
                    Long docLib = ((JSONObject)rowData.get("doclib")).getLong("id");
                    Long docDirectory = ((JSONObject)rowData.get("docdirectory")).getLong("id");
                    Object fileNo = rowData.get("fileno");
                    DynamicObject item = new DynamicObject(dt);
                    // An id that the batch load did not return gives null from the map, so the
                    // matching field of that row is left empty.
                    DynamicObject docItemDO = docItemMap.get(docItemId);
                    DynamicObject docLibDO = docLibMap.get(docLib);
                    DynamicObject docDirectoryDO = docDirectoryMap.get(docDirectory);
                    item.set("docitemid", docItemDO);
                    item.set("doclib", docLibDO);
                    item.set("docdirectory", docDirectoryDO);
                    // The file number is copied from the passed row as it is, with no lookup.
                    item.set("docfileno", fileNo);
                    borrowEntry.add(item);
                    ++index;
                }

                // The entry cache is updated before the grid is refreshed, so the view shows the
                // rows that were added to the model.
                this.getModel().updateEntryCache(borrowEntry);
                this.getView().updateView("borrowlistentry");
            }
        }

    }
}
