/*
 * Lets the user pick business documents and either turn them into accounting vouchers, cancel
 * those vouchers, or change their transfer status without making vouchers. execute keeps its
 * filters in a per-user buffer and defaults them to a fixed list of document types and the current
 * month. It lists matching documents from getAllStockAmountTB with a "tbNos" checkbox on each row,
 * valued as document number and type joined by a backtick. It also adds footer buttons that call
 * the page script's updateStatus with either TWebTossAcc.create or TWebTossAcc.update and a code.
 * create and update both read that code from the "opera" request parameter and split each selected
 * "tbNos" value back into TBNo_ and TBType_. create then calls createAcc or deleteAcc, while
 * update calls updateAllToAcc, and both show the per-document Result_ returned by the service.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "生成会计凭证2008版", group = MenuGroupEnum.日常操作)
@Permission("acc.data.input")
@Component
@Scope("prototype")
public class TWebTossAcc extends CustomForm {

    @Override
    public IPage execute() {
        var jspPage = new UICustomPage(this);

        var header = jspPage.getHeader();
        header.setPageTitle("生成会计凭证");

        var jspFooterAll = jspPage.getFooter();
        // The footer's check-all box toggles every checkbox named tbNos, which is how a whole page
        // of documents is selected at once.
        jspFooterAll.setCheckAllTargetId("tbNos");//全选绑定选框

        // try-with-resources closes the buffer on every exit, including the early return when the
        // service fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebTossAcc")) {
            jspPage.addScriptFile("js/accounting/TWebTossAcc-2.js");
            jspPage.addScriptCode(html -> html.println("page_main();"));

            // Defines selectTbTypeDialog, which the document-type field below opens through
            // "selectTbTypeDialog.show".
            jspPage.addScriptFunction(html -> {
                html.println("var tbTypeHTML = '';");
                html.println("var selectTbTypeDialog = new SelectTbTypeDialog('tbType', 'tableTbType', 'all');");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();
            // The default document types form one comma-separated string; each code later becomes
            // its own chk flag in the service input.
            row.setValue("tbType", "BC,AG,BE,AI,AB,BG,AE,AL,AR,AP,FY,BM,RA,RB,PA,PB");
            // The date range defaults to the first and last day of the current month.
            row.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            row.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.action("TWebTossAcc").buffer(buff).dataRow(row).strict(false);
            // On phones the type and status filters start hidden and use the mobile template;
            // other clients make them selectable and use the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("单据编号", "TBNo_")));
            search.addBlock(formStyle.getString("单据类别", "tbType").dialog(new String[]{"selectTbTypeDialog.show"})).display(display);
            // The status codes 0, 1 and 2 mean pending transfer, already transferred and no
            // transfer needed; they drive both the footer buttons and the ToAcc_ filter.
            search.addBlock(formStyle.getString("排序选择", "Index_").toMap("0", "待抛转").toMap("1", "已抛转").toMap("2", "不需抛转")).display(display);
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.loadConfig(this);

            // 查询数据
            boolean button = search.readAll(getRequest(), "submit");
            // The status picks the actions offered. Pending (0) allows a batch transfer (create
            // with code 0) or marking documents as not needed (update with code 2). Transferred
            // (1) allows undoing the transfer (create with code 1). Any other value, such as 2,
            // only offers moving documents back to pending (update with code 0).
            int toAcc = search.dataRow().getInt("Index_");
            if (toAcc == 0) {
                jspFooterAll.addButton("批次抛转", "javascript:updateStatus('TWebTossAcc.create','0')");
                jspFooterAll.addButton("不需要抛转", "javascript:updateStatus('TWebTossAcc.update','2')");
            } else if (toAcc == 1) {
                jspFooterAll.addButton("撤销抛转", "javascript:updateStatus('TWebTossAcc.create','1')");
            } else {
                jspFooterAll.addButton("待抛转", "javascript:updateStatus('TWebTossAcc.update','0')");
            }

            DataRow dataIn = new DataRow();
            // For example, "BC,AG" yields chkBC=true and chkAG=true in the service input; types
            // that are not listed are simply absent from it.
            String[] tbArr = search.dataRow().getString("tbType").split(",");
            dataIn.setValue("TBDate_From", search.dataRow().getString("TBDate_From"));
            dataIn.setValue("TBDate_To", search.dataRow().getString("TBDate_To"));
            dataIn.setValue("ToAcc_", toAcc);
            dataIn.setValue("TBNo_", search.dataRow().getString("TBNo_"));
            for (String tb : tbArr) {
                dataIn.setValue("chk" + tb, true);
            }

            var svr = FinanceServices.TAppTBToACC.getAllStockAmountTB.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();


            // 默认表格pc与phone不同处理
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("toAcc_form");

            // Phones get card-style blocks instead of a grid, but they carry the same tbNos
            // checkbox value format, so create and update parse both layouts the same way.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // The supplier reads the dataset's current record, so each card's checkbox gets
                // that card's number and type.
                block2.slot0(blockStyle.getCheckboxIt("tbNos", () -> String.format("%s`%s", dataOut.getString("TBNo_"), dataOut.getString("TBType_"))));
                block2.slot1(new SsrChunkStyleCommon().getTBLinkField("单号", "TBNo_").row());

                VuiBlock3101 block11 = new VuiBlock3101(chunk);
                block11.slot0(blockStyle.getRowString2("单别", "TB_"));
                block11.slot1(blockStyle.getRowNumber("金额", "Amount_"));
                block11.slot2(blockStyle.getRowNumber("抛转否", "ToAcc_").toList("待抛转", "已抛转", "不需抛转"));

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(blockStyle.getRowString2("日期", "TBDate_"));
                block21.slot1(blockStyle.getRowString2("对象名称", "ObjName_"));

                VuiBlock1101 block31 = new VuiBlock1101(chunk);
                block31.slot0(blockStyle.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = new DataGrid(form);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // Only 200 rows are shown per page, so check-all selects at most one page of
                // documents.
                grid.getPages().setPageSize(200);

                new ItField(grid);

                // The checkbox value "TBNo`TBType" is exactly what create and update split on the
                // backtick.
                AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"tbNos\" "
                        + "value=\"%s`%s\"/>", record.getString("TBNo_"), record.getString("TBType_")));

                new StringField(grid, "单别", "TB_", 4).setShortName("");

                new TBLinkField(grid, "单号", "TBNo_");
                new DateField(grid, "日期", "TBDate_");
                new DoubleField(grid, "金额", "Amount_", 4);

                RadioField col5 = new RadioField(grid, "抛转否", "ToAcc_", 4);
                // The labels follow the status order 0, 1, 2, the same order as the Index_
                // options.
                col5.add("待抛转", "已抛转", "不需抛转");

                new StringField(grid, "对象名称", "ObjName_", 6);
                new StringField(grid, "备注", "Remark_", 10);

                jspPage.add("grid", grid);
            }

            // An empty result is reported only after a submit, not on the first visit with the
            // defaults.
            if (button) {
                if (dataOut.eof()) {
                    jspPage.setMessage("找不到符合条件的数据，请重新查询！");
                }
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("生成会计凭证");
            return jspPage;
        }
    }

    public IPage create() {
        // 凭证生成
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TWebTossAcc", "生成会计凭证");
        header.setPageTitle("凭证生成结果");

        // A missing or non-numeric opera becomes 0, which selects voucher creation.
        int toAcc = Utils.strToIntDef(getRequest().getParameter("opera"), 0);
        String[] tbNos = getRequest().getParameterValues("tbNos");

        // Without any selected document, no service is called and only the message is shown.
        if (tbNos == null || tbNos.length <= 0) {
            jspPage.setMessage("请选择要变更会计凭证的单据！");
            return jspPage;
        }

        DataSet dataIn = new DataSet();
        // The code goes in the dataset head and applies to every selected document in the rows.
        dataIn.head().setValue("ToAcc_", toAcc);

        for (String tbNo : tbNos) {
            // Each value must hold number and type separated by a backtick, as produced by the
            // list page's checkboxes.
            String[] arr = tbNo.split("`");
            dataIn.append();
            dataIn.setValue("TBNo_", arr[0]);
            dataIn.setValue("TBType_", arr[1]);
            dataIn.post();
        }

        ServiceSign svr;
        // Code 0 creates vouchers; any other code, such as 1 from the undo button, deletes them.
        if (toAcc == 0) {
            svr = FinanceServices.TAppTBToACC.createAcc.callLocal(this, dataIn);
        } else {
            svr = FinanceServices.TAppTBToACC.deleteAcc.callLocal(this, dataIn);
        }

        if (svr.isFail()) {
            // On failure the message is taken from the service's output dataset.
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        // The result grid shows one row per document returned by the service, with its Result_
        // text.
        DataGrid grid = new DataGrid(jspPage.getContent());
        grid.setDataSet(dataOut);
        grid.setId("grid");

        var it = new ItField(grid);
        var col1 = new StringField(grid, "单别", "TB_", 4);
        var col2 = new TBLinkField(grid, "单号", "TBNo_");
        col2.setShortName("");
        var col3 = new StringField(grid, "结果", "Result_", 4);

        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col1).setTable(true);
            grid.addLine().addItem(col3).setTable(true);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("会计凭证抛转结果");
        return jspPage;
    }

    public IPage update() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebTossAcc", "生成会计凭证");
        header.setPageTitle("凭证生成结果");

        // The result page also binds check-all to tbNos, as the list page does.
        var jspFooterAll = jspPage.getFooter();
        jspFooterAll.setCheckAllTargetId("tbNos");//全选绑定选框

        // The code is passed through unchanged as the new status: 2 marks documents as not needing
        // transfer and 0 returns them to pending.
        int toAcc = Utils.strToIntDef(getRequest().getParameter("opera"), 0);
        String[] tbNos = getRequest().getParameterValues("tbNos");

        if (tbNos == null || tbNos.length <= 0) {
            jspPage.setMessage("请选择要变更会计凭证的单据！");
            return jspPage;
        }

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("ToAcc_", toAcc);

        for (String tbNo : tbNos) {
            String[] arr = tbNo.split("`");
            dataIn.append();
            dataIn.setValue("TBNo_", arr[0]);
            dataIn.setValue("TBType_", arr[1]);
            dataIn.post();
        }

        // Unlike create, this changes only the status flag through updateAllToAcc and creates or
        // deletes no vouchers.
        var svr = FinanceServices.TAppTBToACC.updateAllToAcc.callLocal(this, dataIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        DataGrid grid = new DataGrid(jspPage.getContent());
        grid.setDataSet(dataOut);
        grid.setId("grid");

        var it = new ItField(grid);
        var col1 = new StringField(grid, "单别", "TB_", 4);
        var col2 = new TBLinkField(grid, "单号", "TBNo_");
        col2.setShortName("");
        var col3 = new StringField(grid, "结果", "Result_", 4);

        // Phones stack the document link first, then the type and the result on separate lines.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col1).setTable(true);
            grid.addLine().addItem(col3).setTable(true);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("会计凭证抛转结果");
        return jspPage;
    }

    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
