/*
 * Builds the monthly customer receivables statement page and the actions posted from it. execute
 * binds a search form to a per-user memory buffer keyed by this class's simple name, calls the
 * statement search service, and renders the rows either as phone cards or as a desktop grid with a
 * checkbox per customer. sendBill and createBill open the same buffer, read the chosen year-month
 * from "ym_", do their work, store a result text under "msg" and redirect back to this page. On
 * the next successful load, execute shows that text once and clears it. export hands the toolbar's
 * export request to an Excel export queue.
 */
package site.obvoro.finance.cr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.CusARBillEntity.ReplyStatusEnum;
import site.obvoro.common.finance.entity.CusARBillEntity.ReplyTypeEnum;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.task.vine.finance.services.ar.CusARBillData;
import site.obvoro.task.vine.finance.services.ar.QueueCreateCusARBill;

/**
 * Prototype scope makes Spring create a new instance on each lookup, and access requires the
 * acc.ar.manage permission.
 */
@Webform(module = "FrmARManage", name = "客户应收账款对账单", group = MenuGroupEnum.选购菜单)
@LastModified(name = "张三", date = "2024-01-27")
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class FrmCusARBill extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCRBill", "应收对账单");
        header.setPageTitle("客户应收账款对账单");
        UIFooter footer = jspPage.getFooter();
        // "checkBoxName" is shared by the footer's check-all, the phone and grid checkboxes, and
        // the parameter sendBill reads. Renaming one of them breaks selection or sending.
        footer.setCheckAllTargetId("checkBoxName");
        // The button submits the form whose id is "form2", which is the grid form created after
        // the search succeeds.
        footer.addButton("寄送", "javascript:submitForm('form2');");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看客户每月的应收账款对账单");

        // Both action methods open this same key, so "ym_" and "msg" written here or there are
        // seen by the others. It is closed in the finally block even when the search fails.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmCusARBill.class.getSimpleName());
        try {
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            // 获取 formSearch 值
            DataRow dataIn = new DataRow();
            // The defaults are set before readAll runs. Going one month back from today means that
            // a visit in January defaults to December of the previous year. The 500 record cap
            // travels to the service inside dataIn.
            dataIn.setValue("ym_", new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth());
            dataIn.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataIn);
            search.action(FrmCusARBill.class.getSimpleName());

            // Phones start with the optional filters hidden and use the plain template. Other
            // clients show them by choice and use the template id
            // "FrmCusARBill_execute_search_pc".
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            // The year-month field is mandatory and is paired with the search button that also
            // carries MaxRecord_.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("对账年月", "ym_").required(true), "MaxRecord_"));
            search.addBlock(style.getCodeName("客户搜索", "cus_code_", DialogConfig.showCusDialog()).readonly(true)).display(display);
            search.addBlock(style.getCodeName("主责业务", "SalesCode_", DialogConfig.showsalesmanDialog()).readonly(true)).display(display);
            // The empty key stands for all statuses. Every other key is a ReplyStatusEnum ordinal
            // as text, so the first constant is offered as "0", and that string is what the
            // service receives in isReply_.
            FormStringField isSendField = style.getString("回复状态", "isReply_").toMap("", "全部");
            for (ReplyStatusEnum rEnum : ReplyStatusEnum.values()) {
                isSendField.toMap(rEnum.ordinal() + "", rEnum.name());
            }
            search.addBlock(isSendField).display(display);
            // The reply type filter follows the same scheme: an empty key means all, and the other
            // keys are ReplyTypeEnum ordinals.
            FormStringField replyTypeField = style.getString("回复类型", "reply_type_");
            replyTypeField.toMap("", "全部");
            for (ReplyTypeEnum item : ReplyTypeEnum.values()) {
                replyTypeField.toMap(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(replyTypeField).display(display);
            // Send status is limited to three choices: empty, "0" or "1".
            search.addBlock(style.getString("寄送状态", "isSend_").toMap("", "全部")
                    .toMap("0", "未寄送").toMap("1", "已寄送")).display(display);
            // The total filter is free text passed to the service as entered.
            search.addBlock(style.getString("合计应收", "total_amount_").placeholder("|合计应收|>=xxx")).display(display);
            search.loadConfig(this);
            search.strict(false);

            // Request values are read into dataIn, which is the same row passed to the search
            // service.
            search.readAll(this.getRequest(), "submit");
            ServiceSign svr = FinanceServices.SvrCusARBill.search.callLocal(this, dataIn);
            // On failure the page returns with only the service message. No grid, export link or
            // totals are built, and any buffered "msg" stays stored until a later successful load.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            UIForm gridForm = new UIForm(jspPage.getContent());
            gridForm.setId("form2");
            // Submitting this form posts the checked customer codes to sendBill.
            gridForm.setAction("FrmCusARBill.sendBill");

            DataSet dataOut = svr.dataOut();
            // Each lambda below reads dataOut's current record at the moment it is called, so the
            // values it produces follow the row being rendered rather than a value captured here.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(gridForm);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block = new VuiBlock310101(chunk);
                // The checkbox value is the row's cus_code_, which is what sendBill joins and
                // sends.
                block.slot0(chunkStyle.getCheckboxIt("checkBoxName", "cus_code_"));
                block.slot1(chunkStyle.getRowString2("客户简称", "ShortName_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("cus_code_"));
                    url.setTarget("_blank");
                    return url.getUrl();
                }));
                // The operation link opens the cash apply detail for this company, using the row's
                // own ym_ and customer code.
                block.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmARCashApplyDetail");
                    url.putParam("corpNo", getCorpNo());
                    url.putParam("ym", dataOut.getString("ym_"));
                    url.putParam("cusCode", dataOut.getString("cus_code_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("主责业务", "SalesName_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("SalesCode_"));
                    url.setTarget("_blank");
                    return url.getUrl();
                }));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getRowString2("寄送时间", "send_date_"));
                block3.slot1(chunkStyle.getRowString2("生成时间", "create_time_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("回复类型", "reply_type_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("回签金额", "reply_amount_"));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                // The signature shown depends on reply_status_. 业务代签 shows business_sign_ as an
                // image, 财务复核 shows acc_sign_, and 已回复 shows sign_. 主管审核 shows the reviewer name
                // as text, and any other status shows an empty cell. Values are escaped because
                // they go inside a double-quoted src attribute.
                block6.slot0(chunkStyle2.getCustomRowString("回复签名", "sign_", () -> {
                    if (dataOut.getInt("reply_status_") == ReplyStatusEnum.业务代签.ordinal()) {
                        return String.format("<img src=\"%s\" style=\"height:100px;width:200px;\" title=\"回复签名\"/>", escapeHtml(dataOut.getString("business_sign_")));
                    } else if (dataOut.getInt("reply_status_") == ReplyStatusEnum.财务复核.ordinal()) {
                        return String.format("<img src=\"%s\" style=\"height:100px;width:200px;\" title=\"回复签名\"/>", escapeHtml(dataOut.getString("acc_sign_")));
                    } else if (dataOut.getInt("reply_status_") == ReplyStatusEnum.已回复.ordinal()) {
                        return String.format("<img src=\"%s\" style=\"height:100px;width:200px;\" title=\"回复签名\"/>", escapeHtml(dataOut.getString("sign_")));
                    } else if (dataOut.getInt("reply_status_") == ReplyStatusEnum.主管审核.ordinal()) {
                        return escapeHtml(dataOut.getString("review_name_"));
                    } else {
                        return "";
                    }
                }));

                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(chunkStyle.getRowString2("备注信息", "reply_msg_"));

                VuiBlock1101 block8 = new VuiBlock1101(chunk);
                block8.slot0(chunkStyle.getRowNumber("前期应收未收金额", "init_amount_"));

                VuiBlock1101 block9 = new VuiBlock1101(chunk);
                block9.slot0(chunkStyle.getRowNumber("本期出货金额", "out_amount_"));

                VuiBlock1101 block10 = new VuiBlock1101(chunk);
                block10.slot0(chunkStyle.getRowNumber("本期已收金额", "in_amount_"));

                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle.getRowNumber("合计应收金额", "total_amount_"));

                VuiBlock1101 block12 = new VuiBlock1101(chunk);
                block12.slot0(chunkStyle.getRowNumber("差异金额", "diff_amount_"));
            } else {
                // The desktop grid shows the same fields as the phone cards, as columns in a
                // configurable grid template.
                VuiGrid grid = new VuiGrid(gridForm);
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyle2 = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                // checkbox选择
                grid.addBlock(gridStyle.getBoolean("选择", "checkBoxName", 2).readonly(false).value(() -> dataOut.getString("cus_code_"))).option("checkBoxName", "");
                grid.addBlock(gridStyle2.getCustomString("客户简称", "ShortName_", () -> {
                    // The code and the name are escaped separately because one sits in the href
                    // attribute and the other in the link text.
                    return String.format("<a href=\"CusInfo?code=%s\" target=\"_blank\">%s</a>", escapeHtml(dataOut.getString("cus_code_")), escapeHtml(dataOut.getString("ShortName_")));
                }, 9));
                grid.addBlock(gridStyle2.getCustomString("主责业务", "SalesName_", () -> {
                    return String.format("<a href=\"UserInfo?code=%s\" target=\"_blank\">%s</a>", escapeHtml(dataOut.getString("SalesCode_")), escapeHtml(dataOut.getString("SalesName_")));
                }, 9));
                grid.addBlock(gridStyle.getDatetime("寄送时间", "send_date_"));
                grid.addBlock(gridStyle.getDatetime("生成时间", "create_time_"));
                grid.addBlock(gridStyle.getString("回复类型", "reply_type_", 7));
                grid.addBlock(gridStyle.getString("回签金额", "reply_amount_", 4));
                // This uses the same status-to-signature choice as the phone card, so a change to
                // one branch must be made in both.
                grid.addBlock(gridStyle2.getCustomString("回复签名", "sign_", () -> {
                    if (dataOut.getInt("reply_status_") == ReplyStatusEnum.业务代签.ordinal()) {
                        return String.format("<img src=\"%s\" style=\"height:100px;width:200px;\" title=\"回复签名\"/>", escapeHtml(dataOut.getString("business_sign_")));
                    } else if (dataOut.getInt("reply_status_") == ReplyStatusEnum.财务复核.ordinal()) {
                        return String.format("<img src=\"%s\" style=\"height:100px;width:200px;\" title=\"回复签名\"/>", escapeHtml(dataOut.getString("acc_sign_")));
                    } else if (dataOut.getInt("reply_status_") == ReplyStatusEnum.已回复.ordinal()) {
                        return String.format("<img src=\"%s\" style=\"height:100px;width:200px;\" title=\"回复签名\"/>", escapeHtml(dataOut.getString("sign_")));
                    } else if (dataOut.getInt("reply_status_") == ReplyStatusEnum.主管审核.ordinal()) {
                        return escapeHtml(dataOut.getString("review_name_"));
                    } else {
                        return "";
                    }
                }, 9));
                grid.addBlock(gridStyle.getString("备注信息", "reply_msg_", 7));
                grid.addBlock(gridStyle.getDouble("前期应收未收金额", "init_amount_"));
                grid.addBlock(gridStyle.getDouble("本期出货金额", "out_amount_"));
                grid.addBlock(gridStyle.getDouble("本期已收金额", "in_amount_"));
                grid.addBlock(gridStyle.getDouble("合计应收金额", "total_amount_"));
                grid.addBlock(gridStyle.getDouble("差异金额", "diff_amount_"));
                // This link uses the same target and parameters as the phone card's operation
                // link.
                grid.addBlock(gridStyle.getOpera(2)).onCallback("url",
                        () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmARCashApplyDetail");
                            url.putParam("corpNo", getCorpNo());
                            url.putParam("ym", dataOut.getString("ym_"));
                            url.putParam("cusCode", dataOut.getString("cus_code_"));
                            return url.getUrl();
                        }).display(0);
                // Each grid template receives the configuration icon under the key
                // "templateConfigImg".
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                grid.loadConfig(this);
            }

            // 导出excel
            UISheetExportUrl sheetUrl = new UISheetExportUrl(toolbar);
            // The link carries the search service id and its export key, so the export can refer
            // to this search.
            sheetUrl.addUrl().setName("导出到excel").setSite("FrmCusARBill.export")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            //合计
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");
            // The four sums run over all returned rows. With rows of 100.5 and 200 in
            // init_amount_, the first total is 300.5 before Utils.roundTo is applied.
            double initAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("init_amount_")).sum();
            double outAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("out_amount_")).sum();
            double inAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("in_amount_")).sum();
            double totalAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("total_amount_")).sum();
            new StrongItem(section3).setName("前期应收未收金额").setValue(Utils.roundTo(initAmount, -2));
            new StrongItem(section3).setName("本期出货金额").setValue(Utils.roundTo(outAmount, -2));
            new StrongItem(section3).setName("本期已收金额").setValue(Utils.roundTo(inAmount, -2));
            new StrongItem(section3).setName("合计应收金额").setValue(Utils.roundTo(totalAmount, -2));
            // The customer count is simply the number of rows returned, one per customer.
            new StrongItem(section3).setName("客户家数").setValue(dataOut.size());

            // 将提示信息置于页面
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    /**
     * The year-month comes from the buffered search value and falls back to the previous month
     * when it is blank. The statement is computed by a locally queued task marked as not
     * automatic. This method only stores a notice and redirects, so the results appear only after
     * the task finishes.
     */
    public IPage createBill() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmCusARBill.class.getSimpleName())) {
            String ym = buff.getString("ym_");
            if (Utils.isEmpty(ym)) {
                ym = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
            }
            QueueCreateCusARBill queue = new QueueCreateCusARBill();
            CusARBillData data = new CusARBillData(getCorpNo(), ym);
            data.setAutoTask(false);
            // CusARBillData holds the company number and the year-month, and those two values
            // identify the calculation handed to the queue.
            queue.appendToLocal(this, data);
            buff.setValue("msg", "后台正在计算客户应收账款对账单，计算完成后会发送系统消息通知您，请稍后再查询");
        }
        return new RedirectPage(this, "FrmCusARBill");
    }

    /**
     * This receives the checked customer codes from form2 and calls the send service with the
     * buffered year-month. It always ends with a redirect to this page, and the outcome travels
     * back through "msg".
     */
    public IPage sendBill() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmCusARBill.class.getSimpleName())) {
            // The servlet API returns null when no box was checked, so both null and an empty
            // array lead to the prompt message.
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选明细！");
                return new RedirectPage(this, "FrmCusARBill");
            } else {
                // The year-month falls back to the previous month only when the buffer holds none,
                // which matches the default execute applies to its own form.
                String ym = buff.getString("ym_");
                if (Utils.isEmpty(ym)) {
                    ym = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
                }
                // The selected codes are sent as one comma-joined string, so ["C01","C02"] becomes
                // "C01,C02". Note that the year-month goes under the key "YM_" here, not "ym_".
                ServiceSign svr = FinanceServices.SvrCusARBill.sendBill.callLocal(this, DataRow.of("YM_", ym, "cus_code_", String.join(",", items)));
                // A failed call stores the service's own message. A successful call stores a
                // confirmation naming the year-month.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", String.format("对账年月 %s 的客户应收账款对账单已寄送！", ym));
                }
            }
        }
        return new RedirectPage(this, "FrmCusARBill");
    }

    public IPage export() throws WorkingException {
        // This delegates to the export queue with this page's name and its exportExcel function
        // name, then returns whatever page the queue produces.
        return new ExportExcelQueue(this).export("FrmCusARBill", "FrmCusARBill.exportExcel");
    }

    /**
     * Replaces the five HTML-special characters. Quotes are included because values are placed
     * inside double-quoted attributes. A null input returns null, and any other character is
     * copied unchanged, so "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        // The builder starts at the input's length and grows as entities replace single
        // characters.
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

    @Override
    public String _call(String funcCode) throws Exception {
        // Function codes are routed through the base class's default dispatch.
        return super.callDefault(funcCode);
    }
}
