/*
 * Lets a user import fixed-asset opening-balance records from Excel, browse and filter what was
 * imported, export it, and clear it. `execute` runs the `SvrWareCheck.search` service twice. The
 * first run uses the form's filter and fills the grid. The second run has no filter and only
 * decides the help text and whether the footer offers import or clear. `clearCheckData` reports
 * its outcome through a per-user `MemoryBuffer` entry named `msg`, which `execute` shows once
 * after the redirect. `importExcel` declares the spreadsheet columns, and `importExecute` saves
 * one row at a time through the `append` service.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * The form is registered under module `pa`, needs the `ware.base.manage` permission, and has
 * Spring prototype scope, so every lookup gets a fresh instance and no request state is shared
 * between users.
 */
@Webform(module = "pa", name = "导入资产开账资料", group = MenuGroupEnum.其它工具)
@Description("通过excel导入数据。审核将会自动生成请购单、采购单、进库单、领用单")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-04")
public class FrmWareCheck extends CustomForm implements IimportExcel {

    /**
     * Builds the whole page in this order: toolbar and scripts, search form, both searches, help
     * text, grid, toolbar links, footer button, then any pending message. Either search failing
     * stops the build early and returns the page with only the error message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助按钮
        UISheetHelp helpSection = new UISheetHelp(toolbar);

        // The footer script defines `footerButtonClick`, which shows a confirm alert. The `submit`
        // text is substituted into `%s`, so confirming submits `form2` to the given url and then
        // removes the alert overlay.
        jspPage.addScriptFile("js/modifyDocument-7.js");
        // 构造footer点击事件的脚本
        jspPage.addScriptFunction(html -> {
            String alert = "function footerButtonClick(title, msg, url) {Alert(title, msg, null, function() {%s;$('.alert-shadow').remove();}, true);}";
            String submit = "submitForm('form2','',url);";
            html.print(alert, submit);
        });
        // The buffer key is the user code plus `FrmWareCheck`, the same key `clearCheckData`
        // writes to, which is how its result message survives the redirect back here. The try
        // block closes the buffer on every return path, including the early error returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareCheck")) {
            // 删除 hidden元素中不隶属于 form 的 hidden 的元素，以防form表单提交时携带近邻元素
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareCheck");
            form.buffer(buff);
            form.dataRow(new DataRow());
            form.strict(false);
            // The template id works out to `FrmWareCheck_execute_search`.
            form.templateId(FrmWareCheck.class.getSimpleName() + "_" + "execute_search");

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));

            // The `""` entry is mapped to 所有类别 before the class names are added, so an empty
            // selection means no category filter.
            form.addBlock(style.getString("资产类别", "ClassName_").toMap("", "所有类别").toMap(WareClassTool.getClassNameMap(this))).fixed(form);

            form.addBlock(style.getCodeName("部门查询", "DeptCode_", "showDepartmentDialog"));

            form.addBlock(style.getString("资产名称", "WareName_").autofocus(true));

            // Saved configuration is loaded before the request is read, so submitted values end up
            // in `form.dataRow()`, which is the filter handed to the first search.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // 按查询条件查询开账资料
            ServiceSign searchSvr = site.obvoro.common.finance.FinanceServices.SvrWareCheck.search.callLocal(this, form.dataRow());
            if (searchSvr.isFail()) {
                jspPage.setMessage(searchSvr.message());
                return jspPage;
            }

            // 查询全部开账资料：有资料时以清空按钮替代导入按钮，且开账年月不是当前年月时提示不允许再次开账
            ServiceSign allSvr = site.obvoro.common.finance.FinanceServices.SvrWareCheck.search.callLocal(this, new DataRow());
            if (allSvr.isFail()) {
                jspPage.setMessage(allSvr.message());
                return jspPage;
            }

            String initYM = AccInitYearMonth.getYearMonth(this);
            // The warning appears only when records already exist and the opening year-month
            // differs from the current one. With no records, the instructions show even outside
            // the opening month. With records but the current month equal to the opening month,
            // the instructions also show.
            if (!allSvr.dataOut().eof() && !initYM.equals(new FastDate().getYearMonth())) {
                helpSection.addLine(String.format("<font color=\"red\">您已开账或非开账年月,不允许再次开账</font>"));
            } else {
                helpSection.addLine("<font color=\"red\">仅限开账年月开账,或无数据时导入,请谨慎操作</font>");
                helpSection.addLine("<b>如果需要生成进库单(包括请购、采购):</b>");
                helpSection.addLine("<b>必填:</b>资产类别、资产名称、数量、价格，部门、供应商");
                helpSection.addLine("<b>选填:</b>进库日期默认为当前日期");
                helpSection.addLine("<b>选填:</b>未填写开账日期时默认为当前日期");
            }

            DataSet dataOut = searchSvr.dataOut();

            // 表格所在表单
            UIForm gridForm = new UIForm(jspPage.getContent());
            gridForm.setId("form2");
            gridForm.setAction("FrmWareCheck");
            // 输出表格
            DataGrid grid = jspPage.createGrid(gridForm, dataOut);

            // 设置字段
            ItField serialField = new ItField(grid);
            serialField.setName("流水号").setWidth(5);
            StringField yearField = new StringField(grid, "年度", "Year_", 5);
            StringField periodField = new StringField(grid, "期间", "Between_", 5);
            DateField actionDateField = new DateField(grid, "变动日期", "ActionTime_", 8);
            StringField remarkField = new StringField(grid, "备注", "Remark_", 10);
            StringField assetNoField = new StringField(grid, "资产编号", "AssetNo_", 10);
            StringField wareNameField = new StringField(grid, "资产名称", "WareName_", 8);
            StringField wareSpecField = new StringField(grid, "型号", "WareSpec_", 10);
            StringField assetTypeField = new StringField(grid, "折旧类别", "AssetType_", 5);
            StringField actionField = new StringField(grid, "变动方式", "Action_", 8);
            // `Action_` is rendered as text: 0 shows 购入, 1 shows 出售, and any other integer, for
            // example 2 or -1, shows 其他减少.
            actionField.createText((ds, html) -> {
                int action = ds.getInt("Action_");
                html.print(action == 0 ? "购入" : (action == 1 ? "出售" : "其他减少"));
            });
            StringField useStatusField = new StringField(grid, "使用状态", "UseStatus_", 8);
            useStatusField.setAlign("center");
            StringField deptField = new StringField(grid, "部门", "DeptName_", 5);
            StringField unitField = new StringField(grid, "单位", "Unit_", 5);
            DoubleField numField = new DoubleField(grid, "数量", "Num_", 5);
            DoubleField initNumField = new DoubleField(grid, "期初数量", "Num_", 6);
            DoubleField originalValueField = new DoubleField(grid, "原值本币", "OriginalValue_", 6);
            DoubleField purchasePriceField = new DoubleField(grid, "购进原值", "Price_", 6);
            DoubleField initOriginalValueField = new DoubleField(grid, "期初原值", "OriginalValue_", 6);
            DoubleField originalChangeField = new DoubleField(grid, "原值调整", "OriginalChange_", 6);
            DoubleField netSalvageField = new DoubleField(grid, "预计净残值", "NetSalvage_", 9);
            DoubleField totalDeprecationMonthField = new DoubleField(grid, "预计使用期间数或预计工作总量", "TotalDeprecationMonth_", 9);
            DoubleField deprecationMonthField = new DoubleField(grid, "已使用期间数或已使用工作量", "DeprecationMonth_", 9);
            DoubleField readyDecField = new DoubleField(grid, "减值准备", "ReadyDec_", 6);
            DoubleField readyDecChangeField = new DoubleField(grid, "减值准备调整", "ReadyDecChange_", 7);
            DoubleField rateField = new DoubleField(grid, "可抵扣税额", "Rate_", 6);
            StringField deprecationMethodField = new StringField(grid, "折旧方法", "DeprecationMethod_", 6);
            DoubleField buyDeprecationTotalField = new DoubleField(grid, "购进累计折旧", "BuyDeprecationTotal_", 7);
            DoubleField initDeprecationTotalField = new DoubleField(grid, "期初累计折旧", "OriginalDeprecationAmount_", 7);
            DoubleField deprecationChangeField = new DoubleField(grid, "累计折旧调整", "DeprecationChange_", 7);
            StringField faAccCodeField = new StringField(grid, "固定资产科目", "FAAccCode_", 9);
            StringField crAccCodeField = new StringField(grid, "累计折旧科目", "CrAccCode_", 9);
            StringField drAccCodeField = new StringField(grid, "折旧费用科目", "DrAccCode_", 8);
            StringField workUnitField = new StringField(grid, "工作量单位", "WorkUnit_", 9);
            StringField economicUseField = new StringField(grid, "经济用途", "EconomicUse_", 8);
            StringField locationField = new StringField(grid, "存放地点", "Location_", 8);
            DateField inDateField = new DateField(grid, "开始使用日期", "InDate_", 9);
            DateField checkDateField = new DateField(grid, "开帐日期", "CheckDate_", 9);
            StringField producerField = new StringField(grid, "制造商", "Producer_", 9);
            StringField producerAreaField = new StringField(grid, "产地", "ProducerArea_", 9);
            StringField supplierField = new StringField(grid, "供应商", "Supplier_", 9);
            StringField documentStaffField = new StringField(grid, "制单", "DocumentStaff_", 9);
            StringField verifyField = new StringField(grid, "审核", "Verify_", 9);
            StringField accessEquipField = new StringField(grid, "附属设备", "AccessEquip_", 8);
            AbstractField updateUserField = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName_");
            AbstractField appUserField = new UserField(grid, "建档人员", "AppUser_", "AppName_");

            // The 备注 operation column links to `displaySwitchID('trN_1')`, where N is the current
            // record number. For the third record this is `tr3_1`, which targets that record's
            // second line, the remark row.
            OperaField operaField = new OperaField(grid);
            operaField.setField("opera2");
            operaField.setValue("备注").setName("备注");
            operaField.setShortName("");
            operaField.createUrl((ds, value) -> {
                value.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
            });

            // 组装第2行的备注信息
            AbstractGridLine onLine2 = grid.getLine(1);
            StringField noField = new StringField(onLine2, "", "blank");
            noField.setReadonly(true);
            StringField remark2 = new StringField(onLine2, "备注", "Remark_", 2);
            remark2.setReadonly(true);
            onLine2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // On phones the fields are stacked one or two per line. Every line after the first is
            // marked as a table row. `remark2` is placed here too, so on phones the remark also
            // appears inside the record's own lines.
            if (getClient().isPhone()) {
                // 手机端逐行排列字段
                grid.addLine().addItem(serialField, yearField);
                grid.addLine().addItem(periodField, actionDateField).setTable(true);
                grid.addLine().addItem(remarkField, assetNoField).setTable(true);
                grid.addLine().addItem(wareNameField, wareSpecField).setTable(true);
                grid.addLine().addItem(assetTypeField, actionField).setTable(true);
                grid.addLine().addItem(useStatusField, deptField).setTable(true);
                grid.addLine().addItem(unitField, numField).setTable(true);
                grid.addLine().addItem(initNumField).setTable(true);
                grid.addLine().addItem(originalValueField, purchasePriceField).setTable(true);
                grid.addLine().addItem(initOriginalValueField, originalChangeField).setTable(true);
                grid.addLine().addItem(netSalvageField, totalDeprecationMonthField).setTable(true);
                grid.addLine().addItem(deprecationMonthField, readyDecField).setTable(true);
                grid.addLine().addItem(readyDecChangeField, rateField).setTable(true);
                grid.addLine().addItem(deprecationMethodField, buyDeprecationTotalField).setTable(true);
                grid.addLine().addItem(initDeprecationTotalField, deprecationChangeField).setTable(true);
                grid.addLine().addItem(crAccCodeField, workUnitField).setTable(true);
                grid.addLine().addItem(economicUseField, locationField).setTable(true);
                grid.addLine().addItem(inDateField, producerField).setTable(true);
                grid.addLine().addItem(producerAreaField, supplierField).setTable(true);
                grid.addLine().addItem(documentStaffField, verifyField).setTable(true);
                grid.addLine().addItem(accessEquipField, updateUserField).setTable(true);
                grid.addLine().addItem(appUserField, remark2).setTable(true);
                grid.addLine().addItem(drAccCodeField, checkDateField).setTable(true);
                grid.addLine().addItem(faAccCodeField).setTable(true);
            } else {
                // 电脑单独设置备注行信息显示
                grid.setBeforeOutput(onLine -> {
                    DataSet dataSet = onLine.dataSet();
                    onLine.setVisible(!"".equals(dataSet.getString("Remark_")));
                });
                // The user, creator and depreciation-method fields are handed to
                // `GridColumnsManager`, which then applies the saved column layout stored under
                // `FrmWareCheck`. This runs only on desktop.
                List<AbstractField> fields = new ArrayList<>();
                fields.add(updateUserField);
                fields.add(appUserField);
                fields.add(deprecationMethodField);
                // 自定义表格
                GridColumnsManager columnsManager = new GridColumnsManager(this, grid);
                columnsManager.loadFromMongo("FrmWareCheck", fields, true);
            }
            // 导出Excel
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // The export link carries the filtered search's service id and export key as
            // parameters, tying the export request to that search call.
            exportSection.addUrl().setSite("FrmWareCheck.export").setName("导出到Excel")
                    .putParam("service", searchSvr.id()).putParam("exportKey", searchSvr.getExportKey());

            // 自定义表格列
            if (!getClient().isPhone()) {
                UISheetUrl customSection = new UISheetUrl(toolbar);
                customSection.addUrl().setName("表格自定义").setSite("FrmWareCheck.setCustomGrid");
            }

            UIFooter footer = jspPage.getFooter();
            // This choice uses the unfiltered result. An empty table offers import. Otherwise a
            // confirm alert guards the link to `clearCheckData`, so a filter that matches nothing
            // never brings back the import button while data exists.
            if (allSvr.dataOut().eof()) {
                footer.addButton("导入数据", "FrmWareCheck.importExcel");
            } else {
                footer.addButton("清空开账导入数据",
                        "javascript: Alert('提示', '确认要清空所有开账生成的记录吗', null, function() { location.href = 'FrmWareCheck.clearCheckData'}, true);");

            }

            // The message left by `clearCheckData` is shown once and then reset to `""`, so
            // reloading the page does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the export to `ExportExcelQueue` under the `FrmWareCheck` name and the
     * `FrmWareCheck.export` action, the same action the toolbar link points to.
     */
    public IPage export() throws WorkingException {
        ExportExcelQueue obj = new ExportExcelQueue(this);
        return obj.export("FrmWareCheck", "FrmWareCheck.export");
    }

    /**
     * 自定义表格列
     */
    public IPage setCustomGrid() {
        // Opens the shared custom-grid page with a breadcrumb of the asset module and this form.
        // Its owner page and its action point back here, so saved layouts belong to
        // `FrmWareCheck`.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("pa", "资产管理");
        page.addMenuPath("FrmWareCheck", "导入资产开账资料");
        page.setOwnerPage("FrmWareCheck");
        page.setAction("FrmWareCheck.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * 清空开账导入数据
     */
    public IPage clearCheckData() {
        // Runs the clear service, stores either the service's error message or a completion note
        // under `msg`, and redirects to the main page, where `execute` displays it. The buffer is
        // closed before the redirect page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareCheck")) {
            ServiceSign clearSvr = site.obvoro.common.finance.FinanceServices.SvrWareCheck.clearCheckData.callLocal(this);
            if (clearSvr.isFail()) {
                buff.setValue("msg", clearSvr.dataOut().message());
            } else {
                buff.setValue("msg", "清空开账导入资料完毕。");
            }
            return new RedirectPage(this, "FrmWareCheck");
        }
    }

    /**
     * Dispatch by function id is left entirely to the default handling in `CustomForm`.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    @Override
    public IPage importExcel() throws Exception {
        // Builds the import page for this menu id with function code `importExcel`, then declares
        // each expected column as a field code paired with the header text shown to the user.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        // 设置内容
        page.addColumn("It_", "流水号");
        page.addColumn("Year_", "年度");
        page.addColumn("Between_", "期间");
        page.addColumn("ActionTime_", "变动日期");
        page.addColumn("Remark_", "备注");
        page.addColumn("AssetNo_", "资产编号");
        page.addColumn("WareName_", "资产名称");
        page.addColumn("WareSpec_", "型号");
        page.addColumn("ClassName_", "资产类别");
        page.addColumn("Action_", "变动方式");
        page.addColumn("UseStatus_", "使用状态");
        page.addColumn("DeptName", "部门");
        page.addColumn("Unit_", "单位");
        page.addColumn("Num_", "数量");
        page.addColumn("Num1_", "期初数量");
        page.addColumn("OriginalValue_", "原值本币");
        page.addColumn("Price_", "购进原值");
        page.addColumn("InitOriginalValue_", "期初原值");
        page.addColumn("OriginalChange_", "原值调整");
        page.addColumn("NetSalvage_", "预计净残值");
        page.addColumn("TotalDeprecationMonth_", "预计使用期间数或预计工作总量");
        page.addColumn("DeprecationMonth_", "已使用期间数或已使用工作量");
        page.addColumn("ReadyDec_", "减值准备");
        page.addColumn("ReadyDecChange_", "减值准备调整");
        page.addColumn("Rate_", "可抵扣税额");
        page.addColumn("DeprecationMethod_", "折旧方法");
        page.addColumn("BuyDeprecationTotal_", "购进累计折旧");
        page.addColumn("OriginalDeprecationAmount_", "期初累计折旧");
        page.addColumn("DeprecationChange_", "累计折旧调整");
        page.addColumn("FAAccCode_", "固定资产科目");
        page.addColumn("CrAccCode_", "累计折旧科目");
        page.addColumn("DrAccCode_", "折旧费用科目");
        page.addColumn("WorkUnit_", "工作量单位");
        page.addColumn("EconomicUse_", "经济用途");
        page.addColumn("Location_", "存放地点");
        page.addColumn("InDate_", "开始使用日期");
        page.addColumn("CheckDate_", "开帐日期");
        page.addColumn("Producer_", "制造商");
        page.addColumn("ProducerArea_", "产地");
        page.addColumn("Supplier_", "供应商");
        page.addColumn("DocumentStaff_", "制单");
        page.addColumn("Verify_", "审核");
        page.addColumn("AccessEquip_", "附属设备");

        return page.show();
    }

    /**
     * No preparation is done before an import starts.
     */
    @Override
    public void importBefore(IHandle iHandle) throws Exception {

    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow dataRow) {
        ServiceSign appendSvr = FinanceServices.SvrWareCheck.append.callLocal(handle, dataRow);
        if (appendSvr.isFail()) {
            return new ImportResult(false, 0, appendSvr.dataOut().message()).fail();
        }
        DataSet dataOut = appendSvr.dataOut();
        return new ImportResult(true, dataOut.getInt("UID_"), "导入成功!");
    }

    /**
     * No post-processing is done once the import finishes.
     */
    @Override
    public void importAfter(IHandle iHandle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage) throws Exception {

    }
}
