/*
 * Edits the automatic-collection setup of one document directory, whose primary key arrives in the
 * "docdirectorypk" custom parameter. The user picks an original library directory, and its number
 * chooses the entity whose fields the filter grid offers. The saved filter JSON is shown again
 * when the form opens. On confirm, a chosen source directory needs at least one filter row and
 * must not repeat the setup of another directory in the same library. The directory is then saved
 * with collection switched on. With no source directory, collection is switched off and the
 * collect rows of the matching collect-management records are disabled.
 */
package kd.pmgt.pmdc.formplugin.docdirectory;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmdc.formplugin.base.AbstractPmdcFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 自动归档配置表单
 */
public class DireFetchConfigFormPlugin extends AbstractPmdcFormPlugin implements BeforeF7SelectListener {
    private static final String BTN_COLLECT_ORIGINTEXT="collectorigintext";
    private static final String CLOSE_CALL_BACK_ORIGINTEXT="closecollectorigintext";

    private static final String filterProp = "commonfilter";
    /**
     * The same key names the field in this form's model and the property on the pmdc_docdirectory
     * record, so values move between the two under one name.
     */
    private static final String collectOriginDirectory = "collectorigindirectory";
    private static final String commonFilter = "commonfilter";   //筛选信息过滤表单

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit originDirectory = this.getControl(collectOriginDirectory);
        if (originDirectory != null) {
            originDirectory.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The grid's entity is set here, before data binding, so the grid already has it when
        // afterBindData restores the saved condition.
        init();
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the change set is read, and it is taken as the new source
        // directory.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (collectOriginDirectory.equals(name)) {
            if(newValue != null){
                // 获取原始库目录数据
                DynamicObject originalDocLibDir = BusinessDataServiceHelper.loadSingle(newValue instanceof DynamicObject ? ((DynamicObject) newValue).getPkValue() : newValue, "pmdc_originaldoclibdir");
                buildFieldOnChange(originalDocLibDir);
                this.getView().updateView(commonFilter);
            }
            else{
                FilterGrid filterGrid = this.getView().getControl(commonFilter);
                // Clearing the source directory sets an empty entity number on the grid, so it no
                // longer offers fields of the earlier entity.
                filterGrid.setEntityNumber("");
                this.getView().updateView(commonFilter);
            }
        }
    }

    public void init() {
        DynamicObject docDirectory = getDocDirectory();
        DynamicObject originDirectory = docDirectory.getDynamicObject(collectOriginDirectory);
        this.getModel().setValue(collectOriginDirectory, originDirectory);
        // With no stored source directory the grid keeps no entity, and the user must pick one
        // first.
        if(originDirectory==null)return;
        buildFieldOnChange(originDirectory);
    }

    public void buildFieldOnChange(DynamicObject originalDocLibDir) {
        FilterGrid filterGrid = this.getView().getControl(commonFilter);
        // 获取原始库目录下的单据类型
        String formId = originalDocLibDir.getString("number");
        boolean isMeta = MetadataDao.checkNumber(formId);
        // 判断单据元数据是否存在
        if (!isMeta) {
            throw new KDBizException(String.format(ResManager.loadKDString("元数据%s不存在，请检查原始库目录对应的元数据。", "DireFetchConfigFormPlugin_0", "pmgt-pmdc-formplugin", new Object[0]), formId));
        }

        // 获取单据表单key
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        String masterId = MetadataDao.getMasterId(id);
        String number = MetadataDao.getNumberById(masterId);
        // 转化成根据单据类型过滤的参数形式
        filterGrid.setEntityNumber(number);
    }

    /**
     * 在F7单据加载前触发的事件
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        FormShowParameter formShowParameter = e.getFormShowParameter();

        if (collectOriginDirectory.equals(key)) {
            formShowParameter.setCaption(ResManager.loadKDString("原始库目录。", "DireFetchConfigFormPlugin_1", "pmgt-pmdc-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject docDirectory = getDocDirectory();
        // The stored source directory is written into the model again after binding, and a saved
        // filter JSON is turned back into a FilterCondition for the grid. An empty string leaves
        // the grid's condition as it is.
        this.getModel().setValue(collectOriginDirectory, docDirectory.get(collectOriginDirectory));
        FilterGrid filterGrid = this.getView().getControl(commonFilter);
        String filterData = docDirectory.getString("collectfilterdata");
        if(StringUtils.isNotEmpty(filterData)){
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterData,FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
    }

    /**
     * 获取拓展参数中的文档目录
     * @return
     */
    public DynamicObject getDocDirectory(){
        // Without the custom parameter the form cannot work, so a business exception stops it.
        // Each call loads the directory again from the database, so confirm always changes a
        // freshly loaded copy.
        Object docDirectoryPk = this.getView().getFormShowParameter().getCustomParam("docdirectorypk");
        if(docDirectoryPk == null){
            throw new KDBizException(ResManager.loadKDString("未指定目录信息。",
                    "DireFetchConfigFormPlugin_2", "pmgt-pmdc-formplugin", new Object[0]));
        }
        return BusinessDataServiceHelper.loadSingle(docDirectoryPk,"pmdc_docdirectory");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("confirm",operateKey)) {
            // 获取目录对应的文档信息
            DynamicObject docDirectory = getDocDirectory();
            if (docDirectory == null) return;

            DynamicObject originDirectory = (DynamicObject) getModel().getValue(collectOriginDirectory);
            FilterGrid filterGrid = this.getView().getControl(commonFilter);
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();

            // 过滤字段的json数据
            String filterData = SerializationUtils.toJsonString(filterCondition);

            if (originDirectory == null) {
                docDirectory.set(collectOriginDirectory, null);
                docDirectory.set("collectfilterdata", filterData);
                docDirectory.set("isautocollect", false);

                // 禁用收集规则
                QFilter groupFilter = new QFilter("collectentry.group", "=", docDirectory.getPkValue());
                QFilter autoGenerateFilter = new QFilter("autogenerate", "=", true);
                QFilter docItemFilter = new QFilter("collectentry.docitem", "is not null", true);
                DynamicObject[] ids = BusinessDataServiceHelper.load("pmdc_collectmanage", "id", new QFilter[]{groupFilter, autoGenerateFilter, docItemFilter});
                Object[] pkArray = Arrays.stream(ids).map(dyn-> dyn.getLong("id")).toArray();
                DynamicObject[] collectManageList = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("pmdc_collectmanage"));
                for (DynamicObject manage : collectManageList) {
                    DynamicObjectCollection collectEntry = manage.getDynamicObjectCollection("collectentry");
                    // Every collect row of each matched record is disabled, not only the rows that
                    // matched the filter. Each record is saved on its own.
                    for (DynamicObject entity : collectEntry) {
                        entity.set("collectenable",false);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{manage});
                }
            }
            else {
                // 判断目录参数是否符合要求
                if(filterCondition.getFilterRow().isEmpty()){
                    throw new KDBizException(ResManager.loadKDString("请填写自动归档条件。",
                            "DireFetchConfigFormPlugin_4", "pmgt-pmdc-formplugin", new Object[0]));
                }
                // Candidates are the other directories in the same document library that use the
                // same source directory. The condition of each is compared, and the first match
                // aborts the save with that directory's name.
                QFilter originDirectoryFilter = new QFilter("collectorigindirectory", "=", originDirectory.getPkValue());
                QFilter docLibNameFilter = new QFilter("doclibname","=",docDirectory.getDynamicObject("doclibname").getPkValue());
                QFilter pkFilter = new QFilter("id","!=",docDirectory.getPkValue());
                DynamicObject[] directoryList = BusinessDataServiceHelper.load("pmdc_docdirectory",
                        "id,name,collectfilterdata",new QFilter[]{originDirectoryFilter,docLibNameFilter,pkFilter});
                if(directoryList.length > 0){
                    boolean result;
                    for(DynamicObject dire : directoryList){
                        String filterDataStr= dire.getString("collectfilterdata");
                        result = checkCondition(filterCondition,
                                        SerializationUtils.fromJsonString(filterDataStr,FilterCondition.class));
                        if(result){
                            throw new KDBizException(String.format(ResManager.loadKDString("此配置与%s的配置相同，请修改。", "DireFetchConfigFormPlugin_3", "pmgt-pmdc-formplugin", new Object[0]),dire.getString("name")));
                        }
                    }
                }

                docDirectory.set(collectOriginDirectory, originDirectory);
                docDirectory.set("collectfilterdata", filterData);
                docDirectory.set("isautocollect", true);
            }
            // Both branches end by saving the directory and closing the form, so the dialog stays
            // open whenever an exception was thrown above.
            SaveServiceHelper.save(new DynamicObject[]{docDirectory});
            this.getView().invokeOperation("close");
        }
    }

    /**
     * Both row lists are sorted by hash code and written back, which changes the two conditions
     * passed in: the form's condition first and the stored one second. Both are
     * then serialized to JSON, and every string "id" value is replaced with "0" before the texts
     * are compared. For example, a row stored with "id":"abc" and a new row with "id":"xyz" both
     * become "id":"0". If their other fields match, they count as the same condition.
     */
    public boolean checkCondition (FilterCondition formCondition,FilterCondition storedCondition){
        List<SimpleFilterRow> formRow = formCondition.getFilterRow();
        formRow.sort(Comparator.comparingInt(e -> e.hashCode()));
        formCondition.setFilterRow(formRow);
        List<SimpleFilterRow> storedRow = storedCondition.getFilterRow();
        storedRow.sort(Comparator.comparingInt(e -> e.hashCode()));
        storedCondition.setFilterRow(storedRow);

        String formFilterData = SerializationUtils.toJsonString(formCondition);
        String storedFilterData = SerializationUtils.toJsonString(storedCondition);
        String regex ="\"id\":\"[^\"]*\"";
        formFilterData = formFilterData.replaceAll(regex,"\"id\":\"0\"");
        storedFilterData = storedFilterData.replaceAll(regex,"\"id\":\"0\"");
        return formFilterData.equals(storedFilterData);
    }
}
