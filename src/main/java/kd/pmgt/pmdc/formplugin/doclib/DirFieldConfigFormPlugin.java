/*
 * The field configuration form of one original library directory (pmdc_dirfieldconfig), opened
 * with the directory's pk in the "originaldoclibpk" custom parameter. On confirm it returns, as the
 * first primary key of a ListSelectedRowCollection, a DirFieldConfig holding the bill number, bill
 * name and status field names and the filter grid's condition as JSON, and closes.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.pmgt.pmdc.formplugin.base.AbstractPmdcFormPlugin;

public class DirFieldConfigFormPlugin extends AbstractPmdcFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("confirm".equals(args.getOperateKey())) {
            FilterGrid filterGrid = this.getControl("filtergridap");
            DirFieldConfig config = new DirFieldConfig(this.getView().getFormShowParameter().getCustomParam("originaldoclibpk"),
                    (String) this.getModel().getValue("billnofield"), (String) this.getModel().getValue("billnamefield"),
                    (String) this.getModel().getValue("billstatusfield"),
                    SerializationUtils.toJsonString(filterGrid.getFilterGridState().getFilterCondition()));
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.add(new ListSelectedRow(config));
            this.getView().returnDataToParent(rows);
            this.getView().invokeOperation("close");
        }
    }

    /**
     * The settings of one directory's fields, as the configuration form returns them.
     */
    public static class DirFieldConfig {
        private final Object originalDocLibDirPk;
        private final String billNoField;
        private final String billNameField;
        private final String billStatusField;
        private final String filterData;

        public DirFieldConfig(Object originalDocLibDirPk, String billNoField, String billNameField, String billStatusField, String filterData) {
            this.originalDocLibDirPk = originalDocLibDirPk;
            this.billNoField = billNoField;
            this.billNameField = billNameField;
            this.billStatusField = billStatusField;
            this.filterData = filterData;
        }

        public Object getOriginalDocLibDirPk() {
            return originalDocLibDirPk;
        }

        public String getBillNoField() {
            return billNoField;
        }

        public String getBillNameField() {
            return billNameField;
        }

        public String getBillStatusField() {
            return billStatusField;
        }

        public String getFilterData() {
            return filterData;
        }
    }
}
