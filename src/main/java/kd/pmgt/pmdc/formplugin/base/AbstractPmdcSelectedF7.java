/*
 * Base for F7 selection list forms that connects a tree-entry list control and a selected-items
 * panel to empty hook methods. Listeners are attached in initialize and registerListener, and each
 * one is skipped when its control is not on the form. Subclasses override the hooks, and initData
 * runs once new data has been created.
 */
package kd.pmgt.pmdc.formplugin.base;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AbstractPmdcSelectedF7 extends AbstractPmdcListPlugin implements ListRowClickListener, F7SelectedListRemoveListener, SelectRowsEventListener {
    public final static Log log = LogFactory.getLog(AbstractPmdcSelectedF7.class);

    @Override
    public void initialize() {
        super.initialize();
        //绑定左右树表事件
        EntryGrid entryGrid = this.getControl("outtreeentryentity");
        if (entryGrid != null) {
            entryGrid.addSelectRowsListener(this);
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Control viewControl = this.getControl("outtreeentryentity");
        if (viewControl instanceof BillList) {
            BillList viewList = (BillList) viewControl;
            // Method references route select-all and clear-selection to the hook methods below, so
            // subclasses override those methods instead of registering listeners again.
            viewList.addListRowSelectAllListeners(this::ListRowSelectAllEvent);
            viewList.addClearSelectionListener(this::ListRowClearAllEvent);
        }
        //监听已选面板
        F7SelectedList selectedList = this.getControl("rightselect");
        if (selectedList != null) {
            //移除按钮事件
            selectedList.addF7SelectedListRemoveListener(this);
            //清空面板事件
            selectedList.addF7SelectedListRemoveAllListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after the parent's afterCreateNewData, so subclass setup sees whatever the parent
        // prepared.
        initData();
    }

    /**
     * Empty by default; subclasses override it to load initial data.
     */
    protected void initData() {
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
    }

    public void ListRowSelectAllEvent(ListRowSelectAllEvent e) {
    }

    public void ListRowClearAllEvent(EventObject event) {
    }

    public void RemoveClick(F7SelectedListRemoveEvent e) {
    }
}
