/*
 * Serves an asset custody search page and the pages it links to. execute reads the search
 * conditions into a buffered form, adds a fixed status filter, calls the local SvrWareInfo search
 * service and lays out the result grid, with a different layout on phone and on PC. The grid links
 * to modifyNetSalvage, history, setCustomGrid and export. modifyNetSalvage loads one asset, lets
 * its expected net salvage be edited and calls the modify service. On success it writes a message
 * into execute's user buffer and redirects there, where the message is shown once and then
 * cleared. Each page keeps its inputs in a MemoryBuffer keyed by user code and a page-specific
 * name.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.pa.core.AssetStatus;
import site.obvoro.common.finance.pa.core.AssetTypeEnum;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/*
 * 保管人资产信息
 */
@Webform(module = "pa", name = "资产保管查询", group = MenuGroupEnum.管理报表)
@Description("查看资产相关信息,历史使用情况,导出Excel")
@Submenu(subname = "保管查询", order = 1, parent = "FrmWareShareList")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmCustodyWareInfo extends CustomForm {
    
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("资产保管查询");
        
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看资产相关信息,历史使用情况,导出Excel");
        // This buffer key (user code plus "FrmCustodyWareInfo") is also opened by modifyNetSalvage
        // to leave its save message. try-with-resources closes the buffer before the page is
        // returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCustodyWareInfo")) {
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
            });
            // 查询条件页签
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmCustodyWareInfo");
            form.buffer(buff);
            // Default row limit for the search. MaxRecord_ is bound to the search button block
            // below, so a submitted value can replace this default when readAll runs.
            form.dataRow(DataRow.of("MaxRecord_", 500));
            form.strict(false);
            // Phones hide the department and custodian conditions and use the mobile template.
            // Other clients make them selectable and switch the template id, for example to
            // FrmCustodyWareInfo_execute_search_pc.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            // 查询条件
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                            style.getString("资产搜索", "SearchText_").autofocus(true), "MaxRecord_"));
            form.addBlock(style.getCodeName("保管部门", "CustodyDeptCode_",
                    new String[]{DialogConfig.showDepartmentDialog()})).display(display);
            form.addBlock(style.getCodeName("保管人", "UserCode_", new String[]{DialogConfig.showWorker()}))
                .display(display);
            form.addBlock(style.getNumber("资产类别", "AssetType_").toList(AssetTypeEnum.values()))
                .option("_addAll", "true");
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");
            // The status filter is a comma-joined list of two AssetStatus ordinals. If the
            // ordinals were 1 and 3, UseStatus_ would read "1,3".
            StringJoiner statuses = new StringJoiner(",");
            statuses.add(String.valueOf(AssetStatus.可领用.ordinal()));
            statuses.add(String.valueOf(AssetStatus.已报废.ordinal()));
            DataRow headIn = DataRow.of("UseStatus_", statuses.toString());
            // The form values are copied onto the row after UseStatus_ is set, so the search
            // conditions and the fixed status list reach the service in one header row.
            headIn.copyValues(form.dataRow());
            ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this, headIn);
            // When the search fails, only the message is shown: no grid, customize link or export
            // link is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            //序号
            ItField it = new ItField(grid);
            StringField col0 = new StringField(grid, "资产编号", "AssetNo_", 5);
            col0.createUrl((record, url) -> url.setSite("FrmWareCardManage.modify").putParam("assetNo",
                        record.getString("AssetNo_")));
            StringField col1 = new StringField(grid, "资产名称", "WareName_", 6);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "型号", "WareSpec_", 6);
            StringField col3 = new StringField(grid, "使用状态", "UseStatus_", 4);
            col3.setAlign("center");
            // Prints the AssetStatus name for the stored integer instead of the raw number.
            col3.createText((record, html) -> {
                int status = record.getInt("UseStatus_");
                html.print(AssetStatus.getName(status));
            });
            StringField col4 = new StringField(grid, "单位", "Unit_", 2);
            StringField col5 = new StringField(grid, "保管部门", "DeptName_", 4);
            DateField col10 = new DateField(grid, "领用时间", "OutDate_");
            TBLinkField col11 = new TBLinkField(grid, "领用单号", "OutTBNo_", "OutTBIt_");
            
            DateField col12 = new DateField(grid, "还库时间", "RePayDate_");
            TBLinkField col13 = new TBLinkField(grid, "还库单号", "RePayTBNo_", "RePayTBIt_");
            
            DateField col14 = new DateField(grid, "处置时间", "ScrapDate_");
            TBLinkField col15 = new TBLinkField(grid, "处置单号", "ScrapTBNo_", "ScrapTBIt_");
            
            StringField col16 = new StringField(grid, "折旧方法", "DeprecationMethod_", 4);
            Map<String, String> deprecationMethod = TypeSet.getDeprecationMethod();
            // The depreciation method is printed only for rows whose AssetType_ equals the
            // fixed-asset key; other asset types get an empty cell. The stored integer is turned
            // into a string to look it up in the TypeSet map.
            col16.createText((record, html) -> {
                double assetType = record.getDouble("AssetType_");
                if (AssetTypeEnum.固定资产.getKey() == assetType) {
                    html.print(deprecationMethod.get(String.valueOf(record.getInt("DeprecationMethod_"))));
                }
            });
            AbstractField col17 = new DoubleField(grid, "原值本币", "OriginalValue_", 4).setFormat("0.00");
            AbstractField col18 = new DoubleField(grid, "预计净残值", "NetSalvage_", 4).setFormat("0.00");
            col18.createText((record, html) -> {
                double assetType = record.getDouble("AssetType_");
                // The net salvage becomes a link to modifyNetSalvage only for fixed assets with
                // zero depreciated months, matching that page's rule that assets already being
                // depreciated cannot be changed. For example, DeprecationMonth_ 0 with a value of
                // 12.50 shows a link reading 12.5, while DeprecationMonth_ 3 shows plain 12.5.
                if (0.0 == record.getDouble("DeprecationMonth_") && AssetTypeEnum.固定资产.getKey() == assetType) {
                    String assetNo = record.getString("AssetNo_");
                    html.print("<a href=\"FrmCustodyWareInfo.modifyNetSalvage?assetNo=%s\">%s</a>",
                                    escapeHtml(assetNo), Utils.formatFloat("0.##", record.getDouble("NetSalvage_")));
                } else {
                    html.print(Utils.formatFloat("0.##", record.getDouble("NetSalvage_")));
                }
            });
            AbstractField col19 = new DoubleField(grid, "使用寿命", "TotalDeprecationMonth_", 4);
            // The useful-life value links to FrmWareShareTotal, with this row's asset number as
            // the search text.
            col19.createUrl((record, url) -> {
                url.setSite("FrmWareShareTotal");
                url.putParam("searchText", record.getString("AssetNo_"));
            });
            AbstractField col20 = new DoubleField(grid, "已使用寿命", "DeprecationMonth_", 4);
            AbstractField col21 = new DoubleField(grid, "已折旧金额", "DeprecationAmount_", 4).setFormat("0.00");
            AbstractField col22 = new DoubleField(grid, "当前残值", "SalvageValue_", 4).setFormat("0.00");
            OperaField opera = new OperaField(grid);
            opera.setValue("历史");
            // The "历史" link opens history for this row's asset number.
            opera.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmCustodyWareInfo.history");
                url.putParam("assetNo", record.getString("AssetNo_"));
            });
            ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
            expender.setShortName("");
            // The text callback runs while the grid's dataset is on the row being printed, so
            // recNo gives each "展开" link its own row for displaySwitch.
            expender.createText((record, html) -> {
                String url = String.format("<a href=\"javascript:displaySwitch('%d')\">展开</a>",
                                grid.dataSet().recNo());
                html.print(url);
            });
            // 此行是以上的子行
            StringField col6 = new StringField(grid.getExpender(), "保管人", "UserName_", 4);
            DoubleField col7 = new DoubleField(grid.getExpender(), "购进原值", "Price_", 4);
            DateField col8 = new DateField(grid.getExpender(), "进库日期", "InDate_");
            StringField col9 = new StringField(grid.getExpender(), "进库单号", "InTBNo_", 5);
            // 备注为空不展示明细
            new StringField(grid.getExpender(), "备注", "Remark_");
            // 手机端
            if (getClient().isPhone()) {
                // On phones the lines are placed by hand in pairs shown as tables. The last two
                // lines are attached to the expander, so custodian, purchase value, in-date and
                // in-number stay folded until expanded.
                grid.addLine().addItem(it, col1, opera, expender);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col14, col15).setTable(true);
                grid.addLine().addItem(col17, col18).setTable(true);
                grid.addLine().addItem(col20, col21).setTable(true);
                grid.addLine().addItem(col22).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8, col9).setTable(true).setExpender(expender);
            } else {
                // 电脑端
                List<AbstractField> items = new ArrayList<>();
                items.add(col12);
                items.add(col13);
                items.add(col16);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmCustodyWareInfo", items, grid.dataSet().size() > 0);
                // The hook runs before each expander line is output and reads Remark_ from the
                // grid's dataset. A row whose remark is "" has the line hidden.
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }
            UISheetUrl customGridSection = new UISheetUrl(toolbar);
            // Opens setCustomGrid, which edits the column layout that is loaded under the same
            // owner name.
            customGridSection.addUrl().setName("表格自定义").setSite("FrmCustodyWareInfo.setCustomGrid");
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key of this search's service call.
            exportSection.addUrl().setName("导出到Excel").setSite("FrmCustodyWareInfo.export")
                            .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            
            // One-shot message: it is shown, then blanked in the buffer so a reload does not
            // repeat it. After a successful save, "保存成功！" arrives here from modifyNetSalvage.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
    
    /*
     * 修改净残值
     */
    public IPage modifyNetSalvage() {
        // Edits one asset's expected net salvage. The asset number is read through this page's own
        // buffer key, so it comes from the link built in execute's grid.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCustodyWareInfo", "资产保管查询");
        header.setPageTitle("修改设定残值");
        
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改设定残值");
        section.addLine("修改成功后会重新计算进行分摊的计算");
        section.addLine("已经开始分摊的资产不允许修改设定残值");
        
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "FrmCustodyWareInfo.modifyNetSalvage")) {
            String assetNo = jspPage.getValue(buff, "assetNo");
            // With an empty asset number the page stops with a message; nothing is loaded or
            // saved.
            if ("".equals(assetNo)) {
                jspPage.setMessage("资产编号为空， 请重新进入该页面！");
                return jspPage;
            }
            // 获取资产详情
            ServiceSign svr = FinanceServices.SvrWareInfo.download.callLocal(this,
                            DataRow.of("AssetNo_", assetNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // Only the head row of the download result is used as the form's record.
            DataRow record = svr.dataOut().head();
            
            // 编辑界面
            UIFormVertical editForm = jspPage.createForm();
            editForm.setAction("FrmCustodyWareInfo.modifyNetSalvage");
            editForm.setRecord(record);
            // 底栏
            UIFooter footer = jspPage.getFooter();
            // The Save button submits the edit form with 'modify'.
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", editForm.getId()));
            // 编辑界面在这里
            new StringField(editForm, "编号", "AssetNo_").setReadonly(true);
            new StringField(editForm, "名称", "WareName_").setReadonly(true);
            new StringField(editForm, "型号", "WareSpec_").setReadonly(true);
            new StringField(editForm, "单位", "Unit_").setReadonly(true);
            StringField col3 = new StringField(editForm, "使用状态", "UseStatus_", 4);
            col3.setAlign("center");
            col3.setReadonly(true);
            col3.createText((row, html) -> {
                int status = row.getInt("UseStatus_");
                html.print(AssetStatus.getName(status));
            });
            Map<String, String> wareType = TypeSet.getAssetType();
            OptionField assetTypeField = new OptionField(editForm, "资产类别", "AssetType_");
            assetTypeField.copyValues(wareType);
            assetTypeField.setReadonly(true);
            Map<String, String> deprecationMethod = TypeSet.getDeprecationMethod();
            OptionField deprecationMethodField = new OptionField(editForm, "折旧方法", "DeprecationMethod_");
            // The "无" entry is keyed by an empty string, so a blank depreciation method still
            // shows a label.
            deprecationMethodField.put("", "无");
            deprecationMethodField.copyValues(deprecationMethod);
            deprecationMethodField.setReadonly(true);
            StringField col17 = new StringField(editForm, "原值本币", "OriginalValue_", 4);
            col17.setReadonly(true);
            AbstractField col18 = new StringField(editForm, "预计净残值", "NetSalvage_", 4);
            // The net salvage stays editable unless the asset's status is the scrapped status.
            // Every other field here is read-only, apart from the remark.
            col18.setReadonly(record.getInt("UseStatus_") == (AssetStatus.已报废.ordinal()));
            new DoubleField(editForm, "使用寿命", "TotalDeprecationMonth_").setReadonly(true);
            new StringField(editForm, "备注", "Remark_");
            // readAll runs after every field exists, so each field can pick up its submitted
            // value.
            editForm.readAll();
            
            // A non-null opera parameter marks a save. Without it the method only renders the
            // form.
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                LocalService modifyService = new LocalService(this,
                                FinanceServices.SvrWareInfo.modifyNetSalvage.id());
                // AssetNo_ is first set from the buffered number, then the form's current values
                // are copied onto the service header.
                modifyService.dataIn().head().setValue("AssetNo_", assetNo);
                modifyService.dataIn().head().copyValues(editForm.current());
                // On failure the service message is shown on this edit page, and nothing is
                // written to execute's buffer.
                if (!modifyService.exec()) {
                    jspPage.setMessage(modifyService.message());
                    return jspPage;
                }
                // The message goes into execute's buffer key (same user code and form name), so
                // the redirected search page shows it once.
                try (MemoryBuffer WareInfoBuff = new MemoryBuffer(BufferType.getUserForm, 
                        getUserCode(), "FrmCustodyWareInfo")) {
                    WareInfoBuff.setValue("msg", "保存成功！");
                }
                return new RedirectPage(this, "FrmCustodyWareInfo");
            }
            
            // Messages left in this page's own buffer are shown once and then cleared, as in
            // execute.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
    
    /*
     * 自定义表格
     */
    public IPage setCustomGrid() {
        // The owner page name matches the name execute passes to loadFromMongo, so a saved layout
        // applies to that grid.
        CustomGridPage page = new CustomGridPage(this);
        
        page.addMenuPath("pa", "资产管理");
        page.addMenuPath("FrmCustodyWareInfo", "资产保管查询");
        page.setOwnerPage("FrmCustodyWareInfo");
        page.setAction("FrmCustodyWareInfo.setCustomGrid");
        
        page.call();
        return page;
    }
    
    public IPage export() throws WorkingException {
        // Queues an Excel export under this form's name, with this method as the export action.
        return new ExportExcelQueue(this)
                .export("FrmCustodyWareInfo", "FrmCustodyWareInfo.export");
    }
    
    /*
     * 保管人资产历史信息
     */
    public IPage history() {

        // Lists one asset's change history. The asset number is read through this page's buffer
        // key and passed to the history service as read.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCustodyWareInfo", "资产保管查询");
        header.setPageTitle("变动历史");
        
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看资产资料历史使用情况");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "FrmCustodyWareInfo.history")) {
            String assetNo = jspPage.getValue(buff, "assetNo");
            
            ServiceSign svr = FinanceServices.SvrWareInfo.history.callLocal(this,
                            DataRow.of("AssetNo_", assetNo));
            // On a failed service call only the message is shown.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            //序号
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "经手人", "UserName_", 4);
            StringField col2 = new StringField(grid, "时间", "ActionTime_", 6);
            StringField col3 = new StringField(grid, "单号", "TBNo_", 6);
            // A non-empty number links to a transfer page chosen by its first two characters: a
            // number starting "AB" links to FrmWareTranAB.modify. Such numbers are expected to
            // have at least two characters. An empty number prints nothing.
            col3.createText((record, html) -> {
                String tbNo = record.getString("TBNo_");
                if (!Utils.isEmpty(tbNo)) {
                    String tb = tbNo.substring(0, 2);
                    html.println("<a href=\"FrmWareTran%s.modify?tbNo=%s\">%s</a>", escapeHtml(tb),
                                    escapeHtml(tbNo), escapeHtml(tbNo));
                }
            });
            new StringField(grid, "单序", "It_", 3);
            StringField col4 = new StringField(grid, "资产名称", "Desc_", 8);
            // Name and spec are joined with a comma and escaped as one string, so a null part
            // appears as whatever string concatenation produces for it.
            col4.setShortName("").createText((record, html) -> {
                html.println(escapeHtml(record.getString("WareName_") + "," + record.getString("WareSpec_")));
            });
            StringField col5 = new StringField(grid, "备注", "Remark_", 3);
            // 手机端
            if (getClient().isPhone()) {
                // Fields are grouped into lines only on phones.
                grid.addLine().addItem(new AbstractField[] {it, col4});
                grid.addLine().addItem(new AbstractField[] {col1, col2}).setTable(true);
                grid.addLine().addItem(new AbstractField[] {col3, col5}).setTable(true);
            }
        }
        return jspPage;
    }
    
    /**
     * Returns "" for null. Otherwise it copies each character, replacing &, <, >, double quote,
     * single quote and % with entities. For example, "a<b%" becomes "a&lt;b&#37;".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            case '%' -> sb.append("&#37;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Every function id is handed unchanged to the inherited callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
