/*
 * Renders and handles the fixed-asset card pages. The page has a year-month list, a create form, a
 * single-card view and save, voucher generation, a change-history list, batch printing and Excel
 * export. Each page action reads its input and calls a FinanceServices method with a DataRow, then
 * builds widgets from the returned DataSet or redirects. Per-user MemoryBuffers carry state across
 * redirects. The buffer keyed "FrmWareCardManage" serves the list page, and the one keyed
 * "FrmWareCardManage.modify" serves the card pages and their "msg" text. A message is written
 * before a redirect, then shown and cleared when the target page renders.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.WareClassDefaultCRAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultDRAcc;
import site.obvoro.common.admin.options.corp.WareClassDefaultFAAcc;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.WareInfoEntity;
import site.obvoro.common.core.entity.WarePzhEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.config.BusinessModuleImpl;
import site.obvoro.common.finance.pa.core.AssetStatus;
import site.obvoro.common.finance.pa.core.AssetTypeEnum;
import site.obvoro.common.finance.pa.core.DeprecationMethodEnum;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "pa", name = "固定资产卡片管理", group = MenuGroupEnum.管理报表)
@Description("查看当前固定资产的详细信息")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-04")
public class FrmWareCardManage extends CustomForm {

    /**
     * Builds the list page: a search form fills a request row, downloadCardManageReport returns
     * the rows, and a grid inside a second form turns each row into a printable checkbox line. The
     * toolbar carries print, export and reconciliation links.
     */
    @Override
    public IPage execute() throws Exception {
        // 预备页面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("固定资产卡片管理");
        // 预备图层
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可以在此查看固定资产的详细信息");
        // 预备页脚
        UIFooter footer = jspPage.getFooter();
        // The button target names this class and its append method, which builds the create-card
        // form.
        footer.addButton("增加固定资产卡片", "FrmWareCardManage.append");
        // 预备缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmWareCardManage")) {

            jspPage.addScriptFile("js/ware/FrmWareCardManage.js");
            jspPage.addScriptCode(html->{
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });
            // When no year-month comes from the request or buffer, the default is the yyyyMM of
            // the month before today. Because inc steps by calendar month, a January visit yields
            // December of the previous year.
            String yearMonth = jspPage.getValue(buff, "YearMonth");
            if (Utils.isEmpty(yearMonth)) {
                yearMonth = new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth();
            }
            // Defaults for the search row: detail filter on and a 500-row cap sent to the service.
            // readAll below overwrites them with any submitted values.
            DataRow headIn = new DataRow();
            headIn.setValue("YearMonth", yearMonth);
            headIn.setValue("OnDetai_", true);
            headIn.setValue("MaxRecord_", 500);

            // 创建表单
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareCardManage");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // Resolves to "FrmWareCardManage_execute_search", so renaming the class changes the
            // template id.
            form.templateId(FrmWareCardManage.class.getSimpleName() + "_execute_search");

            // 创建表单栏位
            SsrFormStyleDefault style = form.defaultStyle();
            // The custom search button binds both the free-text field SearchText_ and the row cap
            // MaxRecord_ from the head row.
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("资产搜索", "SearchText_"), "MaxRecord_"));
            form.addBlock(style.getString("年月", "YearMonth").dialog(DialogConfig.showYMDialog())
                    .placeholder("yyyyMM").patten("\\d{4}\\d{2}")).fixed(form);
            form.addBlock(style.getBoolean("本月存在分摊明细", "OnDetai_"));
            form.loadConfig(this);
            // Reads request values into form.dataRow(), and the service on the next line receives
            // that row. What is queried is therefore the submitted search, falling back to the
            // defaults set above.
            form.readAll(getRequest(), "submit");
            ServiceSign svr = FinanceServices.SvrWareInfo.downloadCardManageReport.callLocal(this, form.dataRow());
            // A failed call only shows its message; the grid is still built from whatever dataOut
            // holds.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // A separate form with id "form2" posts to sendPrint. Because the grid is created
            // inside it, the checked "items" boxes are submitted with it.
            UIForm printForm = new UIForm(jspPage.getContent());
            printForm.setId("form2");
            printForm.setAction("FrmWareCardManage.sendPrint");
            // 打印所需的隐藏参数
            printForm.addHidden("assetNos", "");
            // Passed to sendPrint as both the redirect target on error and the buffer key for the
            // error message.
            printForm.addHidden("url", "FrmWareCardManage");
            // 表格
            DataGrid grid = jspPage.createGrid(printForm, dataOut);
            grid.setId("grid");
            AbstractField fdSelect = new CustomField(grid, "选择", 4).setAlign("center").setShortName("");
            // Captured after readAll, so every checkbox carries the year-month that was actually
            // queried, not the default.
            String date = form.dataRow().getString("YearMonth");
            fdSelect.createText((dataRow, html) -> {
                // The checkbox value is the asset number and the search row's "YearMonth" joined by a
                // backtick. sendPrint receives these values as "items".
                html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>", dataRow.getString("AssetNo_"), date);
            });

            ItField it = new ItField(grid);
            it.setName("流水号").setWidth(5);
            DoubleField col1 = new DoubleField(grid, "年度", "Year", 5);
            DoubleField col2 = new DoubleField(grid, "期间", "Between", 5);
            DateField col3 = new DateField(grid, "变动日期", "ActionTime_", 8);
            StringField col4 = new StringField(grid, "备注", "Remark_", 10);
            StringField col5 = new StringField(grid, "资产编号", "AssetNo_", 10);
            // Each asset number links to the single-card page, passing it as "assetNo", which
            // modify reads through its buffer.
            col5.createUrl((dataRow, url) -> {
                url.setSite("FrmWareCardManage.modify").putParam("assetNo", dataRow.getString("AssetNo_"));
            });

            StringField col6 = new StringField(grid, "资产名称", "WareName_", 8);
            StringField col7 = new StringField(grid, "型号", "WareSpec_", 10);

            StringField col8 = new StringField(grid, "折旧类别", "AssetType_", 5);
            col8.createText((dataRow,html)->{
                // Only 0 shows as expense asset; any other value, including a missing one read as
                // 0 or an unknown code, falls into the fixed-asset label.
                int assetType = dataRow.getInt("AssetType_");
                html.print(assetType == 0 ? "费用资产" : "固定资产");
            });
            StringField col9 = new StringField(grid, "变动方式", "Action_", 8);
            col9.createText((dataRow,html)->{
                // Three-way label: 0 is purchase, 1 is sale, and every other value shows as other
                // reduction.
                int action = dataRow.getInt("Action_");
                html.print(action == 0 ? "购入" : action == 1 ? "出售" : "其他减少");
            });
            StringField col10 = new StringField(grid, "使用状态", "UseStatus_", 8);
            col10.setAlign("center");
            col10.createText((dataRow,html)->{
                // The stored integer status is turned into its display name through AssetStatus.
                html.print(AssetStatus.getName(dataRow.getInt("UseStatus_")));
            });

            StringField col11 = new StringField(grid, "部门", "DeptName", 5);
            StringField col12 = new StringField(grid, "单位", "Unit_", 5);

            DoubleField col13 = new DoubleField(grid, "数量", "Num_", 5);

            DoubleField col14 = new DoubleField(grid, "单价", "Price_", 6);
            DoubleField col18 = new DoubleField(grid, "原值", "OriginalValue_", 6);

            DoubleField col21 = new DoubleField(grid, "原值调整", "OriginalChange_", 6);
            DoubleField col44 = new DoubleField(grid, "原值增加", "OriginalInc_", 6);
            DoubleField col45 = new DoubleField(grid, "减值损失", "OriginalDec_", 6);
            DoubleField col22 = new DoubleField(grid, "预计净残值", "NetSalvage_", 9);

            DoubleField col23 = new DoubleField(grid, "预计使用期间数或预计工作总量", "TotalDeprecationMonth_", 9);
            DoubleField col24 = new DoubleField(grid, "已使用期间数或已使用工作量", "DeprecationMonth_", 9);
            DoubleField col25 = new DoubleField(grid, "减值准备", "ReadyDec_", 6);
            DoubleField col26 = new DoubleField(grid, "减值准备调整", "ReadyDecChange_", 7);
            DoubleField col27 = new DoubleField(grid, "可抵扣税额", "Rate_", 6);

            StringField col28 = new StringField(grid, "折旧方法", "DeprecationMethod_", 6);
            DoubleField col29 = new DoubleField(grid, "购进累计折旧", "BuyDeprecationTotal_", 7);
            DoubleField col30 = new DoubleField(grid, "期初累计折旧", "OriginalDeprecationAmount_", 7);
            DoubleField col31 = new DoubleField(grid, "累计折旧调整", "DeprecationChange_", 7);
            StringField col32 = new StringField(grid, "折旧费用项目", "DrAccName", 9);

            StringField col33 = new StringField(grid, "工作量单位", "WorkUnit_", 9);

            StringField col34 = new StringField(grid, "经济用途", "EconomicUse_", 8);
            StringField col35 = new StringField(grid, "存放地点", "Location_", 8);
            DateField col36 = new DateField(grid, "开始使用日期", "InDate_", 9);
            StringField col37 = new StringField(grid, "制造商", "Producer_", 9);
            StringField col38 = new StringField(grid, "产地", "ProducerArea_", 9);
            StringField col39 = new StringField(grid, "供应商", "Supplier_", 9);
            StringField col40 = new StringField(grid, "制单", "DocumentStaff_", 9);
            StringField col41 = new StringField(grid, "审核", "Verify_", 9);
            StringField col42 = new StringField(grid, "附属设备", "AccessEquip_", 8);
            StringField col43 = new StringField(grid, "增加方式", "IncMethod_", 8);
            col43.createText((row,html) -> {
                // IncMethod_ is a string key looked up in the entity's IncMethod map. The map
                // result is wrapped in a span.
                html.println(String.format("<span>%s</span>", WareInfoEntity.IncMethod.get(row.getString("IncMethod_"))));
            });
            // Phones get explicit lines, mostly two fields per line; the unit price field stands
            // alone. Desktop clients keep the columns in creation order.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14).setTable(true);
                grid.addLine().addItem(col18, col21).setTable(true);
                grid.addLine().addItem(col44, col45).setTable(true);
                grid.addLine().addItem(col22, col23).setTable(true);
                grid.addLine().addItem(col24, col25).setTable(true);
                grid.addLine().addItem(col26, col27).setTable(true);
                grid.addLine().addItem(col28, col29).setTable(true);
                grid.addLine().addItem(col30, col31).setTable(true);
                grid.addLine().addItem(col32, col33).setTable(true);
                grid.addLine().addItem(col34, col35).setTable(true);
                grid.addLine().addItem(col36, col37).setTable(true);
                grid.addLine().addItem(col38, col39).setTable(true);
                grid.addLine().addItem(col40, col41).setTable(true);
                grid.addLine().addItem(col42, col43).setTable(true);
            }

            UISheetUrl urlSection = new UISheetUrl(toolbar);
            urlSection.setCaption("打印报表");
            UrlRecord addUrl = urlSection.addUrl();
            addUrl.setName("批次打印");
            // The batch print link runs the page script with the sendPrint action and the report
            // class name TRptWareCardManage.
            addUrl.setSite("javascript:batchPrint('FrmWareCardManage.sendPrint','TRptWareCardManage')");

            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // The export link carries this query's service id and export key, so export can
            // reproduce the same result set.
            exportSection.addUrl().setName("导出到Excel").setSite("FrmWareCardManage.export").putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            UISheetUrl accSection = new UISheetUrl(toolbar);
            UrlRecord url1 = accSection.addUrl();
            url1.setName("固定资产与总账对账");
            url1.setSite("FrmAccDiffPA");

            // A pending message, such as the one sendPrint leaves, is shown once and then blanked
            // so it does not reappear.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 创建资产卡片
    public IPage append() throws WorkingException, ServiceExecuteException {
        // 页面和表单
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareCardManage", "固定资产卡片管理");
        header.setPageTitle("增加资产卡片");
        // 预备图层
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("填写资产资料添加资产卡片");
        section.addLine("注：带 <span style='color: red;'>*</span> 号的栏位是必填项");
        section.addLine("注：预计净残值率，请输入0-1之间的小数;");

        // Shares the "FrmWareCardManage.modify" key with modify. A success message written here is
        // what modify shows after the redirect, while a failure message is shown on this page by
        // the block near the end. It is not try-with-resources, so the finally block closes it.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareCardManage.modify");
        try {
            // 加载js
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ware/FrmWareCardManage.js");
            // 检查默认会计科目是否已设置
            String faAccCode = WareClassDefaultFAAcc.getAccCode(this);
            String crAccCode = WareClassDefaultCRAcc.getAccCode(this);
            String drAccCode = WareClassDefaultDRAcc.getAccCode(this);
            // If any one of the three default accounts is unset, the red warning is added; the
            // form is still built and can be submitted.
            if (Utils.isEmpty(drAccCode) || Utils.isEmpty(crAccCode) || Utils.isEmpty(faAccCode)) {
                section.addLine("<span style='color: red;'>您还未完善“资产管理默认会计科目”，请先前往【系统参数设置】进行设置！</span>");
            }
            // 表单内容
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setAction("FrmWareCardManage.append");
            form.setId("append");
            // 基本信息
            form.addGroup("基本信息");
            CodeNameField nameField = new CodeNameField(form, "资产名称", "WareCode_");
            nameField.setNameField("WareName_");
            nameField.setRequired(true).setShowStar(true);
            // 资产档案弹出选择框
            nameField.setDialog("showWareClassDialog", "true");

            CodeNameField fdClass = new CodeNameField(form, "资产类别", "Code_");
            fdClass.setNameField("ClassName_");
            fdClass.setReadonly(true);
            fdClass.setRequired(true).setShowStar(true);

            StringField wareSpec = new StringField(form, "规格型号", "WareSpec_");
            wareSpec.setPlaceholder("双击获取型号");

            StringField col5 = new StringField(form, "单位", "Unit_");
            CodeNameField dept = new CodeNameField(form, "使用部门", "DeptCode_");
            dept.setNameField("DeptName_");
            dept.setDialog("showDepartmentDialog");
            dept.setPlaceholder("请点击获取部门");
            dept.setReadonly(true);
            dept.setRequired(true).setShowStar(true);

            DateField date = new DateField(form, "开始使用日期", "InDate_");
            date.setPlaceholder("yyyy-MM-dd");
            date.setPattern("\\d{4}-\\d{2}-\\d{2}");
            date.setRequired(true).setShowStar(true);
            // Pre-fills today's date; readAll later replaces it with the posted value on a save
            // request.
            form.current().setValue(date.getField(), new FastDate());
            // 增加方式
            OptionField incMethod = new OptionField(form, "增加方式", "IncMethod_");
            // The blank first entry means no method is preselected, so the required check forces a
            // choice.
            incMethod.put("", "");
            incMethod.copyValues(WareInfoEntity.IncMethod.values());
            incMethod.setRequired(true).setShowStar(true);

            OptionField col9 = new OptionField(form, "使用状况", "UseStatus_", 4);
            // Only two statuses are offered here, keyed "0" and "3"; other AssetStatus values are
            // not selectable on creation.
            col9.put("0", "可领用").put("3", "停用中");

            // 资产类别
            Map<String, String> wareType = TypeSet.getAssetType();
            OptionField assetTypeField = new OptionField(form, "折旧类别", "AssetType_");
            assetTypeField.copyValues(wareType);
            assetTypeField.setRequired(true).setShowStar(true);
            // Defaults the depreciation type to the fixed-asset enum value before readAll applies
            // posted input.
            form.current().setValue(assetTypeField.getField(), AssetTypeEnum.固定资产);
            StringField col11 = new StringField(form, "备注", "Remark_");
            // 折旧方法
            form.addGroup("折旧方法");
            Map<String, String> deprecationMethod = TypeSet.getDeprecationMethod();
            OptionField deprecationMethodField = new OptionField(form, "折旧方法", "DeprecationMethod_");
            deprecationMethodField.copyValues(deprecationMethod);
            deprecationMethodField.setRequired(true).setShowStar(true);

            DoubleField serviceLife = new DoubleField(form, "使用年限（月）", "ServiceLife_");
            serviceLife.setRequired(true).setShowStar(true);
            // 凭证科目
            form.addGroup("凭证科目");
            CodeNameField fa = new CodeNameField(form, "固定资产科目", "FAAccCode_");
            fa.setNameField("FAAccName");
            fa.setRequired(true).setShowStar(true);
            fa.setDialog("showAccountEditDialog");
            fa.setPlaceholder("点击选择固定资产科目");

            CodeNameField dr = new CodeNameField(form, "折旧费用科目", "DrAccCode_");
            dr.setNameField("DrAccName");
            dr.setRequired(true).setShowStar(true);
            dr.setDialog("showAccountEditDialog");
            dr.setPlaceholder("点击选择折旧费用科目");

            CodeNameField cr = new CodeNameField(form, "累计折旧科目", "CrAccCode_");
            cr.setNameField("CrAccName");
            cr.setDialog("showAccountEditDialog");
            cr.setPlaceholder("点击选择累计折旧科目");
            cr.setRequired(true).setShowStar(true);

            form.addGroup("原值、净值、累计折旧");
            DoubleField value = new DoubleField(form, "原值", "OriginalValue_");
            value.setRequired(true).setShowStar(true);

            DoubleField num = new DoubleField(form, "数量", "Num_");
            num.setRequired(true).setShowStar(true);

            // 税额
            DoubleField col24 = new DoubleField(form, "税额", "Rate_");
            // 预计净残值率
            DoubleField salvageValuePercent = new DoubleField(form, "预计净残值率", "SalvageValuePercent_");
            salvageValuePercent.setPlaceholder("0~1的两位小数");
            DoubleField col26 = new DoubleField(form, "减值准备", "OriginalDecrease_");
            // Per the help text, the salvage rate is a decimal between 0 and 1, for example 0.05
            // for five percent.
            salvageValuePercent.setRequired(true).setShowStar(true);
            DoubleField col27 = new DoubleField(form, "累计折旧", "OriginalDeprecationAmount_");

            // 项目
            CodeNameField obj = new CodeNameField(form, "项目", "ObjCode_");
            obj.setNameField("ObjName_");
            // The item dialog receives "false" and the field name CrAccCode_ as extra arguments.
            obj.setDialog(DialogConfig.accountingItemDialog(), "false", "CrAccCode_");
            obj.setPlaceholder("请点击获取项目");
            obj.setReadonly(true);

            form.addGroup("其他信息");
            StringField accessEquip = new StringField(form, "附属设备", "AccessEquip_");
            StringField workUnit = new StringField(form, "工作量单位", "WorkUnit_");
            StringField economicUse = new StringField(form, "经济用途", "EconomicUse_");
            StringField location = new StringField(form, "存放地点", "Location_");
            StringField producer = new StringField(form, "制造商", "Producer_");
            StringField col31 = new StringField(form, "产地", "ProducerArea_");
            StringField col32 = new StringField(form, "供应商", "Supplier_");
            StringField col33 = new StringField(form, "制单", "DocumentStaff_");
            StringField col34 = new StringField(form, "审核", "Verify_");
            UIFooter footer = jspPage.getFooter();
            // The save button submits the form with id "append" and passes 'append' as the second
            // argument to submitForm.
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

            // 保存页面
            form.readAll();
            // Any "opera" parameter, even an empty one, marks the request as a save; a first visit
            // has none, so getParameter returns null and only the form is shown.
            String str = getRequest().getParameter("opera");
            if (str != null) {
                ServiceSign svr = FinanceServices.SvrWareInfo.append.callLocal(this, form.current());
                if (!svr.isFail()) {
                    buff.setValue("msg", "增加资产卡片成功！");
                    // On success the new asset number comes from the head of the service output,
                    // and the browser is sent to the card page for it.
                    return new RedirectPage(this, "FrmWareCardManage.modify").put("assetNo", svr.dataOut().head().getString("AssetNo_"));
                } else {
                    buff.setValue("msg", svr.message());
                }
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }


    /**
     * 批量打印
     */
    public IPage sendPrint() {
        // 返回地址
        String url = getRequest().getParameter("url");
        // The second buffer is keyed by the caller-supplied url, so error messages land in the
        // buffer the calling page reads.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), url)) {
            String items[] = getRequest().getParameterValues("items");
            // getParameterValues returns null when no checkbox was ticked, and both null and empty
            // are treated as nothing selected.
            if (items == null || items.length == 0) {
                buff2.setValue("msg", "请选择再进行打印");
                return new RedirectPage(this, url);
            }
            StringBuffer str = new StringBuffer();
            // Appends every item but the last with a trailing comma. The last one is added below
            // without a comma, and the length check above guarantees that index exists.
            for (int i = 0; i < items.length - 1; i++) {
                str.append(items[i]).append(",");
            }
            String assetNos = str.append(items[items.length-1]).toString();
            // Catches a single submitted item whose value is an empty string.
            if (Utils.isEmpty(assetNos)) {
                buff2.setValue("msg", "请选择再进行打印");
                return new RedirectPage(this, url);
            }

            // These keys form the job description the print page reads from its buffer: the
            // command, the report class, the joined item list and the return url.
            buff.setValue("tb", "");
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", "TRptWareCardManage");
            buff.setValue("tbNos", assetNos);
            buff.setValue("tableName", "ware_info");
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            // The JSON params name the report service, the export class and the print type, and
            // repeat the item list. The export key is sent empty.
            params.put("service", "SvrWareInfo.downloadCardManageReport");
            params.put("exportKey", "");
            params.put("className", "TExportWareCardManage");
            params.put("printType", "batchPrintWareInfo");
            params.put("assetNos", assetNos);
            buff.setValue("params", params.toString());
        }
        // The buffers are closed when the try block ends, before this redirect is returned.
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Delegates to ExportExcelQueue with this form's name and the export function id, which the
     * export link above calls with its service and exportKey parameters.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmWareCardManage", "FrmWareCardManage.export");
    }

    /**
     * Loads one card through downloadDetail and renders it mostly read-only. A post carrying
     * "opera" is saved through the modify service, then redirected back here. The toolbar links
     * depend on the asset type, the voucher number and the use status.
     */
    public IPage modify() {
        // 预备页面
        UICustomPage jspPage = new UICustomPage(this);
        // 预备图层
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可以在此查看固定资产的详细信息");
        // 预备页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareCardManage", "资产卡片");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmWareCardManage.modify")) {
            String assetNo = jspPage.getValue(buff, "assetNo");
            if (Utils.isEmpty(assetNo)) {
                jspPage.setMessage("缓存出错啦！请重新进入该页面！");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("AssetNo_", assetNo);
            ServiceSign svr = FinanceServices.SvrWareInfo.downloadDetail.callLocal(this, dataIn.head());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataRow record = svr.dataOut().head();
            // 资产是否已结案
            var finish = record.getInt("Finish_");
            // 单据是否可修改
            var isReadonly = finish == 0;

            header.setPageTitle(isReadonly ? "修改" : "内容");
            jspPage.addScriptFile("js/ware/FrmWareCardManage.js");
            jspPage.addScriptCode(html -> {
                // The script's page_main function receives the Finish_ value as its argument.
                html.println("page_main(%s)", finish);
            });

            // 信息
            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setAction("FrmWareCardManage.modify");
            form.setId("form2");
            // Binds the form to the service's head row, so the fields below show stored values
            // until readAll overlays posted ones.
            form.setRecord(record);
            form.addGroup("基本信息");
            StringField col1 = new StringField(form, "资产编号", "AssetNo_");
            col1.setReadonly(true);

            StringField col2 = new StringField(form, "资产名称", "WareName_");
            col2.setReadonly(true);

            RadioField col9 = new RadioField(form, "资产类型", "AssetType_", 4);
            col9.add(AssetTypeEnum.values());
            col9.setReadonly(true);

            StringField col3 = new StringField(form, "类别名称", "ClassName_");
            col3.setReadonly(true);

            StringField col5 = new StringField(form, "规格", "WareSpec_");
            col5.setReadonly(true);

            StringField col4 = new StringField(form, "单位", "Unit_");
            col4.setReadonly(true);
            CodeNameField col6 = new CodeNameField(form, "使用部门", "DeptCode_");
            col6.setNameField("DeptName_");
            col6.setReadonly(true);

            CodeNameField col63 = new CodeNameField(form, "保管部门", "CustodyDeptCode_");
            col63.setNameField("CustodyDeptName_");
            col63.setReadonly(true);

            StringField col60 = new StringField(form, "开始使用日期", "InDate_");
            col60.setReadonly(true);

            OptionField col7 = new OptionField(form,"增加方式","IncMethod_");
            col7.copyValues(WareInfoEntity.IncMethod.values());
            // The increase method becomes read-only once ToAccNo_ holds a value.
            col7.setReadonly(record.hasValue("ToAccNo_"));

            RadioField col8 = new RadioField(form, "使用状况", "UseStatus_", 4);
            col8.add(AssetStatus.values());
            col8.setReadonly(true);

            StringField col10 = new StringField(form, "备注", "Remark_");
            // 折旧方法
            form.addGroup("折旧方法");
            RadioField col11 = new RadioField(form, "折旧方法", "DeprecationMethod_", 4);
            // Only one option is offered, with an empty key, labelled with the average
            // depreciation enum name.
            col11.add("", DeprecationMethodEnum.平均折旧.name());
            col11.setReadonly(true);

            StringField col33 = new StringField(form, "使用年限（月）", "TotalDeprecationMonth_");

            col33.setReadonly(true);
            // 原值、净值、累计折旧
            form.addGroup("原值、净值、累计折旧");

            DoubleField col14 = new DoubleField(form, "原值", "OriginalValue_");
            col14.setReadonly(true);

            DoubleField col15 = new DoubleField(form, "数量", "Num_");
            col15.setReadonly(true);
            DoubleField col16 = new DoubleField(form, "税额", "Rate_");
            col16.setReadonly(true);
            DoubleField col17 = new DoubleField(form, "净残值", "NetSalvage_");
            col17.setReadonly(true);
            DoubleField col18 = new DoubleField(form, "已计提月数", "DeprecationMonth_");
            col18.setReadonly(true);
            DoubleField col19 = new DoubleField(form, "累计折旧", "DeprecationAmount_");
            col19.setReadonly(true);
            DoubleField col25 = new DoubleField(form, "净值", "SalvageValue_");
            col25.setReadonly(true);
            DoubleField col13 = new DoubleField(form, "期初累计折旧", "OriginalDeprecationAmount_");
            col13.setReadonly(true);
            DoubleField col12 = new DoubleField(form, "月折旧额", "AvgAmount_");
            col12.setReadonly(true);

            // Compares the stored integer with the enum's ordinal, so it depends on the
            // declaration order of AssetTypeEnum.
            boolean isFA = record.getInt("AssetType_") == AssetTypeEnum.固定资产.ordinal();
            boolean hasAccNo = record.getBoolean("HasAccNo_");
            // 凭证科目
            if (isFA) {
                form.addGroup("凭证科目");
                CodeNameField fdEr = new CodeNameField(form, "固定资产科目", "FAAccCode_");
                fdEr.setNameField("FAAccName_");
                // The account picker is offered only while the card is open (Finish_ 0) and
                // HasAccNo_ is false; the same rule applies to all three account fields.
                if (isReadonly && !hasAccNo) {
                    fdEr.setDialog("showAccountEditDialog");
                }
                CodeNameField fdDr = new CodeNameField(form, "折旧费用科目", "DrAccCode_");
                fdDr.setNameField("DrAccName_");
                if (isReadonly && !hasAccNo) {
                    fdDr.setDialog("showAccountEditDialog");
                }
                CodeNameField fdCr = new CodeNameField(form, "累计折旧科目", "CrAccCode_");
                fdCr.setNameField("CrAccName_");
                if (isReadonly && !hasAccNo) {
                    fdCr.setDialog("showAccountEditDialog");
                }
            }

            form.addGroup("其他信息");
            StringField col29 = new StringField(form, "附属设备", "AccessEquip_");
            StringField col30 = new StringField(form, "工作量单位", "WorkUnit_");
            StringField col35 = new StringField(form, "经济用途", "EconomicUse_");
            StringField col36 = new StringField(form, "存放地点", "Location_");
            StringField col38 = new StringField(form, "制造商", "Producer_");
            StringField col39 = new StringField(form, "产地", "ProducerArea_");
            StringField col40 = new StringField(form, "供应商", "Supplier_");
            StringField col41 = new StringField(form, "制单", "DocumentStaff_");
            StringField col42 = new StringField(form, "审核", "Verify_");

            UIFooter footer = jspPage.getFooter();
            // The save button appears only for open cards, matching isReadonly above.
            if (record.getInt("Finish_") == 0) {
                footer.addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));
            }

            // 保存页面
            form.readAll();
            String str = getRequest().getParameter("opera");
            if (str != null) {
                // 已生成凭证时，不提交三个科目字段
                if (hasAccNo) {
                    // Removing the keys from the posted row means the modify service receives no
                    // account codes at all, rather than blank ones.
                    DataRow current = form.current();
                    current.remove("FAAccCode_");
                    current.remove("DrAccCode_");
                    current.remove("CrAccCode_");
                }

                // Reuses svr. The page always redirects back afterwards, carrying the outcome as
                // "msg", so a browser refresh does not resubmit the save.
                svr = FinanceServices.SvrWareInfo.modify.callLocal(this, form.current());
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", "保存成功！");
                }
                return new RedirectPage(this, "FrmWareCardManage.modify").put("assetNo", assetNo);
            }

            if (isFA) {
                UISheetHelp detailSection = new UISheetHelp(toolbar);
                detailSection.setCaption("折旧明细信息");
                // Finish_ 1 shows yes; every other value shows no.
                detailSection.addLine("是否结案：%s", record.getInt("Finish_") == 1 ? "是" : "否");
                detailSection.addLine("开始折旧年月：%s", record.getString("StartShare_"));
                detailSection.addLine("当前折旧年月：%s", record.getString("ShareDate_"));
            }

            UISheetUrl urlSection = new UISheetUrl(toolbar);
            if (isFA) {
                // Without a voucher number the link opens generation in a new tab. Otherwise it
                // opens the voucher, whose tbNo is the number with "-1" appended, for example "X9"
                // becomes "X9-1".
                String accNo = record.getString("ToAccNo_");
                UrlRecord addUrl2 = urlSection.addUrl();
                if (Utils.isEmpty(accNo)) {
                    addUrl2.setName("生成凭证");
                    addUrl2.setSite("FrmWareCardManage.createAccBook").putParam("assetNo", assetNo).setTarget("_blank");
                } else {
                    addUrl2.setName("查看凭证");
                    addUrl2.setSite("TFrmAccBook.modify").putParam("tbNo", String.format("%s-1", accNo)).setTarget("_blank");
                }
            }

            UrlRecord addUrl3 = urlSection.addUrl();
            addUrl3.setName("变动记录").setSite("FrmWareCardManage.changeRecord").putParam("assetNo", assetNo);

            UISheetUrl exportSection = new UISheetUrl(toolbar);
            // Scrapped or sold assets only get a link to their disposal slip. Available assets
            // gain a requisition link, and requisitioned ones get their requisition slip and a
            // return link. Every asset that is neither scrapped nor sold also gets the change and
            // disposal links.
            AssetStatus useStatus = record.getEnum("UseStatus_", AssetStatus.class);
            if (useStatus == AssetStatus.已报废 || useStatus == AssetStatus.已出售) {
                urlSection.addUrl().setName("查看资产处置单").setSite("FrmWareTranBF.modify").putParam("tbNo", record.getString("ScrapTBNo_"));
            } else {
                if (useStatus == AssetStatus.可领用) {
                    exportSection.addUrl().setName("资产领用单").setSite("FrmWareTranBD");
                } else if (useStatus == AssetStatus.被领用) {
                    urlSection.addUrl().setName("查看资产领用单").setSite("FrmWareTranBD.modify").putParam("tbNo", record.getString("OutTBNo_"));
                    exportSection.addUrl().setName("资产还库单").setSite("FrmWareTranAJ");
                }
                exportSection.addUrl().setName("资产变动单").setSite("FrmWareTranPZ");
                exportSection.addUrl().setName("资产处置单").setSite("FrmWareTranBF");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Requires an asset number and an enabled ledger link for the PA module, then asks
     * createAccBook for voucher data. Every failure writes "msg" to the card page's buffer and
     * redirects back to it.
     */
    public IPage createAccBook() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareCardManage.modify")) {
            String assetNo = getRequest().getParameter("assetNo");
            if (Utils.isEmpty(assetNo)) {
                buff.setValue("msg", "资产编号不允许为空！");
                // The redirect carries the empty value, so the card page falls back to what its
                // buffer holds.
                return new RedirectPage(this, "FrmWareCardManage.modify").put("assetNo", assetNo);
            }

            // 判断是否启用凭证连接
            if (!FinanceTools.isEnable(this, BusinessModuleImpl.PA)) {
                buff.setValue("msg", "资产模组还未开启与总账连接，请先去系统参数设置！");
                return new RedirectPage(this, "FrmWareCardManage.modify").put("assetNo", assetNo);
            }

            DataRow headIn = new DataRow();
            headIn.setValue("AssetNo_", assetNo);
            var svr = FinanceServices.SvrWareInfo.createAccBook.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareCardManage.modify").put("assetNo", assetNo);
            }

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // The hidden fields hand the service output, as JSON, to the voucher page together
            // with a flag marking it as new data.
            form2.addHidden("isAppend", "true");
            form2.addHidden("AppendData", svr.dataOut().json());
            // Submits form2 to TFrmAccBook.modify as soon as the page loads, so this page only
            // acts as a relay.
            jspPage.addScriptCode(html -> html.println("submitForm('form2','','TFrmAccBook.modify')"));
            return jspPage;
        }
    }

    /**
     * Lists the change history of one asset. The header fields come from the head of the
     * changeRecord result and the grid from its rows. The fields use the service's lower-case,
     * underscore-separated names.
     */
    public IPage changeRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareCardManage.modify", "资产卡片");
        header.setPageTitle("变动记录");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareCardManage.modify")) {
            String assetNo = getRequest().getParameter("assetNo");
            if (Utils.isEmpty(assetNo)) {
                buff.setValue("msg", "缓存出错啦！请重新进入该页面！");
                // Without an asset number the user is sent to the card page with no parameter, so
                // modify relies on its buffered assetNo.
                return new RedirectPage(this, "FrmWareCardManage.modify");
            }
            // 根据assetNo获取记录列表
            ServiceSign svr = FinanceServices.SvrWareTranPZ.changeRecord.callLocal(this, DataRow.of("AssetNo_", assetNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // 基本信息
            UIFormHorizontal search = jspPage.createSearch(buff);
            StringField col1 = new StringField(search, "资产编号", "asset_no_");
            col1.setReadonly(true);
            StringField col3 = new StringField(search, "类别名称", "class_name_");
            col3.setReadonly(true);
            StringField col2 = new StringField(search, "资产名称", "ware_name_");
            col2.setReadonly(true);
            StringField col5 = new StringField(search, "型号", "ware_spec_");
            col5.setReadonly(true);
            StringField col6 = new StringField(search, "单位", "unit_");
            col6.setReadonly(true);
            // Called after the fields are declared so each one picks up its value from the result
            // head.
            search.setRecord(dataOut.head());

            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);

            ItField it = new ItField(grid);
            // The link field builds its document link from tb_no_ and it_.
            TBLinkField col7 = new TBLinkField(grid, "单号", "tb_no_", "it_");
            DateField col8 = new DateField(grid, "日期", "tb_date_");

            StringField col11 = new StringField(grid, "经手人", "user_code_", 4);

            RadioField col9 = new RadioField(grid, "变动方式", "change_method_", 4);
            // The change method is shown through the labels of WarePzhEntity.ChangeMethodEnum.
            col9.add(WarePzhEntity.ChangeMethodEnum.values());

            StringField col12 = new StringField(grid, "变动前的值", "before_value_", 4);

            StringField col13 = new StringField(grid, "变动后的值", "after_value_", 4);

            StringField col14 = new StringField(grid, "备注", "remark_", 8);

            // Phones get grouped lines; the desktop keeps the columns as created.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col7, col11);
                grid.addLine().addItem(col8, col9).setTable(true);

                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 按函数名分派到默认处理
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
