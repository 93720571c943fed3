package site.obvoro.finance.cp.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.finance.entity.CRBillHEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.cp.services.SvrTranCPBill;

@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Scope("prototype")
@Component
@LastModified(main = "王小明", name = "王小明", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {

    // 变更
    public IPage change() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranCPBill.modify", "内容");
        header.setPageTitle("变更");
        UIToolbar toolbar = page.getToolBar(this);
        new UISheetHelp(toolbar)
                .addLine("业务单据字段进行变更");
        // The "modify" buffer supplies tbNo and, after a successful change, carries the success
        // message back to the modify page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmTranCPBill.modify")) {
            // The "change" buffer holds only the failure message from the last submit. It is shown
            // and cleared at the end of this method, so it appears only once.
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                    this.getUserCode(),
                    "FrmTranCPBill.change")) {

                // The visible change-reason box sits in the footer, outside the search form. This
                // script copies each keystroke into the hidden ChangeReason_ field so the reason
                // is posted with the form. Without it, ChangeReason_ would be sent empty.
                page.addScriptCode(html -> {
                    html.print("$('#ChangeReason_input').on('input', function(e){");
                    html.print("    $('#ChangeReason_').val(e.target.value);");
                    html.print("})");
                });

                String tbNo = page.getValue(buff, "tbNo");
                // An empty tbNo means the page was opened without going through modify. Stop here
                // before any service call.
                if ("".equals(tbNo)) {
                    return page.setMessage("单号为空，请重新进入该页面！");
                }

                UIFormHorizontal search = page.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search_");
                StringField fdTBNo = new StringField(search, "对账单号", "TBNo_");
                fdTBNo.setReadonly(true);
                CodeNameField fdSupCode = new CodeNameField(search, "供应商简称", "SupCode_");
                fdSupCode.setNameField("SupName_");
                fdSupCode.setReadonly(true);
                DateField dfDate = new DateField(search, "对账日期", "TBDate_");
                dfDate.setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
                StringField fdDueDate = new StringField(search, "预估收款日", "DueDate_");
                fdDueDate.setReadonly(true);
                DoubleField dfAmount = new DoubleField(search, "本期应收", "Amount_");
                dfAmount.setReadonly(true);
                DoubleField dfFYAmount = new DoubleField(search, "冲账金额", "BillAmount_");
                dfFYAmount.setReadonly(true);
                DoubleField dfIvAmount = new DoubleField(search, "已开票金额", "IvAmount_");
                dfIvAmount.setReadonly(true);
                OptionField ofCreateType = new OptionField(search, "生成方式", "CreateType_");
                ofCreateType.copyValues(FinanceTools.CreateType.values());
                ofCreateType.setReadonly(true);
                OptionField ofInvoiceStatus = new OptionField(search, "开票状态", "InvoiceStatus_");
                ofInvoiceStatus.copyValues(CRBillHEntity.InvoiceStatusEnum.values());
                ofInvoiceStatus.setReadonly(true);
                StringField fdInvoiceNo = new StringField(search, "发票号", "InvoiceNo_");
                fdInvoiceNo.setReadonly(true);
                StringField fdChangeReason = new StringField(search, "变更原因", "ChangeReason_");
                fdChangeReason.setHidden(true);

                StringField fdManageNo = new StringField(search, "管理编号", "ManageNo_");
                fdManageNo.setReadonly(true);
                new StringField(search, "备注", "Remark_");

                ServiceSign svr = FinanceServices.SvrTranCPBill.download
                        .callLocal(this,
                                DataRow.of("TBNo_", tbNo));
                if (svr.isFail())
                    return page.setMessage(svr.message());

                DataSet dataOut = svr.dataOut();
                search.setRecord(dataOut.head());

                UIFooter footer = page.getFooter();
                UIText text = new UIText(footer).setText("变更原因：");

                UITextBox box = new UITextBox(text);
                box.setId("ChangeReason_input");

                footer.addButton("确认", String.format("javascript:submitForm('%s','add')", search.getId()));

                // The page is a save only when the request carries "opera". Otherwise it just
                // renders the form and the detail lines.
                String submit = this.getRequest().getParameter("opera");
                if (!Utils.isEmpty(submit)) {

                    // Only TBDate_ and Remark_ are editable, so the new snapshot holds just those
                    // two values taken from the request.
                    DataSet newSet = new DataSet();
                    newSet.head().setValue("TBDate_", this.getRequest().getParameter("TBDate_"));
                    newSet.head().setValue("Remark_", this.getRequest().getParameter("Remark_"));

                    // search.current() still holds the row downloaded above, so this is the stored
                    // state before the change. Both snapshots go to the change service as JSON for
                    // comparison.
                    DataSet oldSet = new DataSet();
                    oldSet.head().copyValues(search.current());

                    DataRow headIn = DataRow.of(
                            "TBNo_", this.getRequest().getParameter("TBNo_"),
                            "ChangeReason_", this.getRequest().getParameter("ChangeReason_"),
                            "newData", newSet.json(),
                            "oldData", oldSet.json());

                    ServiceSign svr2 = FinanceServices.SvrChangeAll.change.callLocal(this, headIn);

                    // On failure, the message goes into the "change" buffer and the user returns
                    // to this page to retry. On success, the user goes back to modify with a
                    // message in that page's buffer.
                    if (svr2.isFail()) {
                        buff2.setValue("msg", svr2.message());
                        return new RedirectPage(this, "FrmTranCPBill.change");
                    } else {
                        buff.setValue("msg", "变更成功！");
                        return new RedirectPage(this, "FrmTranCPBill.modify");
                    }
                }

                // Phones get stacked card blocks over the same dataset. Other clients get a grid
                // with the same columns.
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(page.getContent());
                    chunk.strict(false);
                    chunk.dataSet(dataOut);
                    SsrBlockStyleDefault style1 = chunk.defaultStyle();
                    SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                    // header
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(style1.getIt());
                    block1.slot1(style1.getRowString2("单据类型", "TBName_"));
                    VuiBlock2201 block2 = new VuiBlock2201(chunk);
                    block2.slot0(style2.getCustomRowString("业务单号", "SrcNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_");
                    }));
                    block2.slot1(style1.getRowString2("增加额", "AddAmount_"));

                    VuiBlock1101 block3 = new VuiBlock1101(chunk);
                    block3.slot0(style1.getRowString2("摘要", "Subject_"));

                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(style1.getRowString2("减少额", "ReduceAmount_"));
                    block4.slot1(style1.getRowString2("本期应收", "Amount_"));
                    // body
                    VuiBlock2101 block5 = new VuiBlock2101(chunk);
                    block5.slot0(style1.getRowNumber("冲账状态", "APStatus_").toList(CPBillBEntity.APStatusEnum.values()));
                    block5.slot1(style1.getRowNumber("冲账金额", "BillAmount_"));
                    VuiBlock2101 block6 = new VuiBlock2101(chunk);
                    block6.slot0(style1.getRowNumber("进项税", "TaxAmount_"));
                    block6.slot1(style1.getRowString2("发票金额", "IVAmount_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        // Only lines with a nonzero invoice amount get a link. crNo joins bill
                        // number and line number, for example TBNo_ "A01" and It_ 3 give "A01-3".
                        if (dataOut.getDouble("IVAmount_") != 0) {
                            url.setSite("FrmTranCPInvoice.showIVDetail");
                            url.putParam("crNo",
                                    dataOut.getString("TBNo_") + "-" + dataOut.getString("It_"));
                            url.setTarget("FrmTranCPInvoice.showIVDetail");
                        }
                        return url.getUrl();
                    }));
                } else {
                    DataGrid grid = page.createGrid(page.getContent(), dataOut);
                    new StringField(grid, "序", "It_", 2);
                    StringField grTBName = new StringField(grid, "单据类型", "TBName_", 4);
                    grTBName.setAlign("center");
                    TBLinkField tlBusinessNO = new TBLinkField(grid, "业务单号", "SrcNo_");
                    tlBusinessNO.setAlign("center");
                    new StringField(grid, "摘要", "Subject_", 10);
                    new DoubleField(grid, "增加额", "AddAmount_");
                    new DoubleField(grid, "减少额", "ReduceAmount_");
                    DoubleField dfCurAmount = new DoubleField(grid, "本期应收", "Amount_");
                    // Wrapping the amount in a span with class totalAmount lets page scripts or
                    // styles find each line's amount.
                    dfCurAmount.createText((dataSet, html) -> {
                        html.println("<span class='totalAmount'>%s</span>", dataSet.getString("Amount_"));
                    });
                    new DoubleField(grid, "冲账金额", "BillAmount_");
                    new DoubleField(grid, "进项税", "TaxAmount_");
                    RadioField radio = new RadioField(grid, "冲账状态", "APStatus_", 4);
                    radio.add(CPBillBEntity.APStatusEnum.values()).setAlign("center");
                    StringField grIVAmount = new StringField(grid, "发票金额", "IVAmount_", 4);
                    grIVAmount.setAlign("center").createUrl((dataSet, urlRecord) -> {
                        // Same rule as the phone view: the link is set only when IVAmount_ is
                        // nonzero, and crNo is TBNo_ + "-" + It_.
                        if (dataSet.getDouble("IVAmount_") != 0) {
                            urlRecord.setSite("FrmTranCPInvoice.showIVDetail");
                            urlRecord.putParam("crNo", dataSet.getString("TBNo_") + "-" + dataSet.getString("It_"));
                            urlRecord.setTarget("FrmTranCPInvoice.showIVDetail");
                        }
                    });
                }

                // This shows a failure message left by the previous submit, then clears it so a
                // reload does not show it again.
                String msg = page.getValue(buff2, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff2.setValue("msg", "");
                }
            }
            return page;
        }
    }

    public IPage searchOpenInvoice() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("发票管理");

        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar)
                .addLine("发票管理");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranCPBill.searchOpenInvoice")) {

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.searchOpenInvoice");
            // Status_ is fixed to effective bills and has no search field, so the user cannot
            // change it.
            search.current().setValue("Status_", TBStatusEnum.已生效);

            StringField fdTbNo = new StringField(search, "对账批号", "TBNo_");
            fdTbNo.setAutofocus(true);

            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // By default the range runs from the first day of the current month to today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);

            search.current().setValue(fdDateTo.getField(), new FastDate());

            CodeNameField fdObjCode = new CodeNameField(search, "供应商简称", "SupCode_");
            fdObjCode.setPlaceholder("请点击获取供应商")
                    .setReadonly(true);
            fdObjCode.setDialog(DialogConfig.showSupDialog());

            // The empty key means all states. The other keys 0, 1 and 2 match the labels used in
            // the result views.
            OptionField opIsClear = new OptionField(search, "开票状态", "InvoiceStatus_");
            opIsClear.put("", "所有")
                    .put("0", "未开发票")
                    .put("1", "已开发票")
                    .put("2", "不开发票");

            // By default the list shows bills that have no invoice yet.
            search.current().setValue("InvoiceStatus_", "0");

            new StringField(search, "查询条件", "SearchText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll runs after the defaults are set, so values from the request or buffer
            // replace them. A first visit keeps the defaults.
            search.readAll();

            ServiceSign signIn = FinanceServices.SvrTranCPBill.search
                    .callLocal(this, search.current());

            // On failure, the message is read from the dataset the service returned, and nothing
            // is listed.
            if (signIn.isFail()) {
                jspPage.setMessage(signIn.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = signIn.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                // header
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                // The bill number links to the modify page for that bill, the same target as in
                // the grid view.
                block1.slot1(style2.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style1.getRowString2("对账日期", "TBDate_"));
                block2.slot1(style1.getRowString2("发票号", "InvoiceNo_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style1.getRowNumber("发票总额", "Amount_"));
                block3.slot1(style2.getCustomRowString("供应商简称", "SupCode_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    url.setTarget("_blank");
                    return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getString("SupName_"));
                }));

                // body
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                // Position in this list is the status value: index 0 is 未开发票, 1 is 已开发票 and 2 is
                // 不开发票.
                block4.slot0(style1.getRowNumber("发票状态", "InvoiceStatus_").toList(new String[]{
                        "未开发票", "已开发票", "不开发票",
                }));
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);

                TBNoFieldNew fdTBNo = new TBNoFieldNew(grid, "对账批号", "TBNo_", "Status_");
                fdTBNo.setShortName("").createUrl((dataSet, urlRecord) -> {
                    urlRecord.setSite("FrmTranCPBill.modify");
                    urlRecord.putParam("tbNo", dataSet.getString("TBNo_"));
                });

                new DateField(grid, "对账日期", "TBDate_");
                new CusField(grid, "供应商简称", "SupCode_", "SupName_");
                new DoubleField(grid, "发票总额", "Amount_");
                RadioField rPrint = new RadioField(grid, "发票状态", "InvoiceStatus_", 4);
                // Labels are given in value order 0, 1, 2, to match the search options above.
                rPrint.add(new String[]{"未开发票", "已开发票", "不开发票"});

                new StringField(grid, "发票号", "InvoiceNo_", 8);

                // The second grid line holds only the remark under each row.
                AbstractGridLine line1 = grid.getLine(1);

                // The empty first cell keeps the remark from starting under the sequence column.
                new StringField(line1, "", "blank"); // 用于空出一个位置
                new StringField(line1, "备注", "Remark_");

                // The remark line is hidden for rows whose Remark_ is empty, so there are no blank
                // sub-rows.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });

                // The remark cell spans every master column except the one taken by the blank
                // cell. For example, 7 master fields give a span of 6.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

}
