/*
 * Builds an asset usage query page. Search criteria are kept in a per-user memory buffer, and
 * results come from the local SvrWareInfo.search service, with UseStatus_ preset to the 被领用
 * ordinal. Results are drawn as stacked blocks on phones and as a column grid elsewhere. The
 * toolbar links carry the service id and export key of that search, so printPDF and export can
 * rerun or queue the same query. printPDF reloads the stored query, keeps only issued and
 * unscrapped rows, numbers them in user order and passes them to the report writer. history lists
 * the change records of one asset, looked up by asset number.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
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
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.pa.report.TranWareUseList;

@Webform(module = "pa", name = "资产使用查询", group = MenuGroupEnum.管理报表)
@Description("查看资产相关信息,历史使用情况,打印领用清单及导出Excel")
@Submenu(subname = "使用查询", order = 2, parent = "FrmWareShareList")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-08")
public class FrmWareInfo extends CustomForm {

    /**
     * Runs the search and renders its result. It returns early with only a message when the
     * service fails, so the toolbar links and the buffered message are added only after a
     * successful search.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("资产使用查询");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看资产资料历史使用情况,打印领用清单及导出Excel");

        // This buffer is keyed by the user code and "FrmWareInfo", the same key printPDF uses to
        // leave its empty-print message. That is why the message check at the end of this method
        // can find it.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareInfo")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // 使用 VUI 框架
            DataRow dataRow = new DataRow().setValue("MaxRecord_", 500);
            // The form starts from a row seeded with MaxRecord_ = 500. The search text block below
            // reads that field as its row limit unless the request supplies another value.
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareInfo");
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);

            // Phones keep the extra criteria hidden by default and use the plain template id.
            // Other clients make them selectable and use the "_pc" template id, so each kind of
            // device keeps its own search layout.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 查询栏位
            {
                // Declares the four criteria the search reads: free text, department code,
                // custodian code and asset type. The asset type list adds an "all" choice through
                // the _addAll option.
                var style = form.defaultStyle();
                // 查询文本
                form.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_")
                                .autofocus(true));
                // 使用部门
                form.addBlock(style.getCodeName("使用部门", "DeptCode_", "showDepartmentDialog"))
                        .display(display);
                // 部门员工
                form.addBlock(style.getCodeName("保管人", "UserCode_", "showWorker")).display(display);
                // 资产分类
                form.addBlock(style.getNumber("资产类别", "AssetType_").toList(AssetTypeEnum.values()))
                        .option("_addAll", "true")
                        .display(display);
            }
            // loadConfig and readAll run only after every block is declared. The values read from
            // the submitted request end up in form.dataRow(), which is copied into the service
            // input next.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // The issued status is set before copyValues runs. If the form row held a UseStatus_
            // value, it would replace this preset.
            DataRow headIn = DataRow.of("UseStatus_", AssetStatus.被领用.ordinal());
            headIn.copyValues(form.dataRow());
            ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this, headIn);
            // On failure only the service message is shown. No result view, print link or export
            // link is built for that request.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // dataOut is shared by the render lambdas below. They read whichever record is current
            // while each row is drawn.
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                {
                    // The phone layout stacks one chunk per record, built from two-slot and
                    // three-slot blocks. It shows most of the grid's columns, but drops the asset
                    // number, scrap and depreciation method columns.
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    var chunkStyle = chunk.defaultStyle();
                    var chunkCommonStyle = new SsrChunkStyleCommon();
                    {
                        // 第一行：序号、资产名称、历史
                        VuiBlock310101 block = new VuiBlock310101(chunk);
                        block.slot0(chunkStyle.getIt());
                        block.slot1(chunkStyle.getString2("资产名称", "WareName_").hideTitle(true));
                        // The URL is built when each row renders, from dataOut's current record.
                        // Each row's 历史 link therefore opens the history of that row's asset.
                        block.slot2(chunkStyle.getOpera(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmWareInfo.history");
                            url.putParam("assetNo", dataOut.getString("AssetNo_"));
                            return url.getUrl();
                        }).text("历史"));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getRowString2("型号", "WareSpec_"));
                        block.slot1(chunkStyle.getRowNumber("使用状态", "UseStatus_").toList(AssetStatus.values()));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getRowString2("单位", "Unit_"));
                        block.slot1(chunkStyle.getRowString2("使用部门", "DeptName_"));
                    }
                    {
                        VuiBlock2201 block = new VuiBlock2201(chunk);
                        // Only the date part of OutDate_ is shown. The issue number cell is
                        // rendered as a document link from OutTBNo_ and its line number OutTBIt_.
                        block.slot0(chunkCommonStyle.getCustomString("领用时间", "OutDate_", () -> dataOut.getDatetime("OutDate_").getDate()));
                        block.slot1(chunkCommonStyle.getCustomString("领用单号", "OutTBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OutTBNo_", "OutTBIt_")));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getRowNumber("原值本币", "OriginalValue_").formatStyle("0.00"));
                        block.slot1(chunkStyle.getRowNumber("预计净残值", "NetSalvage_").formatStyle("0.00"));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        // The service life value links to FrmWareShareTotal, with the asset number
                        // passed as its searchText.
                        block.slot0(chunkStyle.getRowNumber("使用寿命", "TotalDeprecationMonth_")
                                .url(() -> {
                                    UrlRecord url = new UrlRecord();
                                    url.setSite("FrmWareShareTotal");
                                    url.putParam("searchText", dataOut.getString("AssetNo_"));
                                    return url.getUrl();
                                }));
                        block.slot1(chunkStyle.getRowNumber("已使用寿命", "DeprecationMonth_"));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getRowNumber("已折旧金额", "DeprecationAmount_").formatStyle("0.00"));
                        block.slot1(chunkStyle.getRowNumber("当前残值", "SalvageValue_").formatStyle("0.00"));
                    }
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getRowString2("保管人", "UserName_"));
                        block.slot1(chunkStyle.getRowNumber("购进原值", "Price_").formatStyle("0.00"));
                    }
                    {
                        VuiBlock2201 block = new VuiBlock2201(chunk);
                        block.slot0(chunkCommonStyle.getCustomString("进库日期", "InDate_", () -> dataOut.getDatetime("InDate_").getDate()));
                        block.slot1(chunkStyle.getString2("进库单号", "InTBNo_"));
                    }
                }
            } else {
                // The desktop grid shows one record per row. Columns added to grid.getExpender()
                // appear in the row's expandable detail area instead of as normal columns.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 序号
                new ItField(grid);
                // 资产编号
                StringField col0 = new StringField(grid, "资产编号", "AssetNo_", 5);
                // Each asset number links to the card maintenance page for that asset.
                col0.createUrl((record, url) -> url.setSite("FrmWareCardManage.modify")
                                                   .putParam("assetNo", record.getString("AssetNo_")));
                // 资产名称
                StringField col1 = new StringField(grid, "资产名称", "WareName_", 6);
                col1.setShortName("");
                // 型号
                new StringField(grid, "型号", "WareSpec_", 6);
                // 使用状态
                StringField col3 = new StringField(grid, "使用状态", "UseStatus_", 4);
                col3.setAlign("center");
                // The stored ordinal is printed as its AssetStatus name rather than as a number.
                col3.createText((record, html) -> {
                    int status = record.getInt("UseStatus_");
                    html.print(AssetStatus.getName(status));
                });
                // 单位
                new StringField(grid, "单位", "Unit_", 2);
                // 使用部门
                new StringField(grid, "使用部门", "DeptName_", 4);
                // 领用日期
                new DateField(grid, "领用时间", "OutDate_");
                // 领用单号
                new TBLinkField(grid, "领用单号", "OutTBNo_", "OutTBIt_");
                // 报废日期
                DateField col14 = new DateField(grid, "报废时间", "ScrapDate_");
                // 报废单号
                TBLinkField col15 = new TBLinkField(grid, "报废单号", "ScrapTBNo_", "ScrapTBIt_");
                // 折旧方法
                StringField col16 = new StringField(grid, "折旧方法", "DeprecationMethod_", 4);
                // The lookup map is loaded once for the whole grid, not once per row. It is keyed
                // by the method number in string form, such as "1".
                var deprecationMethod = TypeSet.getDeprecationMethod();
                // A depreciation method is printed only when AssetType_ equals the 固定资产 key. Other
                // asset types leave the cell empty.
                col16.createText((record, html) -> {
                    double assetType = record.getDouble("AssetType_");
                    if (AssetTypeEnum.固定资产.getKey() == assetType) {
                        html.print(deprecationMethod.get(String.valueOf(record.getInt("DeprecationMethod_"))));
                    }
                });
                // 原值本币
                new DoubleField(grid, "原值本币", "OriginalValue_", 4).setFormat("0.00");
                // 预计净残值
                new DoubleField(grid, "预计净残值", "NetSalvage_", 4).setFormat("0.00");
                // 使用寿命
                AbstractField col19 = new DoubleField(grid, "使用寿命", "TotalDeprecationMonth_", 4);
                col19.createUrl((record, url) -> {
                    url.setSite("FrmWareShareTotal");
                    url.putParam("searchText", record.getString("AssetNo_"));
                });
                // 已使用寿命
                new DoubleField(grid, "已使用寿命", "DeprecationMonth_", 4);
                // 已折旧金额
                new DoubleField(grid, "已折旧金额", "DeprecationAmount_", 4).setFormat("0.00");
                // 当前残值
                new DoubleField(grid, "当前残值", "SalvageValue_", 4).setFormat("0.00");
                // 历史
                OperaField opera = new OperaField(grid);
                opera.setValue("历史");
                opera.setShortName("")
                     .createUrl((record, url) -> {
                         url.setSite("FrmWareInfo.history");
                         url.putParam("assetNo", record.getString("AssetNo_"));
                     });

                // 更多
                ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
                expender.setShortName("");
                expender.createText((record, html) -> {
                    // The expand link passes the current record number to displaySwitch. For
                    // example, the third row renders displaySwitch('3'), which toggles that row's
                    // detail area.
                    String url = String.format("<a href=\"javascript:displaySwitch('%d')\">展开</a>", grid.dataSet().recNo());
                    html.print(url);
                });

                // 保管人
                new StringField(grid.getExpender(), "保管人", "UserName_", 4);
                // 购进原值
                new DoubleField(grid.getExpender(), "购进原值", "Price_", 4);
                // 进库日期
                new DateField(grid.getExpender(), "进库日期", "InDate_");
                // 进库单号
                new StringField(grid.getExpender(), "进库单号", "InTBNo_", 5);
                // 备注
                new StringField(grid.getExpender(), "备注", "Remark_");

                // The scrap date, scrap number and depreciation method columns are handed to
                // GridColumnsManager. These are the columns whose visibility the user can change
                // through the custom grid settings.
                List<AbstractField> items = new ArrayList<>();
                items.add(col14);
                items.add(col15);
                items.add(col16);
                var gcm = new GridColumnsManager(this, grid);
                // Column settings are applied with enable set only when the search returned rows.
                // An empty result passes false.
                var enable = grid.dataSet().size() > 0;
                gcm.loadFromMongo("FrmWareInfo", items, enable);
                // Hides each extra grid line whose record has an empty Remark_. Rows without a
                // remark show no detail line for it.
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }
            // 工具栏链接
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            // 表格自定义配置
            urlSection.addUrl().setName("表格自定义").setSite("FrmWareInfo.setCustomGrid");
            // Both print and export get the service id and export key of this search. printPDF
            // uses the key to read the saved query input back from the export buffer.
            urlSection.addUrl().setName("打印领用清单").setSite("FrmWareInfo.printPDF")
                      .putParam("service", svr.id())
                      .putParam("exportKey", svr.getExportKey());

            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            exportSection.addUrl().setName("导出到Excel").setSite("FrmWareInfo.export")
                         .putParam("service", svr.id())
                         .putParam("exportKey", svr.getExportKey());

            // Shows a message once and then clears it. printPDF stores such a message when nothing
            // is left to print, just before redirecting back here.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 表格自定义
    public IPage setCustomGrid() {
        // Opens the shared grid settings page for this form. It uses "FrmWareInfo" as the owner,
        // the same key that loadFromMongo reads in execute.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("pa", "资产管理");
        page.addMenuPath("FrmWareInfo", "资产使用查询");
        page.setOwnerPage("FrmWareInfo");
        page.setAction("FrmWareInfo.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Rebuilds the search from the saved export data and writes a PDF issue list straight to the
     * response. It redirects back to the query page when no row qualifies.
     */
    public IPage printPDF() throws DocumentException, IOException, ServiceExecuteException {
        String exportKey = getRequest().getParameter("exportKey");
        var dataIn = new DataSet();
        // The export key from the request selects the buffer that holds the query input as JSON.
        // The second buffer is the form buffer read by execute, used here only to pass back a
        // message.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareInfo")) {
                dataIn.setJson(buff.getString("data"));
                ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this, dataIn);
                // A failed search still produces a PDF response, one that carries just the service
                // message.
                if (svr.isFail()) {
                    ExportPdf export = new ExportPdf(this, getResponse());
                    export.export(svr.message());
                    return null;
                }

                DataSet dataOut = svr.dataOut();
                // 只保留已领用且未报废的资产
                while (dataOut.fetch()) {
                    if (!"".equals(dataOut.getString("OutDate_")) && "".equals(dataOut.getString("ScrapDate_"))) {
                        continue;
                    }
                    dataOut.delete();
                }
                // The cursor returns to the first record, so eof here means every row was deleted.
                dataOut.first();
                if (dataOut.eof()) {
                    buffSearch.setValue("msg", "打印内容为空，请查询出数据后再执行打印！");
                    return new RedirectPage(this, "FrmWareInfo");
                }
                // Rows are sorted by custodian before numbering, and first() resets the cursor for
                // the next fetch loop. Each custodian's assets thus receive consecutive numbers.
                dataOut.setSort(new String[]{"UserCode_"});
                dataOut.first();
                while (dataOut.fetch()) {
                    // Each row gets its position as It_, a quantity of 1, and an amount of
                    // quantity times price. For example, Price_ 2500.00 gives OriAmount_ 2500.00.
                    dataOut.setValue("It_", dataOut.recNo());
                    dataOut.setValue("Stock_", 1);
                    dataOut.setValue("OriAmount_", dataOut.getDouble("Stock_") * dataOut.getDouble("Price_"));
                }

                ReportOptions app = new ReportOptions(this);
                TranWareUseList export = new TranWareUseList(getResponse());
                // The print name and the app name both take the current user's name. The company
                // name comes from the report options.
                dataOut.head().setValue("PrintName", UserList.getName(this.getUserCode()));
                dataOut.head().setValue("AppName", UserList.getName(this.getUserCode()));
                dataOut.head().setValue("CorpName_", app.getCorpName());
                export.export(dataOut);
            }
            // Returns null because the PDF has already been written to the response.
            return null;
        }
    }

    // Excel，发送到后台导出
    public IPage export() throws WorkingException {
        // Queues the Excel export in the background instead of building the file during this
        // request.
        return new ExportExcelQueue(this).export("FrmWareInfo", "FrmWareInfo.export");
    }

    /**
     * Lists the change history of one asset in a grid, regrouped into three lines per record on
     * phones.
     */
    public IPage history() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareInfo", "资产使用查询");
        header.setPageTitle("变动历史");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看资产资料历史使用情况");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareInfo.history")) {
            // The asset number comes from the request or from this page's own buffer. The "历史"
            // links in execute pass it as assetNo.
            String assetNo = jspPage.getValue(buff, "assetNo");
            ServiceSign svr = FinanceServices.SvrWareInfo.history.callLocal(this, DataRow.of("AssetNo_", assetNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 序号
            ItField it = new ItField(grid);
            // 经手人
            StringField col1 = new StringField(grid, "经手人", "UserName_", 4);
            // 时间
            StringField col2 = new StringField(grid, "时间", "ActionTime_", 6);
            // 单号
            StringField col3 = new StringField(grid, "单号", "TBNo_", 6);
            // Links a non-empty TBNo_ to a page chosen by its first two characters. For example,
            // "AB1001" links to FrmWareTranAB.modify?tbNo=AB1001, and an empty number leaves the
            // cell blank.
            col3.createText((record, html) -> {
                String tbNo = record.getString("TBNo_");
                if (!Utils.isEmpty(tbNo)) {
                    String tb = tbNo.substring(0, 2);
                    html.println("<a href=\"FrmWareTran%s.modify?tbNo=%s\">%s</a>", tb, tbNo, tbNo);
                }
            });
            // 单序
            new StringField(grid, "单序", "It_", 3);
            // 资产名称
            StringField col4 = new StringField(grid, "资产名称", "Desc_", 8);
            // The Desc_ column prints the name and the model joined by a comma, such as
            // "Laptop,X1". It does not print the Desc_ value itself.
            col4.setShortName("").createText((record, html) -> {
                html.println(record.getString("WareName_") + "," + record.getString("WareSpec_"));
            });
            // 备注
            StringField col5 = new StringField(grid, "备注", "Remark_", 3);

            // Phones regroup the columns into three lines per record. The first holds the row
            // number and name, the second the handler and time, and the third the document number
            // and remark. The 单序 column is left out of these lines.
            if (getClient().isPhone()) {
                {
                    AbstractGridLine line = grid.addLine();
                    line.addItem(it, col4);
                }
                {
                    AbstractGridLine line = grid.addLine();
                    line.addItem(col1, col2).setTable(true);
                }
                {
                    AbstractGridLine line = grid.addLine();
                    line.addItem(col3, col5).setTable(true);

                }
            }

        }
        return jspPage;
    }

    /**
     * Every function id goes to the base class default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
