/*
 * Registers received notes and takes each one through settlement, endorsement and voucher
 * creation, while the FinanceServices calls do the storage and bookkeeping. execute lists and
 * filters bills. modify shows one bill for entry or read-only review and saves it through append
 * or modify. settleAccounts, createAccBook and the getEndorse → endorse → selectCP chain act on a
 * bill after it has been entered. importExcel and importExecute add bills from a spreadsheet one
 * row per call. Pages hand messages to each other through per-user MemoryBuffer entries: an action
 * writes "msg" into the buffer of the page it redirects to, and the list, modify and endorse pages
 * show that message once and then clear it.
 */
package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.Arrays;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.ArBillEntity;
import site.obvoro.common.finance.entity.ArBillEntity.BillTypeEnum;
import site.obvoro.common.finance.entity.ArBillEntity.ProcesaModeEnum;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.ARAPSearchCondition;

/**
 * The form sits in the FrmCashManage module and needs the acc.ar.manage permission. Spring
 * prototype scope gives each lookup its own instance, so the request-bound state read through
 * getRequest() is not shared between instances. Of the IimportExcel hooks, only importExcel and
 * importExecute do any work here.
 */
@Webform(module = "FrmCashManage", name = "应收票据登记", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(name = "张伟", date = "2024-04-01")
public class FrmBillAR extends CustomForm implements IimportExcel {

    /**
     * Builds the bill list in four steps. It fills a search form whose values land in dataRow,
     * runs SvrArBill.search, adds toolbar links and totals from the result head, and then renders
     * either a phone card layout or a PC grid over the rows. The row checkboxes are named
     * checkBoxName and sit inside form3, which the 票据背书 link submits. The list buffer is handed to
     * the search form, and the pending message is read from it at the end.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmBillAR.class.getSimpleName())) {
            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            // 通用查询数据初始化
            DataRow dataRow = new DataRow();
            // Both ends of the receive-date range start as today. With nothing else supplied, the
            // search covers only bills received today; readAll further down may replace these
            // values with ones from the request.
            dataRow.setValue("date_from_", new FastDate());
            dataRow.setValue("date_to_", new FastDate());

            // 查询条件
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action(FrmBillAR.class.getSimpleName());
            form.buffer(buff);
            form.dataRow(dataRow);
            // Optional search fields use this display mode. On a phone they start hidden and use
            // the phone template id; on any other client they switch to 选择显示 and the _pc template.
            // The date range and process state always get display(0) instead.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString("票据编号", "tb_number_")).display(display);
            FormStringField billTypeMap = style.getString("票据类型", "bill_type_");
            for (BillTypeEnum billType : BillTypeEnum.values()) {
                // Options are keyed by the ordinal as a string and labelled with the enum name, so
                // the submitted bill_type_ is a number. The first BillTypeEnum constant is sent as
                // "0", the second as "1", and so on.
                billTypeMap.toMap(billType.ordinal() + "", billType.name());
            }
            form.addBlock(billTypeMap).display(display);
            form.addBlock(style.getCodeName("出票人", "drawer_",
                    new String[]{DialogConfig.showCusDialog(), "true"})).display(display);
            // The placeholder and pattern ask for yyyy-MM-dd input, and required(true) marks the
            // receive-date range as mandatory.
            form.addBlock(style.getDateRange("收到日期", "date_from_", "date_to_").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            FormStringField processModeMap = style.getString("处理状态", "process_mode_");
            // Process state uses the same ordinal-to-name mapping as bill type. Further down,
            // execute uses this ordinal as an index into ProcesaModeEnum.values() to decide
            // whether to offer endorsement.
            for (ProcesaModeEnum procesa : ProcesaModeEnum.values()) {
                processModeMap.toMap(procesa.ordinal() + "", procesa.name());
            }
            form.addBlock(processModeMap).display(0);


            form.loadConfig(this);
            form.strict(false);
            // loadConfig, strict(false) and readAll run only after every block has been added, so
            // every field exists when values are read from the request. From here on, dataRow
            // holds the search conditions passed to the service.
            form.readAll(this.getRequest(),"submit");
            // 取数
            ServiceSign svr = FinanceServices.SvrArBill.search.callLocal(this, dataRow);
            // If the search fails, the page is returned with only the service message: no grid,
            // toolbar totals or footer button are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // form3 wraps whichever list layout follows, so the row checkboxes are inside it when
            // the toolbar link submits it. Its declared action is endorse, while the 票据背书 link
            // names FrmBillAR.getEndorse in its submitForm call.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setAction("FrmBillAR.endorse");
            acform.setId("form3");
            DataSet dataOut = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 动态隐藏工具栏中的票据背书按钮
            if (ProcesaModeEnum.未处理 == ProcesaModeEnum.values()[dataRow.getInt("process_mode_")])
            {
                // This link is added only when the process-state filter equals 未处理. The filter
                // value is the ordinal chosen in the search form. If it is the ordinal of 未处理,
                // 票据背书 appears next to 票据导入; any other ordinal leaves only 票据导入.
                UISheetUrl section1 = new UISheetUrl(toolbar);
                UrlRecord url = section1.addUrl();
                url.setName("票据背书").setSite("javascript:submitForm('form3', '1', 'FrmBillAR.getEndorse')");
            }
            UISheetUrl section1 = new UISheetUrl(toolbar);
            UrlRecord url = section1.addUrl();
            url.setName("票据导入").setSite("FrmBillAR.importExcel");

            jspPage.addScriptCode(html -> html.println("setTotal('amount_')"));

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // These figures come from dataOut.head() rather than from summing rows here; the head
            // carries the values shown under 数据合计.
            new StrongItem(section2).setName("背书金额").setValue(dataOut.head().getDouble("endorser_amount_"));
            new StrongItem(section2).setName("金额").setValue(dataOut.head().getDouble("amount_"));
            StrongItem total = new StrongItem(section2);
            // 选中金额 starts at 0.0. Its id totalNum lets page script find this element.
            total.setName("选中金额").setValue(0.0);
            total.setId("totalNum");

            UIFooter footer = jspPage.getFooter();
            footer.addButton("新增票据", "FrmBillAR.modify");

            // Phone clients get a card per row built from VuiChunk blocks; every other client gets
            // a DataGrid. Both layouts put the row's tb_number_ in the checkBoxName checkbox, so
            // getEndorse receives bill numbers either way.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acform);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();
                {
                    // 第1行
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    // The checkbox value is a lambda over dataOut so that it is read from the row
                    // being rendered rather than fixed once.
                    block.slot0(style4.getCheckboxIt("checkBoxName", () -> dataOut.getString("tb_number_")));
                    block.slot1(
                            style4.getRowNumber("状态", "process_mode_").toList(ProcesaModeEnum.values()));
                }
                {
                    // 第2行
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    // Each bill number links to modify with tb_number_, which opens that bill
                    // there in edit or review mode.
                    block.slot0(style4.getString2("票据编号", "tb_number_").url(() -> {
                        UrlRecord url1 = new UrlRecord();
                        url1.setSite("FrmBillAR.modify");
                        url1.putParam("tb_number_", dataOut.getString("tb_number_"));
                        return url1.getUrl();
                    }));
                    block.slot1(style4.getNumber("票据类型", "bill_type_").toList(BillTypeEnum.values()));
                    block.slot2(style4.getString2("收到日期", "receive_date_"));
                }
                {
                    // 第3行
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(style4.getString2("出票日期", "begin_date_"));
                    block.slot1(style4.getString2("结算方式", "settle_"));
                    block.slot2(style4.getString2("背书人", "endorser_name_").url(() -> {
                        UrlRecord url1 = new UrlRecord();
                        url1.setSite("CusInfo");
                        // The endorser, drawer and endorsee links in the card all open CusInfo
                        // with the stored code. The text shown comes from the matching *_name_
                        // field of the search result.
                        url1.putParam("code", dataOut.getString("endorser_"));
                        return url1.getUrl();
                    }));
                }
                {
                    // 第4行
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(style5.getCustomString("背书金额", "endorser_amount_",
                            () -> dataOut.getDouble("endorser_amount_", -2) + ""));
                    block.slot1(style5.getCustomString("金额", "amount_",
                            () -> dataOut.getDouble("amount_", -2) + ""));
                    block.slot2(style5.getCustomString("汇率", "exchange_rate_",
                            () -> dataOut.getDouble("exchange_rate_", -2) + ""));
                }
                {
                    // 第5行
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(style4.getString2("出票人", "drawer_name_").url(() -> {
                        UrlRecord url1 = new UrlRecord();
                        url1.setSite("CusInfo");
                        url1.putParam("code", dataOut.getString("drawer_"));
                        return url1.getUrl();
                    }));
                    block.slot1(style4.getString2("承兑银行", "drawee_"));
                    block.slot2(style4.getString2("到期日期", "expire_date_"));
                }
                {
                    // 第6行
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(style4.getString2("处理日期", "process_date_"));
                    block.slot1(style4.getString2("被背书人", "endorsee_name_").url(() -> {
                        UrlRecord url1 = new UrlRecord();
                        url1.setSite("CusInfo");
                        url1.putParam("code", dataOut.getString("endorsee_"));
                        return url1.getUrl();
                    }));
                    block.slot2(style5.getCustomString("利息", "interest_",
                            () -> dataOut.getDouble("interest_", -2) + ""));
                }
                {
                    // 第7行
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(style5.getCustomString("费用", "cost_",
                            () -> dataOut.getDouble("cost_", -2) + ""));
                    block.slot1(style5.getCustomString("处理金额", "process_amount_",
                            () -> dataOut.getDouble("process_amount_", -2) + ""));
                    block.slot2(style4.getString2("凭证单号", "acc_no_").url(() -> {
                        UrlRecord url1 = new UrlRecord();
                        url1.setSite("TFrmAccBook.modify");
                        // The voucher link passes tbNo as acc_no_ followed by -1, the same form
                        // used in the grid and in the 查看会计凭证 link in modify. Only createAccBook
                        // builds tbNo from the AIt_ the service returns.
                        url1.putParam("tbNo", dataOut.getString("acc_no_") + "-" + "1");
                        url1.setTarget("TFrmAccBook");
                        return url1.getUrl();
                    }));
                }
                {
                    // 第8行
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(style4.getRowString2("备注", "remark_"));
                }
                {
                    // 第9行
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(style4.getRowString2("票据摘要", "subject_"));
                }
            } else {
                // The PC grid is built directly over dataOut inside form3, so its checkboxes post
                // together with the form.
                DataGrid grid = jspPage.createGrid(acform, dataOut);

                // 选择列
                AbstractField cheek = new StringField(grid, "选择", "checkbox", 4);
                cheek.setAlign("center");
                cheek.setShortName("");
                // The bill number is HTML-escaped before it goes into the value attribute.
                // getEndorse later joins the posted values with ';'.
                cheek.createText((ds, html) ->
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                                StringEscapeUtils.escapeHtml(ds.getString("tb_number_")))
                );

                new ItField(grid);
                RadioField col = new RadioField(grid, "状态", "process_mode_", 6);
                col.add(ProcesaModeEnum.values());
                StringField col1 = new StringField(grid, "票据编号", "tb_number_", 12);
                col1.createUrl((ds, url2) -> {
                    url2.setSite("FrmBillAR.modify");
                    url2.putParam("tb_number_", ds.getString("tb_number_"));
                });
                RadioField col2 = new RadioField(grid, "票据类型", "bill_type_", 8);
                col2.add(BillTypeEnum.values());
                new StringField(grid, "票据摘要", "subject_", 10);
                new DateField(grid, "收到日期", "receive_date_", 8);
                new DateField(grid, "出票日期", "begin_date_", 8);
                new StringField(grid, "结算方式", "settle_", 14);
                // 背书人 and 出票人 are CusField (customer) columns, while the 被背书人 column is a
                // SupField. This matches selectCP, which passes the endorsee as the supplier code
                // SupCode_.
                CusField col3 = new CusField(grid, "背书人", "endorser_",
                        "endorser_name_");
                col3.setWidth(14);
                new DoubleField(grid, "背书金额", "endorser_amount_", 6);
                new DoubleField(grid, "金额", "amount_", 4);
                new DoubleField(grid, "汇率", "exchange_rate_", 4);
                CusField col4 = new CusField(grid, "出票人", "drawer_", "drawer_name_");
                col4.setWidth(14);
                new StringField(grid, "承兑银行", "drawee_", 10);
                new DateField(grid, "到期日期", "expire_date_", 8);
                new StringField(grid, "备注", "remark_", 10);
                new DateField(grid, "处理日期", "process_date_", 8);
                SupField col5 = new SupField(grid, "被背书人", "endorsee_",
                        "endorsee_name_");
                col5.setWidth(14);
                new DoubleField(grid, "利息", "interest_", 4);
                new DoubleField(grid, "费用", "cost_", 4);
                new DoubleField(grid, "处理金额", "process_amount_", 6);
                StringField col10 = new StringField(grid, "凭证单号", "acc_no_", 10);
                col10.createUrl((ds, url1) -> {
                    url1.setSite("TFrmAccBook.modify");
                    url1.putParam("tbNo", ds.getString("acc_no_") + "-" + 1);
                    url1.setTarget("TFrmAccBook");
                });
            }
            // 自动刷新本页并提示错误
            String msg = jspPage.getValue(buff, "msg");
            // Shows and clears a message left in the list buffer by delete, by getEndorse when
            // nothing was ticked, or by selectCP when an endorsement started from the list fails.
            // Clearing it stops the message from showing again on the next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Serves both the entry form and its save. When an opera parameter is present, it posts the
     * fields to SvrArBill.modify (opera=modify) or SvrArBill.append (opera=true) and redirects
     * back here on success. Otherwise, or after a failed save, it fills the form from request
     * parameters and defaults. When tb_number_ names a stored bill, it then overwrites every field
     * from that bill. A processed bill also gets a read-only 处理结果 group, locked fields and toolbar
     * links that depend on its state.
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("票据录入");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmBillAR.class.getSimpleName() + ".modify")) {
            {
                // 应收票据登记信息
                UIFormVertical form1 = jspPage.createForm();
                form1.setId("form1");
                String submit = this.getRequest().getParameter("opera");
                String tbNumber = this.getRequest().getParameter("tb_number_");
                String billType1 = this.getRequest().getParameter("bill_type_");
                String receiveDate = this.getRequest().getParameter("receive_date_");
                String drawer = this.getRequest().getParameter("drawer_");
                String beginDate = this.getRequest().getParameter("begin_date_");
                String expireDate = this.getRequest().getParameter("expire_date_");
                String settle = this.getRequest().getParameter("settle_");
                String exchangeRate = this.getRequest().getParameter("exchange_rate_");
                String amount = this.getRequest().getParameter("amount_");
                String remark = this.getRequest().getParameter("remark_");
                String subject = this.getRequest().getParameter("subject_");
                String drawee = this.getRequest().getParameter("drawee_");
                String endorser = this.getRequest().getParameter("endorser_");
                String endorserAmount = this.getRequest().getParameter("endorser_amount_");

                // The codes go straight into the form row, so the code-name fields carry the code
                // while their visible text is set to the looked-up name further down.
                form1.current().setValue("drawer_", drawer);
                form1.current().setValue("endorser_", endorser);

                // submit表示提交本次页面
                if (submit != null) {
                    // The row sent to the service is built only from request parameters; nothing
                    // from the stored bill is merged in. A parameter missing from the post reaches
                    // the service as a null value.
                    DataRow dataRow = DataRow.of("tb_number_", tbNumber, "bill_type_",
                            billType1, "receive_date_", receiveDate, "drawer_", drawer, "begin_date_",
                            beginDate, "expire_date_", expireDate, "settle_", settle, "exchange_rate_",
                            exchangeRate, "amount_", amount, "remark_", remark, "subject_", subject,
                            "drawee_", drawee, "endorser_", endorser, "endorser_amount_",
                            endorserAmount);
                    ServiceSign svr = null;
                    if ("modify".equals(submit)) { // 若为修改,提交给SvrArBill.modify
                        svr = FinanceServices.SvrArBill.modify.callLocal(this, dataRow);
                    } else if ("true".equals(submit)) { // 若为新增,提交给SvrArBill.append
                        svr = FinanceServices.SvrArBill.append.callLocal(this, dataRow);
                    }
                    // When opera is neither modify nor true, svr stays null and this success
                    // branch runs. The redirect reloads this page with the same tb_number_, so the
                    // stored bill is shown.
                    if (svr == null || !svr.isFail()) {
                        jspPage.setMessage("保存成功！");
                        return new RedirectPage(this, "FrmBillAR.modify?tb_number_=" + tbNumber);
                    } else {
                        // After a failure the method continues below, redisplaying the submitted
                        // values along with the reason.
                        jspPage.setMessage("保存信息失败，原因为：" + svr.message());
                    }
                }

                // 若不据提,则以查询或默认方式显示
                form1.addGroup("应收票据登记");
                StringField ui1 = new StringField(form1, "票据编号", "tb_number_");
                OptionField ui2 = new OptionField(form1, "票据类型", "bill_type_");
                ui2.copyValues(BillTypeEnum.values());
                DateField ui3 = new DateField(form1, "收到日期", "receive_date_");
                CodeNameField ui4 = new CodeNameField(form1, "出票人", "drawer_")
                        .setNameField("drawer_name_");
                ui4.setDialog(DialogConfig.showCusDialog());

                DateField ui5 = new DateField(form1, "出票日期", "begin_date_");
                DateField ui6 = new DateField(form1, "到期日期", "expire_date_");
                StringField ui7 = new StringField(form1, "结算方式", "settle_");

                ui7.setDialog(DialogConfig.showSettleDialog());

                StringField ui12 = new StringField(form1, "付款人银行", "drawee_");
                StringField ui8 = new StringField(form1, "汇率", "exchange_rate_");
                StringField ui9 = new StringField(form1, "金额", "amount_");
                CodeNameField ui13 = new CodeNameField(form1, "背书人", "endorser_")
                        .setNameField("endorser_name_");
                ui13.setDialog(DialogConfig.showCusDialog());
                StringField ui14 = new StringField(form1, "背书金额", "endorser_amount_");
                TextAreaField ui10 = new TextAreaField(form1, "备注", "remark_");
                TextAreaField ui11 = new TextAreaField(form1, "票据摘要", "subject_");
                // One customer BatchCache serves every name lookup on this page, both for drawer
                // and endorser codes taken from the request and for those taken from the stored
                // bill.
                BatchCache<CusInfoEntity> phrBatch2 = EntityQuery.findBatch(this, CusInfoEntity.class);
                // 设置默认值
                ui1.setValue(tbNumber);
                // Request values are applied first. For a new bill or after a failed save, they
                // are what the user sees.
                form1.current().setValue("bill_type_", billType1);
                ui3.setValue(receiveDate);
                // An empty receive date defaults to today and an empty exchange rate to 1.0000, so
                // a blank new form already has both.
                if (Utils.isEmpty(receiveDate)) {
                    ui3.setValue(new FastDate().toString());
                }
                ui4.setValue(phrBatch2.getOrDefault(CusInfoEntity::getName_, drawer));
                form1.current().setValue("drawer_name_", phrBatch2.getOrDefault(CusInfoEntity::getName_, drawer));
                ui5.setValue(beginDate);
                ui6.setValue(expireDate);
                ui7.setValue(settle);
                ui8.setValue(exchangeRate);
                if (Utils.isEmpty(exchangeRate)) {
                    ui8.setValue("1.0000");
                }
                ui9.setValue(amount);
                ui10.setValue(remark);
                ui11.setValue(subject);
                ui12.setValue(drawee);
                ui13.setValue(phrBatch2.getOrDefault(CusInfoEntity::getName_, endorser));
                form1.current().setValue("endorser_name_", phrBatch2.getOrDefault(CusInfoEntity::getName_, endorser));
                ui14.setValue(endorserAmount);

                UIFooter footer = jspPage.getFooter();
                String accCode = "";
                // 存在票据编号时，说明为修改模式
                String tbNumberParam = this.getRequest().getParameter("tb_number_");
                // tb_number_ is the same request parameter as tbNumber. Whether it is empty
                // decides between edit mode and the 增加 button.
                if (!Utils.isEmpty(tbNumberParam)) {
                    EntityOne<ArBillEntity> arBillOne = EntityOne
                            .open(this, ArBillEntity.class, tbNumberParam);
                    // For a stored bill whose mode is anything other than 未处理, a read-only 处理结果
                    // group shows how and when the bill was handled. The endorsee name comes from
                    // the supplier cache, not the customer one.
                    if (!arBillOne.isEmpty() && arBillOne.get().getProcess_mode_() != ProcesaModeEnum.未处理) {
                        BatchCache<SupInfoEntity> phrBatch = EntityQuery.findBatch(this, SupInfoEntity.class);
                        ArBillEntity arBill = arBillOne.get();
                        form1.addGroup("处理结果");
                        new StringField(form1, "处理方式", "process_mode_").setValue(arBill.getProcess_mode_().name())
                                .setReadonly(true);
                        new StringField(form1, "处理日期", "process_date").setValue(arBill.getProcess_date_().toString())
                                .setReadonly(true);
                        new StringField(form1, "被背书人", "endorsee_name_")
                                .setValue(phrBatch.getOrDefault(SupInfoEntity::getName_, arBill.getEndorsee_()))
                                .setReadonly(true);
                        new StringField(form1, "利息", "interest_").setValue(String.valueOf(arBill.getInterest_()))
                                .setReadonly(true);
                        new StringField(form1, "费用", "cost_").setValue(String.valueOf(arBill.getCost_()))
                                .setReadonly(true);
                        new StringField(form1, "处理金额", "process_amount_")
                                .setValue(String.valueOf(arBill.getProcess_amount_())).setReadonly(true);
                        new StringField(form1, "经手人", "brokerage_").setValue(String.valueOf(arBill.getBrokerage_()))
                                .setReadonly(true);
                    }
                    // Stored values overwrite the request values set above. After a redirect from
                    // a save, the page therefore shows what the service stored.
                    if (!arBillOne.isEmpty()) {
                        ArBillEntity item = arBillOne.get();
                        ui1.setValue(item.getTb_number_());
                        // 禁止修改票据单号
                        ui1.setReadonly(true);
                        form1.current().setValue("bill_type_", item.getBill_type_().ordinal());
                        // Each date is cut to its first ten characters, the yyyy-MM-dd part of the
                        // date-time text.
                        ui3.setValue(item.getReceive_date_().toString().substring(0, 10));
                        form1.current().setValue("drawer_", item.getDrawer_());
                        ui4.setValue(phrBatch2.getOrDefault(CusInfoEntity::getName_, item.getDrawer_()));
                        form1.current().setValue("drawer_name_", phrBatch2.getOrDefault(CusInfoEntity::getName_, item.getDrawer_()));
                        ui5.setValue(item.getBegin_date_().toString().substring(0, 10));
                        ui6.setValue(item.getExpire_date_().toString().substring(0, 10));
                        ui7.setValue(item.getSettle_());
                        ui8.setValue("" + item.getExchange_rate_());
                        ui9.setValue("" + item.getAmount_());
                        ui10.setValue(item.getRemark_());
                        ui11.setValue(item.getSubject_());
                        ui12.setValue(item.getDrawee_());
                        form1.current().setValue("endorser_", item.getEndorser_());
                        ui13.setValue(phrBatch2.getOrDefault(CusInfoEntity::getName_, item.getEndorser_()));
                        form1.current().setValue("endorser_name_", phrBatch2.getOrDefault(CusInfoEntity::getName_, item.getEndorser_()));
                        ui14.setValue("" + item.getEndorser_amount_());

                        // Save and delete buttons appear only while the bill has no mode or is
                        // 未处理. Once the bill is processed, accCode takes acc_no_ so the toolbar
                        // can link to its voucher instead.
                        if (item.getProcess_mode_() == null || item.getProcess_mode_() == ProcesaModeEnum.未处理) {
                            footer.addButton("保存", "javascript:submitForm('form1','modify')");
                            // Delete passes the tbNumber request value, which here names the
                            // stored bill just loaded.
                            footer.addButton("删除", "FrmBillAR.delete?tb_number_=" + tbNumber);
                        } else {
                            accCode = item.getAcc_no_();
                        }

                        // 动态处理工具栏菜单
                        UIToolbar toolbar = jspPage.getToolBar(this);
                        UISheetUrl section1 = new UISheetUrl(toolbar);
                        // 动态显示可用的处理
                        UIUrl url;
                        // An unprocessed bill gets links to settle it, to endorse this one bill
                        // and to start a new bill, with blank-named entries between them. The
                        // endorse link carries tb_number_ but no execute. As a result, endorse
                        // shows a back link to this page, and a failed save in selectCP returns to
                        // endorse rather than to the list.
                        if (item.getProcess_mode_() == ProcesaModeEnum.未处理) {
                            url = new UIUrl();
                            url.setSite("FrmBillAR.settleAccounts");
                            url.putParam("tb_number_", tbNumber);
                            UrlRecord url1 = section1.addUrl();
                            url1.setName("票据结算").setSite(url.getHref());
                            // 票据背书菜单
                            UIUrl url2 = new UIUrl();
                            url2.setSite("FrmBillAR.endorse");
                            url2.putParam("tb_number_", tbNumber);
                            url1 = section1.addUrl();
                            url1.setName("");
                            url1 = section1.addUrl();
                            url1.setName("票据背书").setSite(url2.getHref());
                            url1 = section1.addUrl();
                            url1.setName("");
                            // 新增票据菜单
                            url = new UIUrl();
                            url.setSite("FrmBillAR.modify");
                            UrlRecord url3 = section1.addUrl();
                            url3.setName("新增票据").setSite(url.getHref());
                        } else {
                            // For a processed bill with no voucher yet, a settled bill links to
                            // createAccBook and an endorsed bill links to the AP source records
                            // for ap_no_. Once a voucher exists, the link opens it. A null mode
                            // also lands here; with no voucher and neither 结算 nor 背书, it gets no
                            // link.
                            url = new UIUrl();
                            if (Utils.isEmpty(accCode)) {
                                if (item.getProcess_mode_() == ProcesaModeEnum.结算) {
                                    String site = "FrmBillAR.createAccBook";
                                    url.setSite(site);
                                    url.putParam("tb_number_", tbNumber);
                                    url.setTarget("FrmBillAR");
                                    UrlRecord url1 = section1.addUrl();
                                    url1.setName("生成会计凭证").setSite(url.getHref()).setTarget(site);
                                } else if (item.getProcess_mode_() == ProcesaModeEnum.背书) {
                                    // The process date is passed as both the start and the end of
                                    // the source-record date range.
                                    FastDate tbDate = item.getProcess_date_().toFastDate();
                                    UrlRecord url2 = FinanceTools.FrmSourceRecordsUrl(TBType.AP.name(),
                                            item.getAp_no_(), tbDate, tbDate);
                                    section1.addUrl(url2);
                                }
                            } else {
                                url.setSite("TFrmAccBook.modify");
                                url.putParam("tbNo", accCode + "-" + 1);
                                UrlRecord url1 = section1.addUrl();
                                url1.setName("查看会计凭证").setSite(url.getHref()).setTarget("TFrmAccBook.modify");
                            }
                        }

                        // 已处理，不允许再修改任何内容
                        if (item.getProcess_mode_() != ProcesaModeEnum.未处理) {
                            // The lock applies to every mode other than 未处理, null included, and
                            // sets all fourteen entry fields read-only.
                            ui1.setReadonly(true);
                            ui2.setReadonly(true);
                            ui3.setReadonly(true);
                            ui4.setReadonly(true);
                            ui5.setReadonly(true);
                            ui6.setReadonly(true);
                            ui7.setReadonly(true);
                            ui8.setReadonly(true);
                            ui9.setReadonly(true);
                            ui10.setReadonly(true);
                            ui11.setReadonly(true);
                            ui12.setReadonly(true);
                            ui13.setReadonly(true);
                            ui14.setReadonly(true);
                        }
                    } else {
                        // 票据不存在时按新增处理
                        footer.addButton("增加", "javascript:submitForm('form1','true')");
                    }
                } else {
                    // With no tb_number_ in the request, the page is a blank new-bill form.
                    footer.addButton("增加", "javascript:submitForm('form1','true')");
                }
                // 自动刷新本页并提示错误
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 删除票据
    public IPage delete() {
        // Deletes the bill named by tb_number_. On failure, the service message goes to the modify
        // buffer and the user returns to that bill. On success, 删除成功！ goes to the list buffer and
        // the user returns to the list, so each message lands where the redirect goes.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmBillAR.class.getSimpleName())) {
            String tbNumber = this.getRequest().getParameter("tb_number_");
            // 调用服务SvrArBill.delete删除指定票据编号的记录，并以 RedirectPage 返回票据录入界面
            ServiceSign svr2 = FinanceServices.SvrArBill.delete.callLocal(this,
                    DataRow.of("tb_number_", tbNumber));
            if (svr2.isFail()) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        this.getUserCode(), FrmBillAR.class.getSimpleName() + ".modify")) {
                    buff1.setValue("msg", svr2.message());
                }
                return new RedirectPage(this, "FrmBillAR.modify?tb_number_=" + tbNumber);
            }
            buff.setValue("msg", "删除成功！");
            return new RedirectPage(this, "FrmBillAR");
        }
    }

    // 结算
    public IPage settleAccounts() throws DataValidateException, DataQueryException {
        // Shows a settlement form prefilled from the stored bill. When opera is posted, it sends
        // the entered date, amounts, currency, rate and account codes to SvrArBill.settleAccounts.
        // Without opera, it only displays the form. A failed settlement stays on this page with
        // the reason; success redirects to modify with 结算成功！ in the modify buffer.
        UICustomPage jspPage = new UICustomPage(this);
        // 设置标题及返回连接
        UIHeader header = jspPage.getHeader();
        String tbNumber = this.getRequest().getParameter("tb_number_");
        header.addLeftMenu("FrmBillAR.modify?tb_number_=" + tbNumber, "票据录入");
        header.setPageTitle("结算");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(
                "即票据兑现，从承诺单位或承兑银行处收取相应款项。带息。在进行结算单据时所发生的相关费用，可以直接在结算界面输入，票据结算后不能进行其他处理");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmBillAR.class.getSimpleName() + ".settleAccounts");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                     this.getUserCode(), FrmBillAR.class.getSimpleName() + ".modify")) {
            // 填写结算相关信息
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmBillAR.settleAccounts?tb_number_=" + tbNumber);
            search.setId("form1");

            // A missing bill sends the user to a blank modify page with 票据还未添加！ waiting in the
            // modify buffer.
            EntityOne<ArBillEntity> arBillOne = EntityOne
                    .open(this, ArBillEntity.class, new String[]{tbNumber});
            if (arBillOne.isEmpty()) {
                buff1.setValue("msg", "票据还未添加！");
                return new RedirectPage(this, "FrmBillAR.modify");
            }
            // The stored row is copied into a separate DataRow so the *_name_ display values can
            // be added to it without writing into the entity's data set.
            DataRow current = new DataRow();
            current.copyValues(arBillOne.dataSet().current());
            // Each account code that has a value gets its name through FinanceTools.GetAccName for
            // the matching code-name field. A code without a value gets no name.
            if (current.hasValue("settle_code_")) {
                current.setValue("settle_name_", FinanceTools.GetAccName(this, current.getString("settle_code_")));
            }
            if (current.hasValue("interest_code_")) {
                current.setValue("interest_name_", FinanceTools.GetAccName(this, current.getString("interest_code_")));
            }
            if (current.hasValue("cost_code_")) {
                current.setValue("cost_name_", FinanceTools.GetAccName(this, current.getString("cost_code_")));
            }
            // 若是查找,显示相关信息
            // 查询/默认条件
            search.setRecord(current);

            // The record is set before these fields are added, and readAll runs only after the
            // last of them exists.
            StringField tbFiled = new StringField(search, "票据编号", "tb_number_");
            tbFiled.setHidden(true);

            DateField fdDateFrom = new DateField(search, "结算日期", "receive_date_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            new DoubleField(search, "结算金额", "amount_");
            new DoubleField(search, "利息", "interest_");
            new DoubleField(search, "费用", "cost_");
            // Rate and currency are shown read-only, yet at submit time the code still reads both
            // from the request and forwards them to the service.
            DoubleField rateField = new DoubleField(search, "汇率", "exchange_rate_");
            StringField currencyField = new StringField(search, "币别", "currency_");
            rateField.setReadonly(true);
            currencyField.setReadonly(true);
            new CodeNameField(search, "结算科目", "settle_code_").setNameField("settle_name_").setDialog("showAccountEditDialog");
            new CodeNameField(search, "利息科目", "interest_code_").setNameField("interest_name_").setDialog("showAccountEditDialog");
            new CodeNameField(search, "费用科目", "cost_code_").setNameField("cost_name_").setDialog("showAccountEditDialog");
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            ArBillEntity item = arBillOne.get();
            // The 结算 button is offered only while the bill has no mode or is 未处理. Its submitForm
            // call passes 'settle', and any non-null opera triggers the settlement below.
            if (item.getProcess_mode_() == null || item.getProcess_mode_() == ProcesaModeEnum.未处理) {
                footer.addButton("结算", "javascript:submitForm('form1','settle')");
            }

            // Without opera the method returns the display page; the service is called only on a
            // post.
            String submit = this.getRequest().getParameter("opera");
            if (submit == null) {
                return jspPage;
            }

            String receiveDate = this.getRequest().getParameter("receive_date_");
            String amount = this.getRequest().getParameter("amount_");
            String interest = this.getRequest().getParameter("interest_");
            String cost = this.getRequest().getParameter("cost_");
            String exchangeRate = this.getRequest().getParameter("exchange_rate_");
            String currency = this.getRequest().getParameter("currency_");
            String settleCode = this.getRequest().getParameter("settle_code_");
            String interestCode = this.getRequest().getParameter("interest_code_");
            String costCode = this.getRequest().getParameter("cost_code_");

            DataRow dataRow = DataRow.of("tb_number_", tbNumber, "receive_date_",
                    receiveDate, "amount_", amount, "interest_", interest, "cost_", cost, "currency_", currency,
                    "settle_code_", settleCode, "interest_code_", interestCode, "cost_code_", costCode,
                    "exchange_rate_", exchangeRate);

            ServiceSign svr = FinanceServices.SvrArBill.settleAccounts.callLocal(this, dataRow);

            // svr is checked for null before isFail. A failed settlement keeps the user on this
            // form with the reason shown.
            if (svr != null && svr.isFail()) {
                jspPage.setMessage("结算失败，原因为：" + svr.message());
                return jspPage;
            }
            buff1.setValue("msg", "结算成功！");
            return new RedirectPage(this, "FrmBillAR.modify?tb_number_=" + tbNumber);
        }
    }


    // 生成会计凭证
    public IPage createAccBook() throws WorkingException {
        // Asks SvrArBill.createAccBook to build a voucher for the bill. On failure, the user goes
        // back to modify with the service message. On success, the redirect goes to
        // TFrmAccBook.modify with tbNo formed as TBNo_-AIt_ from the result head; for example,
        // TBNo_ "V1" and AIt_ "2" give tbNo V1-2.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmBillAR.class.getSimpleName() + ".modify")) {
            String tbNumber = this.getRequest().getParameter("tb_number_");
            ServiceSign svr = FinanceServices.SvrArBill.createAccBook.callLocal(this,
                    DataRow.of("tb_number_", tbNumber));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmBillAR.modify?tb_number_=" + tbNumber);
            }
            DataRow head = svr.dataOut().head();
            // 生成成功，跳转到凭证单
            UIUrl url = new UIUrl();
            url.setSite("TFrmAccBook.modify");
            url.putParam("tbNo", head.getString("TBNo_") + "-" + head.getString("AIt_"));
            return new RedirectPage(this, url.getHref());
        }
    }

    // 记录勾选的票据并转到背书页面
    public IPage getEndorse() {
        // Takes the checkBoxName values posted from form3 on the list. With none ticked,
        // getParameterValues returns null and the list buffer gets a prompt.
        String[] check = this.getRequest().getParameterValues("checkBoxName");
        UIUrl url = new UIUrl();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmBillAR.class.getSimpleName());
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                     this.getUserCode(), FrmBillAR.class.getSimpleName() + ".endorse")) {
            // 未选择任何选取项回应提醒
            if (check == null) {
                buff.setValue("msg", "请勾选需要背书的票据！");
                return new RedirectPage(this, "FrmBillAR");
            } else {
                // The ticked numbers are joined with ';' into the endorse buffer; for example, A1
                // and B2 are stored as "A1;B2". endorse splits this string again.
                buff1.setValue("tb_number_", StringUtils.join(check, ";"));
                url.setSite("FrmBillAR.endorse");
                // execute=FrmBillAR marks the endorsement as started from the list. endorse then
                // shows no back link to modify, and a failed save in selectCP returns to the list.
                url.putParam("execute", "FrmBillAR");
            }
            return new RedirectPage(this, url.getHref());
        }
    }

    // 票据背书
    public IPage endorse() {
        // Shows the endorsement form for one bill or several. It resolves the bill numbers, loads
        // those bills and totals their endorsement value. It then posts the date, endorsee and
        // subject, together with hidden execute and tb_number_, to selectCP. Nothing is saved
        // here.
        UICustomPage jspPage = new UICustomPage(this);
        // 设置标题及返回连接
        UIHeader header = jspPage.getHeader();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                FrmBillAR.class.getSimpleName() + ".endorse")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                    this.getUserCode(), FrmBillAR.class.getSimpleName() + ".modify")) {

                String buffTbNumber = this.getRequest().getParameter("tb_number_");
                // The list stored by getEndorse is used only when the link carries no tb_number_,
                // so a single bill requested from its modify page is not replaced.
                if (Utils.isEmpty(buffTbNumber) && !Utils.isEmpty(buff.getString("tb_number_"))) {
                    buffTbNumber = buff.getString("tb_number_");
                }
                // 票据编号
                final String tbNumber = buffTbNumber;

                String execute = this.getRequest().getParameter("execute");
                if (Utils.isEmpty(execute)) {
                    header.addLeftMenu("FrmBillAR.modify?tb_number_=" + tbNumber, "票据录入");
                }
                header.setPageTitle("背书");

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(
                        "将收到的票据冲抵应付款或其他款项。转预付账款：供应商无应付账款或背书金额大于应付账款。冲应付账款：供应商有应付账款背书方式为“其他”时：对应科目应选择非应收系统受控科目");

                UIFormVertical form = jspPage.createForm();
                form.setAction("FrmBillAR.selectCP");
                form.setId("form1");

                // The bill numbers are split on ';' into an IN list. When there are none, the
                // query instead compares tb_number_ with an empty string.
                EntityMany<ArBillEntity> arBillOne = EntityMany.open(this, ArBillEntity.class, where -> {
                    if (!Utils.isEmpty(tbNumber)) {
                        where.in("tb_number_", Arrays.asList(tbNumber.split(";")));
                    } else {
                        where.eq("tb_number_", "");
                    }
                });
                // When none of the numbers is found, the user lands on a blank modify page with
                // 票据还未添加！.
                if (arBillOne.isEmpty()) {
                    buff1.setValue("msg", "票据还未添加！");
                    return new RedirectPage(this, "FrmBillAR.modify");
                }
                DataSet dataSet = arBillOne.dataSet();
                // Sums each bill's endorser_amount_, falling back to its face amount_ when that is
                // zero. For example, a bill of 1000 with no endorsement amount and a bill of 500
                // with 300 give 1000 + 300 = 1300.
                double amount = 0.0;
                while (dataSet.fetch()) {
                    if (dataSet.getDouble("endorser_amount_") == 0) {
                        amount = amount + dataSet.getDouble("amount_");
                    } else {
                        amount = amount + dataSet.getDouble("endorser_amount_");
                    }
                }

                {
                    // 填写背书相关信息
                    StringField executeFiled = new StringField(form, "", "execute");
                    executeFiled.setHidden(true);
                    form.current().setValue("execute", execute);
                    StringField tbFiled = new StringField(form, "票据编号", "tb_number_");
                    tbFiled.setHidden(true);
                    form.current().setValue("tb_number_", tbNumber);
                    DateField fdDateFrom = new DateField(form, "背书日期", "endorser_date_");
                    fdDateFrom.setPlaceholder("yyyy-MM-dd");
                    fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                    fdDateFrom.setRequired(true);
                    form.current().setValue("endorser_date_", new FastDate());
                    // The total is read-only and reaches selectCP as endorser_amount_, where it is
                    // compared with the sum of the ticked payables.
                    new DoubleField(form, "背书金额", "endorser_amount_").setReadonly(true);
                    form.current().setValue("endorser_amount_", amount);
                    CodeNameField fdCode = new CodeNameField(form, "被背书人", "endorsee_");
                    fdCode.setNameField("endorsee_name_").setDialog(DialogConfig.showSupDialog());
                    fdCode.setShowStar(true);
                    // The endorsee is a supplier. The field is required and read-only, which
                    // leaves the supplier dialog to set it.
                    fdCode.setRequired(true).setReadonly(true);
                    new StringField(form, "摘要", "subject_");
                    form.readAll();
                }

                UIFooter footer = jspPage.getFooter();
                // The button passes 'settle', and selectCP saves only when opera is endorse. This
                // submission therefore only opens the payable-selection page with these values.
                footer.addButton("背书", "javascript:submitForm('form1','settle')");

                // 自动刷新本页并提示错误
                String msg = jspPage.getValue(buff, "msg");
                // Shows and clears failures that selectCP leaves in the endorse buffer.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 选择冲抵应付账款,页面为选择冲抵账款
    public IPage selectCP() {
        // The second step of endorsement. It checks the endorsee, lists the chosen bills, and
        // lists the endorsee's payables from TAppTranAP.selectCP for offsetting. The values from
        // endorse ride in hidden fields of both the search form and form2, so every post back here
        // keeps them. When opera is endorse, the ticked payables and those values go to
        // SvrArBill.createAP, and the result decides where the user is redirected.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TWebStandardCost.css");
        // 设置标题及返回连接
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmBillAR.endorse?tb_number_="
                + this.getRequest().getParameter("tb_number_"), "背书");
        header.setPageTitle("冲销应付账款");

        jspPage.addScriptFile("js/FrmPaidAP.js");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("选择应付对账明细");
        section.addLine("查询条件中可以按收款户名、备注查询");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("智能选择", "javascript: showSummary()");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), FrmBillAR.class.getSimpleName() + ".endorse");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                     this.getUserCode(), FrmBillAR.class.getSimpleName() + ".modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                     this.getUserCode(), FrmBillAR.class.getSimpleName())) {
            // 外部参数
            String tbNumber = this.getRequest().getParameter("tb_number_");
            String endorsee = this.getRequest().getParameter("endorsee_");
            String endorserDate = this.getRequest().getParameter("endorser_date_");
            String endorserAmount = this.getRequest().getParameter("endorser_amount_");
            String execute = this.getRequest().getParameter("execute");
            String subject = this.getRequest().getParameter("subject_");

            // A missing endorsee sends the user back to endorse with a message, carrying the bill
            // numbers in the URL.
            if (Utils.isEmpty(endorsee)) {
                buff.setValue("msg", "被背书人不允许为空！");
                return new RedirectPage(this, "FrmBillAR.endorse?tb_number_=" + tbNumber);
            }

            EntityMany<ArBillEntity> arBillOne = EntityMany.open(this, ArBillEntity.class, where -> {
                if (!Utils.isEmpty(tbNumber)) {
                    where.in("tb_number_", Arrays.asList(tbNumber.split(";")));
                } else {
                    where.eq("tb_number_", "");
                }
            });

            if (arBillOne.isEmpty()) {
                buff.setValue("msg", "票据单号不存在！");
                return new RedirectPage(this, "FrmBillAR.endorse?tb_number_=" + tbNumber);
            }
            DataSet data = arBillOne.dataSet();
            // The loaded data set is made writable so each row can carry display names, the chosen
            // endorsee and date, and the bill type name in place of its ordinal.
            data.setReadonly(false);
            BatchCache<CusInfoEntity> phrBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
            while (data.fetch()) {
                data.setValue("drawer_name_", phrBatch.getOrDefault(CusInfoEntity::getName_, data.getString("drawer_")));
                data.setValue("endorser_name_", phrBatch.getOrDefault(CusInfoEntity::getName_, data.getString("endorser_")));
                data.setValue("endorsee_", endorsee);
                // bill_type_ arrives as an ordinal and is replaced by the enum name; ordinal 0,
                // for example, becomes the name of the first BillTypeEnum constant.
                data.setValue("bill_type_", BillTypeEnum.values()[data.getInt("bill_type_")].name());
                data.setValue("endorser_date_", endorserDate);
            }
            /**
             * search为UIFormhorizontal类型,可通过current()设置默认值,可通过字段
             * 设置查找的相关条件
             */
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            // The search form uses the endorse buffer. Its hidden fields hold the endorsement
            // values, and its current row is later copied into the createAP head.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmBillAR.selectCP");
            DataRow current = search.current();

            current.setValue("endorsee_", endorsee);
            current.setValue("endorser_date_", endorserDate);
            current.setValue("tb_number_", tbNumber);
            current.setValue("endorser_amount_", endorserAmount);
            current.setValue("subject_", subject);
            current.setValue("execute", execute);

            new StringField(search, "被背书人", "endorsee_").setHidden(true);
            new StringField(search, "背书日期", "endorser_date_").setHidden(true);
            new StringField(search, "票据编号", "tb_number_").setHidden(true);
            new StringField(search, "背书金额", "endorser_amount_").setHidden(true);
            new StringField(search, "摘要", "subject_").setHidden(true);
            new StringField(search, "", "execute").setHidden(true);

            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            box.setCssClass("boml1List");
            DataGrid grid2 = jspPage.createGrid(box, data);
            // The bill grid shows up to 1000 rows per page; the payables grid below shows 500.
            grid2.getPages().setPageSize(1000);


            new StringField(grid2, "票据类型", "bill_type_", 8);
            new StringField(grid2, "票据编号", "tb_number_", 8);
            new StringField(grid2, "收到日期", "receive_date_", 8);
            new StringField(grid2, "出票人", "drawer_name_", 8);
            new StringField(grid2, "背书人", "endorser_name_", 8);
            new StringField(grid2, "出票日期", "begin_date_", 8);
            new StringField(grid2, "到期日期", "expire_date_", 8);
            new DoubleField(grid2, "背书金额", "endorser_amount_", 8);
            new DoubleField(grid2, "票面金额", "amount_", 8);
            new DoubleField(grid2, "利息", "interest_", 8);
            new DoubleField(grid2, "费用", "cost_", 8);

            // Payables are fetched for the endorsee as SupCode_, as of the endorsement date. A
            // failure shows the service message on this page.
            ServiceSign svr = FinanceServices.TAppTranAP.selectCP.callLocal(this,
                    DataRow.of("SupCode_", endorsee, "endorser_date_", endorserDate));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Only rows with Check_ set count toward the starting 总金额; for example, two
            // preselected rows of 200 and 300 give 500.
            double checkAmout = dataOut.records().stream().filter(row -> row.getBoolean("Check_")).mapToDouble(row -> row.getDouble("Amount_")).sum();

            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("FrmBillAR.selectCP");
            form.setId("form2");
            // 隐藏域保存from1的字段信息
            form.addHidden("tb_number_", tbNumber);
            form.addHidden("endorsee_", endorsee);
            form.addHidden("endorser_date_", endorserDate);
            form.addHidden("endorser_amount_", endorserAmount);
            form.addHidden("subject_", subject);
            form.addHidden("execute", execute);

            DataGrid grid = jspPage.createGrid(form, dataOut);
            grid.getPages().setPageSize(500);
            ItField it = new ItField(grid);
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            // Each payable checkbox packs TBNo_, It_ and Amount_ into its value, HTML-escaped and
            // separated by backticks, and rows with Check_ start ticked. The submit branch splits
            // this value on the backtick.
            select.createText((ds, html) -> {
                html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ",
                        new Object[]{StringEscapeUtils.escapeHtml(ds.getString("TBNo_")),
                                StringEscapeUtils.escapeHtml(ds.getString("It_")),
                                StringEscapeUtils.escapeHtml(ds.getString("Amount_"))});
                boolean checked = ds.getBoolean("Check_");
                if (checked) {
                    html.print("checked=checked");
                }
                html.print("/>");
            });
            TBLinkField col1 = new TBLinkField(grid, "应付单号", "TBNo_", "It_");
            col1.setShortName("");
            DateField col2 = new DateField(grid, "预估付款日", "DueDate_");

            StringField col5 = new StringField(grid, "摘要", "Subject_", 10);
            TBLinkField col3 = new TBLinkField(grid, "冲账单号", "SrcNo_");
            DoubleField col4 = new DoubleField(grid, "冲账金额", "Amount_");
            col4.createText(
                    (ds, html) -> html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##",
                            ds.getDouble("Amount_"))));
            StringField col6 = new StringField(grid, "收款户名", "BankAccount_", 4);

            // The 管理编号 column is added only when an ARAPSearchCondition bean is registered and the
            // lookup returns it.
            if (Application.containsBean(ARAPSearchCondition.class)) {
                ARAPSearchCondition condition = Application.getBean(ARAPSearchCondition.class);
                if (condition != null) {
                    new StringField(grid, "管理编号", "ManageNo_", 4);
                }
            }
            StringField col7 = new StringField(grid, "备注", "Remark_", 8);
            // On phones the grid is arranged into five lines per record; other clients keep the
            // default column layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col2, col6).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5);
                grid.addLine().addItem(col7);
            }

            footer.addButton("背书保存", "javascript:submitForm('form2','endorse')");

            // Only opera=endorse saves anything; other posts, such as the one from endorse, only
            // redisplay this page.
            String submit = this.getRequest().getParameter("opera");
            // 构造单头信息并提交给服务SvrArBill.createAP
            if (submit != null && "endorse".equals(submit)) {
                String[] items = this.getRequest().getParameterValues("checkBoxName");
                DataSet dataSet = new DataSet();
                // payAmount starts from the posted payAmount parameter, or from 0 when the
                // strToDoubleDef call cannot read a number from it.
                double payAmount = Utils.strToDoubleDef(this.getRequest().getParameter("payAmount"), 0);
                if (items != null && items.length > 0) {
                    double total = 0;
                    for (String item : items) {
                        dataSet.append();
                        // Each ticked value supplies TBNo_ and It_ as one detail row, and its
                        // third part is added to total.
                        dataSet.setValue("TBNo_", item.split("`")[0]);
                        dataSet.setValue("It_", item.split("`")[1]);
                        total += Utils.strToDoubleDef(item.split("`")[2], 0);
                    }
                    // The rounded total replaces payAmount only when it exceeds the endorsement
                    // amount. For example, with 1300 to endorse and payables of 800 and 700
                    // ticked, the total is 1500, so payAmount becomes 1500 and the head is marked
                    // for splitting. Otherwise payAmount keeps the posted value.
                    if (Utils.roundTo(total, (-2)) > Utils.strToDoubleDef(endorserAmount, 0)) {
                        // 选中金额合计较大时，以选中金额为付款金额
                        payAmount = total;
                    }
                }
                // ChangeAmount and PayAmount_ are only set when at least one payable row was
                // ticked and the pay amount exceeds the endorsement amount; with nothing ticked the
                // head carries only the search values.
                if (!dataSet.eof() && payAmount > Utils.strToDoubleDef(endorserAmount, 0)) {
                    dataSet.head().setValue("ChangeAmount", true); // 设置成拆分的状态
                    dataSet.head().setValue("PayAmount_", payAmount); // 拆分后的付款金额
                }
                DataRow current1 = search.current();
                // The hidden values from the search form go into the head beside the split flags,
                // giving createAP the endorsee, date, bill numbers, endorsement amount, subject
                // and execute.
                dataSet.head().copyValues(current1);
                ServiceSign svr2 = FinanceServices.SvrArBill.createAP.callLocal(this, dataSet);
                if (svr2 != null && svr2.isFail()) {
                    // An empty execute means a single-bill flow started from modify, so the
                    // failure goes back to endorse with the message in the endorse buffer. An
                    // execute set from the list sends the failure to the list buffer instead.
                    if (Utils.isEmpty(execute)) {
                        buff.setValue("msg", "背书保存失败，原因为：" + svr2.message());
                        UIUrl url = new UIUrl();
                        url.setSite("FrmBillAR.endorse");
                        url.putParam("tb_number_", tbNumber);
                        url.putParam("execute", execute);
                        return new RedirectPage(this, url.getHref());
                    } else {
                        buff2.setValue("msg", "背书保存失败，原因为：" + svr2.message());
                        return new RedirectPage(this, "FrmBillAR");
                    }
                }

                buff1.setValue("msg", "背书成功！");
                // On success, the user lands on modify for the tb_number_ that createAP returns in
                // its head, with 背书成功！ in the modify buffer.
                return new RedirectPage(this, "FrmBillAR.modify?tb_number_="
                        + svr2.dataOut().head().getString("tb_number_"));
            }
            // 自动刷新本页,并提示错误
            String msg = jspPage.getValue(buff, "msg");
            // Reads the same endorse buffer that endorse reads. The message is shown here once and
            // then cleared.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 总金额
            if (this.getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            new UISpan(footer).setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat(
                    "#.##", checkAmout));
        }
        return jspPage;
    }

    /**
     * Sets up the import page for this menu under the function id importExcel and maps each
     * spreadsheet column to a field name. Drawer and endorser are imported by name (drawer_name_,
     * endorser_name_), whereas the entry form posts their codes.
     */
    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");

        page.addColumn("tb_number_", "票据编号");
        page.addColumn("bill_type_", "票据类型");
        page.addColumn("receive_date_", "收到日期");
        page.addColumn("drawer_name_", "出票人");
        page.addColumn("begin_date_", "出票日期");
        page.addColumn("expire_date_", "到期日期");
        page.addColumn("settle_", "结算方式");
        page.addColumn("exchange_rate_", "汇率");
        page.addColumn("amount_", "金额");
        page.addColumn("drawee_", "付款人银行");
        page.addColumn("endorser_name_", "背书人");
        page.addColumn("endorser_amount_", "背书人金额");
        page.addColumn("remark_", "备注");
        page.addColumn("subject_", "票据摘要");
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {
        // not use
    }

    /**
     * Imports one row through SvrArBill.exportAppend. A failed call becomes a WorkingException,
     * which is caught along with any other exception and returned as a failed ImportResult
     * carrying the message. On success, the result carries the returned UID_.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow data) {
        try {
            ServiceSign svr = FinanceServices.SvrArBill.exportAppend.callLocal(handle, data);
            if (svr.isFail()) {
                throw new WorkingException(svr.dataOut().message());
            }
            return ImportResult.succeed(svr.dataOut().getInt("UID_"), "导入成功");
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        } finally {
            // The finally block sets corp_no_ on the row after the service call, whether the call
            // succeeded or threw.
            data.setValue("corp_no_", handle.getCorpNo());
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet input, ImportFileEntity entity, ResultMessage result)
            throws Exception {
        // not use
    }

    /**
     * Dispatching a function id is left to callDefault in CustomForm.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
