/*
 * Web form for an order cost report, with pages to list, edit, import and export cost rows, each
 * backed by one of the TAppODToTB services. The entry page searches saved order costs and shows
 * them as a phone card list or a desktop grid. Its toolbar links to the other pages: a search of
 * sales order lines whose ticked rows post to append, a per-line edit page, grid column setup, and
 * an Excel export. Pages hand status text to each other across redirects through a per-user
 * MemoryBuffer key "msg", named by the target page. Each page shows that text once and then clears
 * it.
 */
package site.obvoro.finance.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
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
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes the Spring container build a new form object each time one is requested,
 * so per-request values such as the request and client are not shared between users.
 */
@Webform(module = "McProduceCost", name = "订单成本表", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class TFrmOrdCost extends CustomForm {

    /**
     * Builds the main report: a search form, the SearchOrdCost query, device-specific rendering,
     * toolbar links, and any pending message. If the query fails, it returns early with only the
     * error, so no toolbar or export link is built.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // Named after the class, so it is the buffer that append writes its result message to
        // before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmOrdCost.class.getSimpleName())) {

            // The script file and the startup calls added below are sent with every page from this
            // method, phone or desktop.
            jspPage.addScriptFile("js/make/report/TFrmOrdCost.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                html.println("clearNearHidden();");
                html.println("trCheck();");
                html.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(TFrmOrdCost.class.getSimpleName());
            DataRow dataIn = new DataRow();
            // The default range is the whole current month, from its first day to its last. The
            // form can replace it with values read from the request.
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate()); //起始时间
            dataIn.setValue("TBDate_To", new Datetime().toMonthEof().getDate()); //结束时间
            // strict(false) lets dataIn carry the date keys as defaults.
            search.buffer(buff).dataRow(dataIn).strict(false);
            // On a phone the optional filters start hidden; on a desktop they can be chosen. The
            // date range below is always shown.
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phone and desktop get different template ids, so their search layouts are stored
            // apart.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(
                            formStyle.getString("商品搜索", "PartCode_")
                                    .autofocus(true)));

            search.addBlock(formStyle.getDateRange("单号起止", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getCodeName("客户简称", "CusCode_", DialogConfig.showCusDialog()))
                    .display(display);
            search.addBlock(formStyle.getCodeName("部门名称", "DeptCode_", DialogConfig.showDepartmentDialog()))
                    .display(display);
            search.addBlock(formStyle.getString("订单单号", "OrdNo_"))
                    .display(display);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"))
                    .display(display);

            // Config and request values are loaded after every block is added, so each block
            // already exists to receive its value.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search form's row goes to the service as is, so the keys PartCode_,
            // TBDate_From/To, CusCode_, DeptCode_, OrdNo_ and ManageNo_ are the query's input.
            var svr = ManufactureServices.TAppODToTB.SearchOrdCost.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);

                var blockStyle = chunk.defaultStyle();
                var chunkStyle = new SsrChunkStyleCommon();

                // 商品
                var partBlock = new VuiBlock310101(chunk);
                // The opera slot's lambda and the custom row lambdas read dataOut when the slot is
                // output. They therefore pick up whichever record is current at that moment, not
                // the first row.
                partBlock.slot0(blockStyle.getIt());
                partBlock.slot1(chunkStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());
                partBlock.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmOrdCost.modify");
                    url.putParam("ordNo", dataOut.getString("OrdNo_"));
                    url.putParam("ordIt", dataOut.getString("OrdIt_"));
                    return url.getUrl();
                }));

                // 订单单号
                var ordNoBlock = new VuiBlock1101(chunk);
                // Shows the order number and line as one escaped text. For example, order "OD001"
                // line "3" gives "OD001-3".
                ordNoBlock.slot0(chunkStyle.getCustomRowString("订单单号", "OrdNo_", () -> {
                    return String.format("%s-%s", escapeHtml(dataOut.getString("OrdNo_")),
                            escapeHtml(dataOut.getString("OrdIt_")));
                }));

                // 订单日期，客户简称
                var dateCusBlock = new VuiBlock2101(chunk);
                dateCusBlock.slot0(blockStyle.getRowString2("订单日期", "TBDate_"));
                dateCusBlock.slot1(chunkStyle.getCustomRowString("客户简称", "CusName_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    // The link URL and the customer name are both escaped, because they go into an
                    // attribute and element text.
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url.getUrl()),
                            escapeHtml(dataOut.getString("CusName_")));
                }));

                // 材料成本，人工成本
                var costBlock = new VuiBlock2101(chunk);
                costBlock.slot0(blockStyle.getRowNumber("材料成本", "MatAmount_"));
                costBlock.slot1(blockStyle.getRowNumber("人工成本", "LabAmount_"));

                // 制费成本，成本金额
                var amountBlock = new VuiBlock2101(chunk);
                amountBlock.slot0(blockStyle.getRowNumber("制费成本", "MakeAmount_"));
                amountBlock.slot1(blockStyle.getRowNumber("成本金额", "CostAmount_"));

                // 成本单价，订单数量
                var priceBlock = new VuiBlock2101(chunk);
                priceBlock.slot0(blockStyle.getRowNumber("成本单价", "CostUP_"));
                priceBlock.slot1(blockStyle.getRowNumber("订单数量", "Num_"));

                // 标准成本
                var stdBlock = new VuiBlock1101(chunk);
                stdBlock.slot0(blockStyle.getRowNumber("标准成本", "StdAmount_"));

                // 管理编号
                var manageBlock = new VuiBlock1101(chunk);
                manageBlock.slot0(blockStyle.getRowString2("管理编号", "ManageNo_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid); //序号
                // The picture column is added only when the corporate setting asks for it. Rows
                // whose ImgUrl_ is empty get an empty cell instead of a 100x100 image.
                if (CorpConfig.showPartImage(this)) {
                    StringField imgCol = new StringField(grid, "商品图片", "ImgUrl_", 5);
                    imgCol.createText((rs, html) -> {
                        String url = rs.getString("ImgUrl_");
                        if (!"".equals(url)) {
                            UIImage image = new UIImage();
                            image.setSrc(url).setWidth("100").setHeight("100");
                            image.output(html);
                        } else {
                            html.print("");
                        }
                    });
                }
                new CusField(grid, "客户简称", "CusCode_", "CusName_");
                new DateField(grid, "订单日期", "TBDate_");
                new StringField(grid, "管理编号", "ManageNo_", 5);
                // The order number column renders number and line as "OrdNo_-OrdIt_", escaped,
                // rather than the plain OrdNo_ value.
                StringField ordNoCol = new StringField(grid, "订单单号", "OrdNo_", 5);
                ordNoCol.createText((rs, self) -> self.println(
                        escapeHtml(rs.getString("OrdNo_")) + "-" + escapeHtml(rs.getString("OrdIt_"))));
                new DescSpecField(grid, "品名规格", "PartCode_");
                new DoubleField(grid, "材料<br>成本", "MatAmount_", 3);
                new DoubleField(grid, "人工<br>成本", "LabAmount_", 3);
                new DoubleField(grid, "制费<br>成本", "MakeAmount_", 3);
                new DoubleField(grid, "成本<br>金额", "CostAmount_", 3);
                new DoubleField(grid, "成本<br>单价", "CostUP_", 3);
                new DoubleField(grid, "订单<br>数量", "Num_", 3);
                new DoubleField(grid, "标准<br>成本", "StdAmount_", 3);
                // Each row's edit link passes ordNo and ordIt, the two keys modify requires.
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.createUrl((rs, urlRecord) -> {
                    urlRecord.setSite("TFrmOrdCost.modify");
                    urlRecord.putParam("ordNo", rs.getString("OrdNo_"));
                    urlRecord.putParam("ordIt", rs.getString("OrdIt_"));
                });

                var gcm = new GridColumnsManager(this, grid);
                // The key is the same "TFrmOrdCost" name that setExecuteCustomGrid uses as owner
                // page, so saved column choices are applied here. The third argument tells the
                // manager whether the result has any rows.
                gcm.loadFromMongo(TFrmOrdCost.class.getSimpleName(), null, grid.dataSet().size() > 0);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);

            var helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("订单成本表");

            var urlSection = new UISheetUrl(toolbar);
            var importUrl = urlSection.addUrl();
            importUrl.setName("导入数据");
            importUrl.setSite("TFrmOrdCost.search");
            // Column setup is offered only on a desktop, since the phone view has no grid.
            if (!this.getClient().isPhone()) {
                urlSection.addUrl().setName("表格自定义")
                        .setSite("TFrmOrdCost.setExecuteCustomGrid");
            }

            var exportSection = new UISheetExportUrl(toolbar);
            var exportUrl = exportSection.addUrl();
            exportUrl.setName("导出订单").setSite("TFrmOrdCost.export");
            // The export link carries the id and export key of the search service just run, tying
            // the export request to this result.
            exportUrl.putParam("service", svr.id());
            exportUrl.putParam("exportKey", svr.getExportKey());

            // Shows the message left by append or another page, then blanks it so it appears only
            // once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Edit page for one order cost line, keyed by ordNo and ordIt. A GET shows the stored values.
     * A submit carrying the "opera" parameter saves through ModifyOrdCost and redirects back here.
     * The save button posts the form by its id "modify".
     */
    public IPage modify() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmOrdCost.class.getSimpleName(), "订单成本表");
        header.setPageTitle("修改订单成本");

        UIFooter footer = jspPage.getFooter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOrdCost.modify")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmOrdCost.modify");
            search.setId("modify");
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));

            // Both keys come from getValue with this page's buffer. Each one stops the page with a
            // DataValidateException when it comes back empty, before any service call.
            String ordNo = jspPage.getValue(buff, "ordNo");
            DataValidateException.stopRun("订单编号不允许为空", "", ordNo);

            String ordIt = jspPage.getValue(buff, "ordIt");
            DataValidateException.stopRun("订单单序不允许为空", "", ordIt);

            var downloadSvr = ManufactureServices.TAppODToTB.DownloadOrdCost.callLocal(this, DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt));
            if (downloadSvr.isFail()) {
                jspPage.setMessage(downloadSvr.message());
                return jspPage;
            }

            // Only the head of the download result fills the form, so the edit works on a single
            // record.
            var headOut = downloadSvr.dataOut().head();
            search.setRecord(headOut);

            // PartCode_ and StdAmount_ are read-only. The other cost, price, quantity and profit
            // fields can be edited, and all but Num_ select their text on click.
            StringField prodCodeField = new StringField(search, "商品料号", "PartCode_");
            prodCodeField.setReadonly(true);
            new DoubleField(search, "材料成本", "MatAmount_").setOnclick("this.select()").setAutofocus(true);
            new DoubleField(search, "人工成本", "LabAmount_").setOnclick("this.select()");
            new DoubleField(search, "制费成本", "MakeAmount_").setOnclick("this.select()");
            new DoubleField(search, "总成本价", "CostAmount_").setOnclick("this.select()");
            new DoubleField(search, "成本单价", "CostUP_").setOnclick("this.select()");
            new DoubleField(search, "订单数量", "Num_");
            new DoubleField(search, "标准成本", "StdAmount_").setReadonly(true);
            new DoubleField(search, "销售单价", "SaleUP_").setOnclick("this.select()");
            new DoubleField(search, "销售金额", "SaleAmount_").setOnclick("this.select()");
            new DoubleField(search, "毛利比率", "ProfitRate_").setOnclick("this.select()");
            new DoubleField(search, "毛利金额", "ProfitAmount_").setOnclick("this.select()");

            new StringField(search, "备注", "Remark_");

            // Runs after every field is declared, so readAll can fill each field from the request.
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);

            var helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("修改订单成本！");

            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // The form has no OrdNo_ or OrdIt_ fields, so the keys read above stay in the row
                // when the form values are copied over it.
                DataRow modifyDataIn = DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt);
                modifyDataIn.copyValues(search.current());
                var modifySvr = ManufactureServices.TAppODToTB.ModifyOrdCost.callLocal(this, modifyDataIn);
                if (modifySvr.isFail()) {
                    buff.setValue("msg", modifySvr.message());
                } else {
                    buff.setValue("msg", "订单修改成功！");
                }
                // The redirect adds no parameters. The reloaded page gets ordNo and ordIt again
                // through getValue with this same buffer, and shows the success or failure text
                // stored just before.
                return new RedirectPage(this, "TFrmOrdCost.modify");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists sales order lines that can be turned into cost rows, inside a form whose save button
     * posts the ticked lines to append. Failures from append land in this page's buffer, and the
     * end of this method shows them.
     */
    public IPage search() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmOrdCost.class.getSimpleName(), "订单成本表");
        header.setPageTitle("订单转订单成本");

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        var helpSection = new UISheetHelp(toolbar);
        helpSection.addLine("订单转订单成本");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOrdCost.search")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmOrdCost.search");
            DataRow dataIn = new DataRow();
            // The default range runs from the start of the current month to today, unlike execute,
            // which runs to the end of the month.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof()); //起始时间
            dataIn.setValue("TBDate_To", new FastDate()); //结束时间
            search.buffer(buff).dataRow(dataIn).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_search_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_search_search_pc");
            }

            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString("商品搜索", "PartCode_").autofocus(true)));
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(formStyle.getCodeName("客户名称", "CusCode_", DialogConfig.showCusDialog()))
                    .display(display);
            search.addBlock(formStyle.getString("订单单号", "TBNo_")).display(display);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_")).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Same query append uses again for each picked line, but here it runs with the full
            // filter row instead of one line's keys.
            var svr = ManufactureServices.TAppODToTB.SearchODToCost.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();
            // Rows are rendered inside this form so their "item" checkboxes are sent to append,
            // and the footer's check-all targets the same "item" name.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("append");
            acForm.setAction("TFrmOrdCost.append");
            footer.addButton("保存", "javascript:submitForm('append')");
            footer.setCheckAllTargetId("item");

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.dataSet(dataOut).strict(false);

                var blockStyle = chunk.defaultStyle();
                var chunkStyle = new SsrChunkStyleCommon();

                // 选择，商品
                var itemBlock = new VuiBlock2101(chunk);
                // The checkbox value is "TBNo_/It_", for example "OD001/3". append splits it on
                // "/" to get the order number and line back.
                itemBlock.slot0(blockStyle.getCheckboxIt("item", () -> {
                    return String.format("%s/%s", escapeHtml(dataOut.getString("TBNo_")),
                            escapeHtml(dataOut.getString("It_")));
                }));
                itemBlock.slot1(chunkStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());

                // 订单单号
                var linkBlock = new VuiBlock1101(chunk);
                linkBlock.slot0(chunkStyle.getTBLinkField("订单单号 ", "TBNo_", "It_").row());

                // 订单日期，单位
                var dateUnitBlock = new VuiBlock2101(chunk);
                dateUnitBlock.slot0(blockStyle.getRowString2("订单日期 ", "TBDate_"));
                dateUnitBlock.slot1(blockStyle.getRowString2("单位 ", "Unit_"));

                // 单价，数量
                var priceNumBlock = new VuiBlock2101(chunk);
                priceNumBlock.slot0(blockStyle.getRowNumber("单价 ", "OriUP_"));
                priceNumBlock.slot1(blockStyle.getRowNumber("数量 ", "Num_"));

                // 金额
                var amountBlock = new VuiBlock1101(chunk);
                amountBlock.slot0(blockStyle.getRowNumber("金额 ", "OriAmount_"));

                // 管理编号
                var manageBlock = new VuiBlock1101(chunk);
                manageBlock.slot0(blockStyle.getRowString2("管理编号 ", "ManageNo_"));
            } else {
                // The grid is built inside the append form so that its checkboxes are submitted
                // with it; the phone chunk is placed in the same form.
                DataGrid grid = jspPage.createGrid(acForm, dataOut);
                StringField itemCol = new StringField(grid, "选择", "item", 3);
                itemCol.setAlign("center");
                itemCol.createText((rs, self) -> self.print(String.format("<input type=\"checkbox\" id=\"item\" name=\"item\" value=\"%s/%s\"/>",
                        escapeHtml(rs.getString("TBNo_")), escapeHtml(rs.getString("It_")))));
                new ItField(grid);
                new DateField(grid, "订单日期 ", "TBDate_");
                new TBLinkField(grid, "订单单号 ", "TBNo_", "It_");
                new StringField(grid, "管理编号 ", "ManageNo_", 6);
                new DescSpecField(grid, "品名规格 ", "PartCode_");
                StringField unitCol = new StringField(grid, "单位 ", "Unit_", 3);
                unitCol.setAlign("center");
                new DoubleField(grid, "单价 ", "OriUP_");
                new DoubleField(grid, "数量 ", "Num_");
                new DoubleField(grid, "金额 ", "OriAmount_");

                // The grid's second line holds each row's remark. Cell 1 spans as many columns as
                // the master line has fields, and the before-output hook below hides the line for
                // rows whose Remark_ is empty.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Imports the ticked order lines as cost rows. It first rebuilds each line from the server,
     * then makes one AppendOrdCost call with all of them. Any failure while collecting stops the
     * import before anything is appended, and the reason goes to the search page.
     */
    public IPage append() throws DataValidateException {
        String[] item = getRequest().getParameterValues("item");

        // When the form is posted with nothing ticked, the parameter array is null, so the user is
        // sent back to search with a prompt.
        if (item == null) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOrdCost.search")) {
                buff.setValue("msg", "请选择要导入的订单！");
                return new RedirectPage(this, "TFrmOrdCost.search");
            }
        }

        DataSet data = new DataSet();
        for (String s : item) {
            // Splits the value built in search, so "OD001/3" gives tbNo "OD001" and it "3".
            String[] arr = s.split("/");
            String tbNo = arr[0];
            String it = arr[1];

            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmOrdCost.search")) {
                // The line is queried again instead of trusting the posted data. Only its two keys
                // are sent, so exactly one matching row is expected.
                var svr = ManufactureServices.TAppODToTB.SearchODToCost.callLocal(this, DataRow.of(
                        "TBNo_", tbNo,
                        "It_", it
                ));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmOrdCost.search");
                }

                var dataOut = svr.dataOut();
                // Zero rows, or more than one, abort the whole import and name the order and line
                // in the message.
                if (dataOut.size() != 1) {
                    String tempStr = String.format("订单 %s， 序%s 出现异常，无法导入！", tbNo, it);
                    buff.setValue("msg", tempStr);
                    return new RedirectPage(this, "TFrmOrdCost.search");
                }

                data.append();
                // Only these ten fields are copied into the import set. Any other column in the
                // query result is not sent to AppendOrdCost.
                String[] field = {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "Num_", "OriAmount_", "Remark_"};
                data.copyRecord(dataOut.current(), field);
                data.post();
            }
        }

        // Writes to the buffer that execute reads, so the outcome of the import is shown on the
        // report page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmOrdCost.class.getSimpleName())) {
            var svr = ManufactureServices.TAppODToTB.AppendOrdCost.callLocal(this, data);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmOrdCost");
            }
            buff.setValue("msg", "已成功导入数据!");
        }

        return new RedirectPage(this, "TFrmOrdCost");
    }

    // 自定义订单表表格
    public IPage setExecuteCustomGrid() {
        // Column setup page for the report grid. The owner page "TFrmOrdCost" is the same key
        // execute uses when it loads saved columns.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("McCost", "贸易成本");
        page.addMenuPath("TFrmOrdCost", "订单成本表");
        page.setOwnerPage("TFrmOrdCost");
        page.setAction("TFrmOrdCost.setExecuteCustomGrid");
        page.call();
        return page;
    }

    public IPage export() throws WorkingException {
        // Export runs through the export queue under the report's name, with this action as its
        // source. The service id and export key come from the link built in execute.
        return new ExportExcelQueue(this).export("TFrmOrdCost", "TFrmOrdCost.export");
    }

    /**
     * 按功能名称调用默认实现
     *
     * @param funcId 功能名称
     * @return 数据内容
     * @throws Exception 异常
     */
    @Override
    public String _call(String funcId) throws Exception {
        // Every function id is passed on to the parent's default dispatch, with no handling
        // specific to this form.
        return super.callDefault(funcId);
    }

    /**
     * Escapes the five HTML special characters so order numbers, names and URLs can go into
     * element text or quoted attributes. For example, A&B<"x"> becomes
     * A&amp;B&lt;&quot;x&quot;&gt;. Null gives an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        // The builder starts at the input length and grows as entities make the text longer.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
