/*
 * Lists business documents waiting to become accounting vouchers, runs bulk operations on them,
 * and lets a user inspect and edit the draft voucher lines built for one document. The three list
 * pages (execute, execute_cus, execute_sup) each fill a filter row, query SvrSourceRecords.search
 * and render rows with checkboxes. When opera is present they send the ticked rows to a SvrTBToACC
 * service and redirect back. State between requests lives in MemoryBuffer entries keyed by user
 * code and page name. Each handler writes msg (and sometimes state_) into the target page's
 * buffer, and that page shows it once and clears it.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormNumberField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.util.Objects;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableMonthAccNo;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity.RuleEnum;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity.StateEnum;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity.TbStateEnum;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 * Page controller whose public methods are addressed in the URLs built here as
 * FrmSourceRecords.<method>, for example FrmSourceRecords.details. Prototype scope gives each
 * lookup its own instance, so the only state held in fields is the five constant operation codes;
 * everything else travels through request parameters and buffers.
 */
@Webform(module = "TAcc", name = "待抛转业务凭证", group = MenuGroupEnum.日常操作)
@Description("")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-17")
public class FrmSourceRecords extends CustomForm {
    /**
     * Operation codes are embedded in the footer buttons' JavaScript calls, and the submit
     * branches compare the opera parameter against them. 待抛转 has no branch of its own. Like any
     * code other than 批次抛转, 撤销抛转, 重新抛转 and 不需要抛转, it ends in updateAllToAcc with ToAcc_ set to
     * StateEnum.待抛转.
     */
    private static final String 批次抛转 = "0";
    private static final String 撤销抛转 = "1";
    private static final String 不需要抛转 = "2";
    private static final String 待抛转 = "3";
    private static final String 重新抛转 = "4";

    /**
     * Copies list filters from the request into the buffer that execute also opens, keyed by the
     * simple class name, then redirects to that page so a link can open the list pre-filtered.
     * Only non-empty parameters are written, so an absent or empty one keeps whatever an earlier
     * visit stored. For example, tbType=XY with an empty tb_no_ changes only tbType.
     */
    @Override
    public IPage redirectPage() {
        String key = FrmSourceRecords.class.getSimpleName();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), key)) {
            String tbType = this.getRequest().getParameter("tbType");
            if (Utils.isNotEmpty(tbType)) {
                buff.setValue("tbType", tbType);
            }
            // The parameter names here match the field codes that the search form in execute binds
            // to, which is what lets the buffered values reappear as filter values.
            String tbNo = this.getRequest().getParameter("tb_no_");
            if (Utils.isNotEmpty(tbNo)) {
                buff.setValue("tb_no_", tbNo);
            }
            String tbState = this.getRequest().getParameter("tb_state_");
            if (Utils.isNotEmpty(tbState)) {
                buff.setValue("tb_state_", tbState);
            }
            String state = this.getRequest().getParameter("state_");
            if (Utils.isNotEmpty(state)) {
                buff.setValue("state_", state);
            }
            String tbDateFrom = this.getRequest().getParameter("tb_date_from");
            if (Utils.isNotEmpty(tbDateFrom)) {
                buff.setValue("tb_date_from", tbDateFrom);
            }
            String tbDateTo = this.getRequest().getParameter("tb_date_to");
            if (Utils.isNotEmpty(tbDateTo)) {
                buff.setValue("tb_date_to", tbDateTo);
            }
        }
        return new RedirectPage(this, key);
    }

    /**
     * Main list page. It sets default filters, lets the search form overlay them from the request
     * and buffer, queries the documents, renders them and adds footer buttons that depend on
     * state. If opera is present, it performs the chosen bulk operation and redirects back to
     * itself. Every step after readAll reads current, so the order of defaults, readAll and search
     * must not change.
     */
    @Submenu(order = 0, subname = "查询", parent = "")
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("生效单据手动进行抛转生成会计凭证");
        // The key "FrmSourceRecords" equals the one redirectPage writes and the source_page_ value
        // posted to refreshBatchVoucher, so messages and filters written under that key show up
        // here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords")) {
            jspPage.addScriptFile("js/accounting/TWebTossAcc-2.js");
            // source_page_main and SelectTbTypeDialog are used from the script file added just
            // above. The dialog is bound to the tbType field, matching the
            // dialog("selectTbTypeDialog.show") block below.
            jspPage.addScriptCode(html -> {
                html.println("source_page_main();");
            });
            jspPage.addScriptFunction(html -> {
                html.println("var tbTypeHTML = '';");
                html.println("var selectTbTypeDialog = new SelectTbTypeDialog('tbType', 'tableTbType', 'all');");
            });
            // 条件
            DataRow current = new DataRow();
            // The default document category depends on the server flavour reported by
            // ServerConfig; these are starting values that the later readAll may replace.
            if (ServerConfig.isFplOriginal()) {
                current.setValue("tbType", "TC");
            } else if (ServerConfig.isCspOriginal()) {
                current.setValue("tbType", TBType.BY.name());
            } else {
                current.setValue("tbType", "BC");
            }
            // Both ends of the date range default to today, with document state 生效 and voucher
            // state 待抛转, so a first visit lists today's effective documents not yet posted.
            current.setValue("tb_date_from", new FastDate());
            current.setValue("tb_date_to", new FastDate());
            current.setValue("tb_state_", TbStateEnum.生效);
            current.setValue("state_", StateEnum.待抛转);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(FrmSourceRecords.class.getSimpleName());
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            // On phones the optional filters are hidden by default; on other clients they use
            // selectable display and a separate template id. The date range and rule blocks force
            // their own display either way.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmSourceRecords.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmSourceRecords.class.getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // The free-text search button is bound to search_text_, which is not set among the
            // defaults above.
            search.addBlock(style.getSearchTextButton().field("search_text_"));
            search.addBlock(style.getString("单据编号", "tb_no_")).display(display);

            search.addBlock(style.getString("单据类别", "tbType").dialog("selectTbTypeDialog.show"));
            search.addBlock(style.getNumber("单据状态", "tb_state_").toList(TbStateEnum.values())).display(display);
            search.addBlock(style.getNumber("凭证状态", "state_").toList(StateEnum.values())).display(display);
            // The range is always shown and required, and both ends must match four digits, dash,
            // two digits, dash, two digits.
            search.addBlock(
                            style.getDateRange("单号日期", "tb_date_from", "tb_date_to").patten("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getNumber("抛转规则", "rule_").toList(RuleEnum.values())).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getCodeName("凭证类型", "source_class_", "showSourceClassDialog")).display(display);
            // Configuration is loaded before readAll, so the request values read with the "submit"
            // marker are applied on top of the defaults already in current.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 服务查询
            ServiceSign result = FinanceServices.SvrSourceRecords.search.callLocal(this, current);
            // On failure the message is only written to the buffer and the page returns without
            // list or footer; the message is shown by a later request that reaches the msg check
            // at the end.
            if (result.isFail()) {
                buff.setValue("msg", result.dataOut().message());
                return jspPage;
            }
            // 获得当前单据列表的待抛转状态
            StateEnum toAcc = current.getEnum("state_", StateEnum.class);

            UIForm toAccForm = new UIForm(jspPage.getContent());
            toAccForm.setId("toAcc_form");
            // The hidden source_page_ holds this page's buffer key, so refreshBatchVoucher writes
            // its message where this page reads it and details can pick the right back link.
            toAccForm.addHidden("source_page_", "FrmSourceRecords");
            DataSet dataOut = result.dataOut();
            // byType is true only when the rule is 按单据类型生成汇总凭证 and the list shows 已抛转 rows. Rows
            // are then summary vouchers identified by acc_no_; otherwise they are single documents
            // identified by tb_no_.
            boolean byType = current.getEnum("rule_", RuleEnum.class) == RuleEnum.按单据类型生成汇总凭证
                    && toAcc == StateEnum.已抛转;

            // Phones get a block layout built from VuiChunk; other clients get the DataGrid
            // branch. Both put their checkboxes inside toAccForm so a submit posts them.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(toAccForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                if (byType) {
                    // The checkbox value joins source class and voucher number with a backtick,
                    // for example class S1 and voucher A9 give "S1`A9". The submit step splits it
                    // back into arr[0] and arr[1].
                    block1.slot0(chunkStyle.getCheckboxIt("accNos", () -> String.format("%s`%s", dataOut.getString("source_class_"),
                            dataOut.getString("acc_no_"))));
                    block1.slot1(chunkStyle.getRowString2("单别", "tb_").hideTitle(true));
                    // The link does not navigate directly. It submits toAcc_form to the details
                    // URL, so the hidden source_page_ goes along with the acc_no_ parameter.
                    block1.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        String site1 = new UIUrl().setSite("FrmSourceRecords.details")
                                .putParam("acc_no_", dataOut.getString("acc_no_"))
                                .getHref();
                        url.setSite("javascript:submitForm(\"toAcc_form\",\"\",\"%s\")", site1);
                        return url.getUrl();
                    }));
                } else {
                    // Per-document checkboxes carry three backtick-separated parts (source class,
                    // document number, document date) because the services behind these operations
                    // need all three.
                    block1.slot0(chunkStyle.getCheckboxIt("tbNos", () -> String.format("%s`%s`%s", dataOut.getString("source_class_"),
                            dataOut.getString("tb_no_"), dataOut.getFastDate("tb_date_"))));
                    block1.slot1(chunkStyle.getRowString2("凭证类型", "source_title_"));
                    block1.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        String site2 = new UIUrl().setSite("FrmSourceRecords.details")
                                .putParam("source_class_", dataOut.getString("source_class_"))
                                .putParam("tb_no_", dataOut.getString("tb_no_"))
                                .getHref();
                        url.setSite("javascript:submitForm(\"toAcc_form\",\"\",\"%s\")", site2);
                        return url.getUrl();
                    }));
                }
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                // The document number is drawn through the template helper for the current row of
                // dataOut.
                block2.slot0(chunkCommonStyle.getCustomRowString("单据编号", "tb_no_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "tb_no_")));
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                // Summary rows take their text from Desc_, per-document rows from subject_.
                block3.slot0(chunkStyle.getRowString2("摘要", byType ? "Desc_" : "subject_"));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                // Only per-document rows have a single document date, so the date slot stays empty
                // for summary vouchers.
                if (!byType) {
                    block4.slot0(chunkStyle.getRowString2("日期", "tb_date_"));
                }
                block4.slot1(chunkStyle.getRowNumber("抛转否", "state_").toList(StateEnum.values()));
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowNumber("金额", "amount_"));
                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(chunkStyle.getRowString2("备注", "remark__"));
            } else {
                // A page size of 3000 keeps a typical result on one page, so the rows the user
                // ticks and the check-all footer act on the same rendered set.
                DataGrid grid = jspPage.createGrid(toAccForm, result.dataOut());
                grid.getPages().setPageSize(3000);
                // The default rule is set only in this branch and after byType was computed, so it
                // affects just the batch button's rule name and the batch dispatch below.
                if (!current.hasValue("rule_"))
                    current.setValue("rule_", RuleEnum.按单生成凭证);
                new ItField(grid);
                AbstractField codeCol;
                AbstractField selectCol;
                StringField summaryCol;
                TBLinkField linkCol;
                StringField dateCol;
                RadioField stateCol;
                OperaField operaCol;

                if (byType) {
                    // 复选框
                    selectCol = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                    // The checkbox is written as raw HTML; its name, accNos, is what the footer
                    // check-all and the submit step look up.
                    selectCol.createText((ds, html) -> {
                        html.print("<input type=\"checkbox\" name=\"accNos\" value=\"%s`%s\"/>",
                                ds.getString("source_class_"),
                                ds.getString("acc_no_")
                        );
                    });

                    codeCol = new StringField(grid, "单别", "tb_", 4).setShortName("");

                    StringField codeCol1 = new StringField(grid, "会计凭证单号", "acc_no_", 6);
                    // The voucher link opens TFrmAccBook.modify in its own target, passing tbNo as
                    // the voucher number plus "-1"; for example A9 becomes A9-1.
                    codeCol1.createUrl((ds, url) -> {
                        url.setSite("TFrmAccBook.modify");
                        url.putParam("tbNo", ds.getString("acc_no_") + "-1");
                        url.setTarget("TFrmAccBook.modify");
                    });

                    summaryCol = new StringField(grid, "摘要", "Desc_", 8);
                    stateCol = new RadioField(grid, "抛转否", "state_", 4);
                    stateCol.add(StateEnum.values());

                    DoubleField amountCol = new DoubleField(grid, "金额", "amount_", 6);
                    StringField remarkField = new StringField(grid, "备注", "remark_", 8);
                    operaCol = new OperaField(grid, "操作", 2);
                    // As on phones, the 内容 link submits toAcc_form to details so source_page_
                    // travels with it; summary rows pass acc_no_ only.
                    operaCol.setValue("内容").setShortName("").createUrl((ds, url) -> {
                        String site3 = new UIUrl().setSite("FrmSourceRecords.details")
                                .putParam("acc_no_", ds.getString("acc_no_"))
                                .getHref();
                        url.setSite("javascript:submitForm('toAcc_form','','%s')", site3);
                    });
                } else {
                    // 选择框
                    selectCol = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                    // Same three-part value as the phone checkbox, so the submit code does not
                    // need to know which layout produced it.
                    selectCol.createText((ds, html) -> {
                        html.print("<input type=\"checkbox\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                                ds.getString("source_class_"),
                                ds.getString("tb_no_"),
                                ds.getFastDate("tb_date_")
                        );
                    });

                    codeCol = new StringField(grid, "凭证类型", "source_title_", 4);

                    dateCol = new StringField(grid, "日期", "tb_date_", 6);
                    linkCol = new TBLinkField(grid, "单据编号", "tb_no_");
                    // The document-state column shows tb_state_ as the TbStateEnum label.
                    RadioField stateCol1 = new RadioField(grid, "单据状态", "tb_state_", 4);
                    stateCol1.add(TbStateEnum.values());

                    summaryCol = new StringField(grid, "摘要", "subject_", 8);
                    stateCol = new RadioField(grid, "抛转否", "state_", 4);
                    stateCol.add(StateEnum.values());

                    // 出现会计凭证单号,是已抛转的例子
                    if (toAcc == StateEnum.已抛转) {
                        StringField codeCol1 = new StringField(grid, "会计凭证单号", "acc_no_", 6);
                        codeCol1.createUrl((ds, url) -> {
                            url.setSite("TFrmAccBook.modify");
                            url.putParam("tbNo", ds.getString("acc_no_") + "-1");
                            url.setTarget("TFrmAccBook.modify");
                        });
                    }
                    DoubleField amountCol = new DoubleField(grid, "金额", "amount_", 6);
                    StringField remarkField = new StringField(grid, "备注", "remark_", 8);
                    operaCol = new OperaField(grid, "操作", 2);
                    // Per-document rows pass source_class_ and tb_no_, which makes details use its
                    // editable, per-document mode.
                    operaCol.setValue("内容").setShortName("").createUrl((ds, url) -> {
                        String site4 = new UIUrl().setSite("FrmSourceRecords.details")
                                .putParam("source_class_", ds.getString("source_class_"))
                                .putParam("tb_no_", ds.getString("tb_no_"))
                                .getHref();
                        url.setSite("javascript:submitForm('toAcc_form','','%s')", site4);
                    });
                }
            }

            // 功能链接
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            // Links to the customer and supplier variants, which share this page's script and
            // operations but keep their own buffers.
            urlSection.addUrl().setSite("FrmSourceRecords.execute_cus").setName("待抛转业务凭证(客户)");
            urlSection.addUrl().setSite("FrmSourceRecords.execute_sup").setName("待抛转业务凭证(供应商)");

            // 数据合计
            UISheetLine sumSection = new UISheetLine(toolbar);
            sumSection.setCaption("数据合计");
            // SumRecord totals amount_ over the whole result, not just ticked rows. The second
            // item starts at 0 and carries the id total_amount so the page can address it.
            SumRecord sum = new SumRecord(result.dataOut());
            sum.addField("amount_").run();
            new StrongItem(sumSection).setName("金额合计").setValue(sum.getDouble("amount_"));
            new StrongItem(sumSection).setName("已选金额").setValue(0d).setId("total_amount");

            // 底部栏目
            TbStateEnum tb_state = current.getEnum("tb_state_", TbStateEnum.class);
            if (tb_state == TbStateEnum.生效) {
                UIFooter footer = jspPage.getFooter();
                toAccForm.setId("toAcc_form");
                // Check-all is offered only when the list is not 已抛转; it targets whichever
                // checkbox name the rows use.
                if (toAcc != StateEnum.已抛转) {
                    if (byType) {
                        footer.setCheckAllTargetId("accNos");
                    } else {
                        footer.setCheckAllTargetId("tbNos");
                    }
                }
                if (toAcc == StateEnum.待抛转) {
                    // The batch button passes the operation code and the rule's enum name to
                    // cancelAlter. rule_ must have a value here, which the grid branch ensures by
                    // its default.
                    footer.addButton("批次抛转", String.format("javascript:cancelAlter('', '%s', '%s')", 批次抛转,
                            current.getEnum("rule_", RuleEnum.class).name()));
                    footer.addButton("不需要抛转", String.format("javascript:updateStatus('', '%s')", 不需要抛转));
                    footer.addButton("重新生成凭证草稿", "javascript:submitForm('toAcc_form','','FrmSourceRecords.refreshBatchVoucher')");
                } else if (toAcc == StateEnum.已抛转) {
                    // When EnableMonthAccNo is on, no undo button is offered for posted documents
                    // on this page.
                    if (!EnableMonthAccNo.isOn(this)) {
                        footer.addButton("撤销抛转", String.format("javascript:updateStatus('', '%s')", 撤销抛转));
                    }
                } else if (toAcc == StateEnum.抛转失败) {
                    footer.addButton("重新抛转", String.format("javascript:updateStatus('', '%s')", 重新抛转));
                } else {
                    footer.addButton("待抛转", String.format("javascript:updateStatus('', '%s')", 待抛转));
                }
            }

            // 操作传递以及显示页面提示
            String submit = getRequest().getParameter("opera");
            DataSet dataIn;
            if (!Utils.isEmpty(submit)) {
                dataIn = new DataSet();
                if (byType) {
                    String[] accNos = getRequest().getParameterValues("accNos");
                    // An empty selection stops here with a message on the current page and no
                    // service call or redirect.
                    if (accNos == null || accNos.length <= 0) {
                        jspPage.setMessage("请选择要变更的凭证！");
                        return jspPage;
                    }
                    // The head carries the raw operation code and YearMonth, which is taken from
                    // the request as posted and is null when absent.
                    dataIn.head().setValue("ToAcc_", submit);
                    dataIn.head().setValue("YearMonth", getRequest().getParameter("YearMonth"));
                    for (String accNo : accNos) {
                        // Splitting "S1`A9" on the backtick yields arr[0]="S1" and arr[1]="A9".
                        String[] arr = accNo.split("`");
                        dataIn.append();
                        dataIn.setValue("source_class_", arr[0]);
                        dataIn.setValue("acc_no_", arr[1]);
                    }
                } else {
                    String[] tbNos = getRequest().getParameterValues("tbNos");
                    if (tbNos == null || tbNos.length <= 0) {
                        jspPage.setMessage("请选择要变更会计凭证的单据！");
                        return jspPage;
                    }
                    dataIn.head().setValue("ToAcc_", submit);
                    dataIn.head().setValue("YearMonth", getRequest().getParameter("YearMonth"));
                    for (String tbNo : tbNos) {
                        // A value such as "S1`D100`yyyy-mm-dd" splits into class, number and date
                        // in that order, matching how the checkbox built it.
                        String[] arr = tbNo.split("`");
                        dataIn.append();
                        dataIn.setValue("source_class_", arr[0]);
                        dataIn.setValue("tb_no_", arr[1]);
                        dataIn.setValue("tb_date_", arr[2]);
                        // Each per-document row is posted before the next append.
                        dataIn.post();
                    }
                }

                // 批次抛转 chooses createAcc for 按单生成凭证 and createTBAcc for 按单据类型生成汇总凭证, using the
                // rule read from the filter row.
                if (批次抛转.equals(submit)) {
                    RuleEnum rule = current.getEnum("rule_", RuleEnum.class);
                    if (rule == RuleEnum.按单生成凭证) {
                        result = FinanceServices.SvrTBToACC.createAcc.callLocal(this, dataIn);
                    } else if (rule == RuleEnum.按单据类型生成汇总凭证) {
                        result = FinanceServices.SvrTBToACC.createTBAcc.callLocal(this, dataIn);
                    }
                } else if (撤销抛转.equals(submit)) {
                    // Undoing summary vouchers removes them by voucher number; per-document rows
                    // go through deleteAcc instead.
                    if (byType) {
                        result = FinanceServices.SvrTBToACC.deleteAccByAccNo.callLocal(this, dataIn);
                    } else {
                        result = FinanceServices.SvrTBToACC.deleteAcc.callLocal(this, dataIn);
                    }
                } else if (重新抛转.equals(submit)) {
                    dataIn.head().setValue("ToAcc_", submit);
                    result = FinanceServices.SvrTBToACC.remodifyToAcc.callLocal(this, dataIn);
                } else {
                    // The fallback turns the code into a state, so "2" becomes StateEnum.不需要抛转 and
                    // "3" (or any other remaining code) becomes StateEnum.待抛转 before
                    // updateAllToAcc runs.
                    StateEnum ToAcc = 不需要抛转.equals(submit) ? StateEnum.不需要抛转 : StateEnum.待抛转;
                    dataIn.head().setValue("ToAcc_", ToAcc);
                    result = FinanceServices.SvrTBToACC.updateAllToAcc.callLocal(this, dataIn);
                }
                // Failures go to the buffer and the browser is redirected, so a refresh reloads
                // the list instead of resending the operation.
                if (result.isFail()) {
                    buff.setValue("msg", result.dataOut().message());
                    return new RedirectPage(this, FrmSourceRecords.class.getSimpleName());
                }
                DataRow head = result.dataOut().head();
                // A Result_ value in the reply head is shown as the message even though the call
                // did not fail, and the state filter is left unchanged.
                if (head.hasValue("Result_")) {
                    buff.setValue("msg", head.getString("Result_"));
                    return new RedirectPage(this, FrmSourceRecords.class.getSimpleName());
                }
                // 返回提示的状态
                if (批次抛转.equals(submit)) {
                    buff.setValue("state_", StateEnum.已抛转);
                } else if (撤销抛转.equals(submit)) {
                    buff.setValue("state_", StateEnum.待抛转);
                }
                buff.setValue("msg", "操作成功！");
                return new RedirectPage(this, FrmSourceRecords.class.getSimpleName());
            }
            // The message is shown once and then cleared, so a plain reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Customer-side variant of the list. It has its own buffer and action key, a customer filter,
     * a link to rebuild historical receivables, is_cus_=true in the query and a customer column.
     * The grid is used on every client, with a phone line layout added at the end. Unlike execute,
     * the default rule is set before byType is computed, the check-all target is always set and
     * undo is always offered.
     */
    @Submenu(order = 1, subname = "应收", parent = "")
    public IPage execute_cus() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("生效单据手动进行抛转生成会计凭证");
        // web标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("客户");
        // This buffer key is the same string as the action, the source_page_ value and the buffer
        // refreshHistory writes for CR, so all of them meet here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.execute_cus")) {
            jspPage.addScriptFile("js/accounting/TWebTossAcc-2.js");
            jspPage.addScriptCode(html -> {
                html.println("source_page_main();");
                // After page initialisation the customer name input has its readonly property
                // cleared, so it can be typed into.
                html.println("setTimeout(function(){$('#cus_code__name').prop('readonly',false)});");
            });
            jspPage.addScriptFunction(html -> {
                html.println("var tbTypeHTML = '';");
                html.println("var selectTbTypeDialog = new SelectTbTypeDialog('tbType', 'tableTbType', 'all');");
            });

            // 条件
            DataRow current = new DataRow();
            if (ServerConfig.isFplOriginal()) {
                current.setValue("tbType", "TC");
            } else if (ServerConfig.isCspOriginal()) {
                current.setValue("tbType", TBType.BY.name());
            } else {
                current.setValue("tbType", "BC");
            }
            current.setValue("tb_date_from", new FastDate());
            current.setValue("tb_date_to", new FastDate());
            current.setValue("tb_state_", TbStateEnum.生效);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmSourceRecords.execute_cus");
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            // The template id is this page's own, separate from the main page's search templates.
            search.templateId(FrmSourceRecords.class.getSimpleName() + "execute_cus_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            search.addBlock(style.getString("单据类别", "tbType").dialog("selectTbTypeDialog.show"));
            search.addBlock(style.getString("单据编号", "tb_no_")).display(0);
            search.addBlock(style.getNumber("单据状态", "tb_state_").toList(TbStateEnum.values()));
            FormNumberField stateMap = style.getNumber("凭证状态", "state_");
            stateMap.toList(StateEnum.values());
            search.addBlock(stateMap);
            search.addBlock(
                            style.getDate("单号起始", "tb_date_from").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(
                            style.getDate("单号截止", "tb_date_to").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(style.getNumber("抛转规则", "rule_").toList(RuleEnum.values()));
            // The customer picker uses the dialog named by DialogConfig.showCusDialog and fills
            // cus_code_.
            search.addBlock(style.getCodeName("客户", "cus_code_", DialogConfig.showCusDialog()));
            search.addBlock(style.getCodeName("凭证类型", "source_class_", "showSourceClassDialog"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The history link is built after readAll, so its date range and tbs reflect the
            // filters actually in use. tbType=CR tells refreshHistory to report into this page's
            // buffer and redirect back here.
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            UrlRecord historyUrl = urlSection.addUrl();
            historyUrl.setName("应收历史单据结转");
            historyUrl.setSite("FrmSourceRecords.refreshHistory");
            historyUrl.putParam("tbs", current.getString("tbType"));
            historyUrl.putParam("tb_date_from", current.getString("tb_date_from"));
            historyUrl.putParam("tb_date_to", current.getString("tb_date_to"));
            historyUrl.putParam("tbType", TBType.CR.name());

            // is_cus_ is set after the history link is built and is not part of it; it goes only
            // into the search request.
            current.setValue("is_cus_", true);
            // 服务查询
            ServiceSign result = FinanceServices.SvrSourceRecords.search.callLocal(this, current);
            if (result.isFail()) {
                buff.setValue("msg", result.dataOut().message());
                return jspPage;
            }
            // 获得当前单据列表的待抛转状态
            StateEnum toAcc = current.getEnum("state_", StateEnum.class);

            UIForm toAccForm = new UIForm(jspPage.getContent());
            toAccForm.setId("toAcc_form");
            toAccForm.addHidden("source_page_", "FrmSourceRecords.execute_cus");
            // The grid is created on phones too; the phone-specific line grouping is applied after
            // all columns exist.
            DataGrid grid = jspPage.createGrid(toAccForm, result.dataOut());
            grid.getPages().setPageSize(3000);
            // 默认初始化
            if (!current.hasValue("rule_"))
                current.setValue("rule_", RuleEnum.按单生成凭证);
            boolean byType = current.getEnum("rule_", RuleEnum.class) == RuleEnum.按单据类型生成汇总凭证
                    && toAcc == StateEnum.已抛转;
            // 自增序号
            ItField itCol = new ItField(grid);
            // The column variables are shared by both branches so the phone layout at the end can
            // refer to them. linkCol and dateCol are assigned only in the per-document branch.
            AbstractField codeCol = null;
            AbstractField selectCol = null;
            StringField summaryCol = null;
            TBLinkField linkCol = null;
            StringField dateCol = null;
            RadioField stateCol = null;
            OperaField operaCol;

            // 根据汇总单据类型
            if (byType) {
                // 复选框
                selectCol = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                selectCol.createText((ds, html) -> {
                    html.print("<input type=\"checkbox\" name=\"accNos\" value=\"%s`%s\"/>",
                            ds.getString("source_class_"),
                            ds.getString("acc_no_"));
                });

                codeCol = new StringField(grid, "单别", "tb_", 4).setShortName("");

                StringField codeCol1 = new StringField(grid, "会计凭证单号", "acc_no_", 6);
                codeCol1.createUrl((ds, url) -> {
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", ds.getString("acc_no_") + "-1");
                    url.setTarget("TFrmAccBook.modify");
                });

                summaryCol = new StringField(grid, "摘要", "Desc_", 8);
                stateCol = new RadioField(grid, "抛转否", "state_", 4);
                stateCol.add(StateEnum.values());
            }
            // 根据单据来生成凭证
            else {

                // 选择框
                selectCol = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                selectCol.createText((ds, html) -> {
                    html.print("<input type=\"checkbox\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                            ds.getString("source_class_"),
                            ds.getString("tb_no_"),
                            ds.getFastDate("tb_date_"));
                });

                // Per-document columns: class title, date, linked document number, document state,
                // summary and posting state.
                codeCol = new StringField(grid, "凭证类型", "source_title_", 4);
                dateCol = new StringField(grid, "日期", "tb_date_", 6);
                linkCol = new TBLinkField(grid, "单据编号", "tb_no_");
                RadioField stateCol1 = new RadioField(grid, "单据状态", "tb_state_", 4);
                stateCol1.add(TbStateEnum.values());

                summaryCol = new StringField(grid, "摘要", "subject_", 8);
                stateCol = new RadioField(grid, "抛转否", "state_", 4);
                stateCol.add(StateEnum.values());


                // 出现会计凭证单号,是已抛转的例子
                if (toAcc == StateEnum.已抛转) {
                    StringField codeCol1 = new StringField(grid, "会计凭证单号", "acc_no_", 6);
                    codeCol1.createUrl((ds, url) -> {
                        url.setSite("TFrmAccBook.modify");
                        url.putParam("tbNo", ds.getString("acc_no_") + "-1");
                        url.setTarget("TFrmAccBook.modify");
                    });
                }

            }
            // The customer column follows the branch-specific columns, so it sits after the
            // summary and state columns in both layouts.
            new StringField(grid, "客户", "cus_value_", 6);
            DoubleField amountCol = new DoubleField(grid, "金额", "amount_", 6);
            StringField remarkField = new StringField(grid, "备注", "remark_", 8);
            operaCol = new OperaField(grid, "操作", 2);
            // One URL builder serves both layouts, reading byType to choose between acc_no_ and
            // the source_class_/tb_no_ pair.
            operaCol.setValue("内容").setShortName("")
                    .createUrl((ds, url) -> {
                        UIUrl uiUrl = new UIUrl().setSite("FrmSourceRecords.details");
                        if (byType) {
                            uiUrl.putParam("acc_no_", ds.getString("acc_no_"));
                        } else {
                            uiUrl.putParam("source_class_", ds.getString("source_class_"));
                            uiUrl.putParam("tb_no_", ds.getString("tb_no_"));
                        }
                        String site = uiUrl.getHref();
                        url.setSite("javascript:submitForm('toAcc_form','','%s')", site);
                    });

            // 数据合计
            UISheetLine sumSection = new UISheetLine(toolbar);
            sumSection.setCaption("数据合计");
            SumRecord sum = new SumRecord(result.dataOut());
            sum.addField("amount_").run();
            new StrongItem(sumSection).setName("金额合计").setValue(sum.getDouble("amount_"));
            new StrongItem(sumSection).setName("已选金额").setValue(0d).setId("total_amount");

            // 底部栏目
            TbStateEnum tb_state = current.getEnum("tb_state_", TbStateEnum.class);
            if (tb_state == TbStateEnum.生效) {
                UIFooter footer = jspPage.getFooter();
                toAccForm.setId("toAcc_form");
                // Here check-all is set whenever the footer is shown, including when the list is
                // 已抛转.
                if (byType) {
                    footer.setCheckAllTargetId("accNos");
                } else {
                    footer.setCheckAllTargetId("tbNos");
                }
                if (toAcc == StateEnum.待抛转) {
                    footer.addButton("批次抛转", String.format("javascript:cancelAlter('', '%s', '%s')", 批次抛转, current.getEnum("rule_", RuleEnum.class).name()));
                    footer.addButton("不需要抛转", String.format("javascript:updateStatus('', '%s')", 不需要抛转));
                    footer.addButton("重新生成凭证草稿", "javascript:submitForm('toAcc_form','','FrmSourceRecords.refreshBatchVoucher')");
                } else if (toAcc == StateEnum.已抛转) {
                    // This page offers undo for posted rows without consulting EnableMonthAccNo.
                    footer.addButton("撤销抛转", String.format("javascript:updateStatus('', '%s')", 撤销抛转));
                } else if (toAcc == StateEnum.抛转失败) {
                    footer.addButton("重新抛转", String.format("javascript:updateStatus('', '%s')", 重新抛转));
                } else {
                    footer.addButton("待抛转", String.format("javascript:updateStatus('', '%s')", 待抛转));
                }
            }

            // 操作传递以及显示页面提示
            String submit = getRequest().getParameter("opera");
            DataSet dataIn;
            // Same submit protocol as execute: raw code and YearMonth in the head, one row per
            // ticked checkbox, then dispatch on the code.
            if (!Utils.isEmpty(submit)) {
                dataIn = new DataSet();
                if (byType) {
                    String[] accNos = getRequest().getParameterValues("accNos");
                    if (accNos == null || accNos.length <= 0) {
                        jspPage.setMessage("请选择要变更的凭证！");
                        return jspPage;
                    }
                    dataIn.head().setValue("ToAcc_", submit);
                    dataIn.head().setValue("YearMonth", getRequest().getParameter("YearMonth"));
                    for (String accNo : accNos) {
                        String[] arr = accNo.split("`");
                        dataIn.append();
                        dataIn.setValue("source_class_", arr[0]);
                        dataIn.setValue("acc_no_", arr[1]);
                    }
                } else {
                    String[] tbNos = getRequest().getParameterValues("tbNos");
                    if (tbNos == null || tbNos.length <= 0) {
                        jspPage.setMessage("请选择要变更会计凭证的单据！");
                        return jspPage;
                    }
                    dataIn.head().setValue("ToAcc_", submit);
                    dataIn.head().setValue("YearMonth", getRequest().getParameter("YearMonth"));
                    for (String tbNo : tbNos) {
                        String[] arr = tbNo.split("`");
                        dataIn.append();
                        dataIn.setValue("source_class_", arr[0]);
                        dataIn.setValue("tb_no_", arr[1]);
                        dataIn.setValue("tb_date_", arr[2]);
                        dataIn.post();
                    }
                }
                if (批次抛转.equals(submit)) {
                    RuleEnum rule = current.getEnum("rule_", RuleEnum.class);
                    if (rule == RuleEnum.按单生成凭证) {
                        result = FinanceServices.SvrTBToACC.createAcc.callLocal(this, dataIn);
                    } else if (rule == RuleEnum.按单据类型生成汇总凭证) {
                        result = FinanceServices.SvrTBToACC.createTBAcc.callLocal(this, dataIn);
                    }
                } else if (撤销抛转.equals(submit)) {
                    if (byType) {
                        result = FinanceServices.SvrTBToACC.deleteAccByAccNo.callLocal(this, dataIn);
                    } else {
                        result = FinanceServices.SvrTBToACC.deleteAcc.callLocal(this, dataIn);
                    }
                } else if (重新抛转.equals(submit)) {
                    dataIn.head().setValue("ToAcc_", submit);
                    result = FinanceServices.SvrTBToACC.remodifyToAcc.callLocal(this, dataIn);
                } else {
                    StateEnum ToAcc = 不需要抛转.equals(submit) ? StateEnum.不需要抛转 : StateEnum.待抛转;
                    dataIn.head().setValue("ToAcc_", ToAcc);
                    result = FinanceServices.SvrTBToACC.updateAllToAcc.callLocal(this, dataIn);
                }
                if (result.isFail()) {
                    buff.setValue("msg", result.dataOut().message());
                    // Redirects go back to the customer page, so its buffer, where the message was
                    // written, is the one read on the next request.
                    return new RedirectPage(this, "FrmSourceRecords.execute_cus");
                }
                DataRow head = result.dataOut().head();
                if (head.hasValue("Result_")) {
                    buff.setValue("msg", head.getString("Result_"));
                    return new RedirectPage(this, "FrmSourceRecords.execute_cus");
                }
                // 返回提示的状态
                if (批次抛转.equals(submit)) {
                    buff.setValue("state_", StateEnum.已抛转);
                } else if (撤销抛转.equals(submit)) {
                    buff.setValue("state_", StateEnum.待抛转);
                }
                buff.setValue("msg", "操作成功！");
                return new RedirectPage(this, "FrmSourceRecords.execute_cus");
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // Phone layout: sequence, class and the 内容 link share a line, and each remaining item
            // is shown as a table line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(itCol, codeCol, operaCol);
                grid.addLine().addItem(linkCol).setTable(true);
                grid.addLine().addItem(summaryCol).setTable(true);
                grid.addLine().addItem(dateCol, stateCol).setTable(true);
                grid.addLine().addItem(amountCol).setTable(true);
                grid.addLine().addItem(remarkField).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Supplier-side variant, mirroring execute_cus with a supplier filter, is_cus_=false, tbType
     * CP on the history link and a supplier column. The default document category is TC on one
     * server flavour and AB otherwise, with no third case.
     */
    @Submenu(order = 2, subname = "应付", parent = "")
    public IPage execute_sup() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("生效单据手动进行抛转生成会计凭证");
        // web标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("供应商");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.execute_sup")) {
            jspPage.addScriptFile("js/accounting/TWebTossAcc-2.js");
            jspPage.addScriptCode(html -> {
                html.println("source_page_main();");
                // As on the customer page, the supplier name input has its readonly property
                // cleared after the page loads.
                html.println("setTimeout(function(){$('#sup_code__name').prop('readonly',false)});");
            });
            jspPage.addScriptFunction(html -> {
                html.println("var tbTypeHTML = '';");
                html.println("var selectTbTypeDialog = new SelectTbTypeDialog('tbType', 'tableTbType', 'all');");
            });
            // 条件
            DataRow current = new DataRow();

            if (ServerConfig.isFplOriginal()) {
                current.setValue("tbType", "TC");
            } else {
                current.setValue("tbType", "AB");
            }
            current.setValue("tb_date_from", new FastDate());
            current.setValue("tb_date_to", new FastDate());
            current.setValue("tb_state_", TbStateEnum.生效);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmSourceRecords.execute_sup");
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            search.templateId(FrmSourceRecords.class.getSimpleName() + "execute_sup_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            search.addBlock(style.getString("单据类别", "tbType").dialog("selectTbTypeDialog.show"));
            search.addBlock(style.getString("单据编号", "tb_no_")).display(0);
            search.addBlock(style.getNumber("单据状态", "tb_state_").toList(TbStateEnum.values()));
            FormNumberField stateMap = style.getNumber("凭证状态", "state_");
            stateMap.toList(StateEnum.values());
            search.addBlock(stateMap);
            search.addBlock(
                            style.getDate("单号起始", "tb_date_from").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(
                            style.getDate("单号截止", "tb_date_to").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            search.addBlock(style.getNumber("抛转规则", "rule_").toList(RuleEnum.values()));
            search.addBlock(style.getCodeName("供应商", "sup_code_", DialogConfig.showSupDialog()));
            search.addBlock(style.getCodeName("凭证类型", "source_class_", "showSourceClassDialog"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            UISheetUrl urlSection = new UISheetUrl(toolbar);
            UrlRecord historyUrl = urlSection.addUrl();
            historyUrl.setName("应付历史单据结转");
            historyUrl.setSite("FrmSourceRecords.refreshHistory");
            historyUrl.putParam("tbs", current.getString("tbType"));
            historyUrl.putParam("tb_date_from", current.getString("tb_date_from"));
            historyUrl.putParam("tb_date_to", current.getString("tb_date_to"));
            // tbType=CP makes refreshHistory redirect to this page; the message goes into this
            // page's buffer for every tbType other than CR.
            historyUrl.putParam("tbType", TBType.CP.name());

            // 服务查询
            current.setValue("is_cus_", false);
            ServiceSign result = FinanceServices.SvrSourceRecords.search.callLocal(this, current);
            if (result.isFail()) {
                buff.setValue("msg", result.dataOut().message());
                return jspPage;
            }
            // 获得当前单据列表的待抛转状态
            StateEnum toAcc = current.getEnum("state_", StateEnum.class);

            UIForm toAccForm = new UIForm(jspPage.getContent());
            toAccForm.setId("toAcc_form");
            toAccForm.addHidden("source_page_", "FrmSourceRecords.execute_sup");
            DataGrid grid = jspPage.createGrid(toAccForm, result.dataOut());
            grid.getPages().setPageSize(3000);
            // 默认初始化
            if (!current.hasValue("rule_"))
                current.setValue("rule_", RuleEnum.按单生成凭证);
            boolean byType = current.getEnum("rule_", RuleEnum.class) == RuleEnum.按单据类型生成汇总凭证
                    && toAcc == StateEnum.已抛转;
            // 自增序号
            ItField itCol = new ItField(grid);
            AbstractField codeCol = null;
            AbstractField selectCol = null;
            StringField summaryCol = null;
            TBLinkField linkCol = null;
            StringField dateCol = null;
            RadioField stateCol = null;
            OperaField operaCol;
            // 根据汇总单据类型
            if (byType) {
                // 复选框
                selectCol = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                selectCol.createText((ds, html) -> {
                    html.print("<input type=\"checkbox\" name=\"accNos\" value=\"%s`%s\"/>",
                            ds.getString("source_class_"),
                            ds.getString("acc_no_")
                    );
                });

                codeCol = new StringField(grid, "单别", "tb_", 4).setShortName("");

                StringField codeCol1 = new StringField(grid, "会计凭证单号", "acc_no_", 6);
                codeCol1.createUrl((ds, url) -> {
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", ds.getString("acc_no_") + "-1");
                    url.setTarget("TFrmAccBook.modify");
                });

                summaryCol = new StringField(grid, "摘要", "Desc_", 8);
                stateCol = new RadioField(grid, "抛转否", "state_", 4);
                stateCol.add(StateEnum.values());
            }
            // 根据单据来生成凭证
            else {

                // 选择框
                selectCol = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                selectCol.createText((ds, html) -> {
                    html.print("<input type=\"checkbox\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                            ds.getString("source_class_"),
                            ds.getString("tb_no_"),
                            ds.getFastDate("tb_date_"));
                });
                codeCol = new StringField(grid, "凭证类型", "source_title_", 4);
                dateCol = new StringField(grid, "日期", "tb_date_", 6);
                linkCol = new TBLinkField(grid, "单据编号", "tb_no_");
                RadioField stateCol1 = new RadioField(grid, "单据状态", "tb_state_", 4);
                stateCol1.add(TbStateEnum.values());

                summaryCol = new StringField(grid, "摘要", "subject_", 8);
                stateCol = new RadioField(grid, "抛转否", "state_", 4);
                stateCol.add(StateEnum.values());


                // 出现会计凭证单号,是已抛转的例子
                if (toAcc == StateEnum.已抛转) {
                    StringField codeCol1 = new StringField(grid, "会计凭证单号", "acc_no_", 6);
                    codeCol1.createUrl((ds, url) -> {
                        url.setSite("TFrmAccBook.modify");
                        url.putParam("tbNo", ds.getString("acc_no_") + "-1");
                        url.setTarget("TFrmAccBook.modify");
                    });
                }

            }
            // The supplier column takes its text from sup_value_ and sits after the
            // branch-specific columns.
            new StringField(grid, "供应商", "sup_value_", 6);
            DoubleField amountCol = new DoubleField(grid, "金额", "amount_", 6);
            StringField remarkField = new StringField(grid, "备注", "remark_", 8);
            operaCol = new OperaField(grid, "操作", 2);
            operaCol.setValue("内容").setShortName("")
                    .createUrl((ds, url) -> {
                        UIUrl uiUrl = new UIUrl().setSite("FrmSourceRecords.details");
                        if (byType) {
                            uiUrl.putParam("acc_no_", ds.getString("acc_no_"));
                        } else {
                            uiUrl.putParam("source_class_", ds.getString("source_class_"));
                            uiUrl.putParam("tb_no_", ds.getString("tb_no_"));
                        }
                        String site = uiUrl.getHref();
                        url.setSite("javascript:submitForm('toAcc_form','','%s')", site);
                    });

            // 数据合计
            UISheetLine sumSection = new UISheetLine(toolbar);
            sumSection.setCaption("数据合计");
            SumRecord sum = new SumRecord(result.dataOut());
            sum.addField("amount_").run();
            new StrongItem(sumSection).setName("金额合计").setValue(sum.getDouble("amount_"));
            new StrongItem(sumSection).setName("已选金额").setValue(0d).setId("total_amount");

            // 底部栏目
            TbStateEnum tb_state = current.getEnum("tb_state_", TbStateEnum.class);
            if (tb_state == TbStateEnum.生效) {
                UIFooter footer = jspPage.getFooter();
                toAccForm.setId("toAcc_form");
                // The footer actions match the customer page, including the undo button with no
                // EnableMonthAccNo check.
                if (byType) {
                    footer.setCheckAllTargetId("accNos");
                } else {
                    footer.setCheckAllTargetId("tbNos");
                }
                if (toAcc == StateEnum.待抛转) {
                    footer.addButton("批次抛转", String.format("javascript:cancelAlter('', '%s', '%s')", 批次抛转, current.getEnum("rule_", RuleEnum.class).name()));
                    footer.addButton("不需要抛转", String.format("javascript:updateStatus('', '%s')", 不需要抛转));
                    footer.addButton("重新生成凭证草稿", "javascript:submitForm('toAcc_form','','FrmSourceRecords.refreshBatchVoucher')");
                } else if (toAcc == StateEnum.已抛转) {
                    footer.addButton("撤销抛转", String.format("javascript:updateStatus('', '%s')", 撤销抛转));
                } else if (toAcc == StateEnum.抛转失败) {
                    footer.addButton("重新抛转", String.format("javascript:updateStatus('', '%s')", 重新抛转));
                } else {
                    footer.addButton("待抛转", String.format("javascript:updateStatus('', '%s')", 待抛转));
                }
            }

            // 操作传递以及显示页面提示
            String submit = getRequest().getParameter("opera");
            DataSet dataIn;
            if (!Utils.isEmpty(submit)) {
                dataIn = new DataSet();
                if (byType) {
                    String[] accNos = getRequest().getParameterValues("accNos");
                    if (accNos == null || accNos.length <= 0) {
                        jspPage.setMessage("请选择要变更的凭证！");
                        return jspPage;
                    }
                    dataIn.head().setValue("ToAcc_", submit);
                    dataIn.head().setValue("YearMonth", getRequest().getParameter("YearMonth"));
                    for (String accNo : accNos) {
                        String[] arr = accNo.split("`");
                        dataIn.append();
                        dataIn.setValue("source_class_", arr[0]);
                        dataIn.setValue("acc_no_", arr[1]);
                    }
                } else {
                    String[] tbNos = getRequest().getParameterValues("tbNos");
                    if (tbNos == null || tbNos.length <= 0) {
                        jspPage.setMessage("请选择要变更会计凭证的单据！");
                        return jspPage;
                    }
                    dataIn.head().setValue("ToAcc_", submit);
                    dataIn.head().setValue("YearMonth", getRequest().getParameter("YearMonth"));
                    for (String tbNo : tbNos) {
                        String[] arr = tbNo.split("`");
                        dataIn.append();
                        dataIn.setValue("source_class_", arr[0]);
                        dataIn.setValue("tb_no_", arr[1]);
                        dataIn.setValue("tb_date_", arr[2]);
                        dataIn.post();
                    }
                }
                if (批次抛转.equals(submit)) {
                    RuleEnum rule = current.getEnum("rule_", RuleEnum.class);
                    if (rule == RuleEnum.按单生成凭证) {
                        result = FinanceServices.SvrTBToACC.createAcc.callLocal(this, dataIn);
                    } else if (rule == RuleEnum.按单据类型生成汇总凭证) {
                        result = FinanceServices.SvrTBToACC.createTBAcc.callLocal(this, dataIn);
                    }
                } else if (撤销抛转.equals(submit)) {
                    if (byType) {
                        result = FinanceServices.SvrTBToACC.deleteAccByAccNo.callLocal(this, dataIn);
                    } else {
                        result = FinanceServices.SvrTBToACC.deleteAcc.callLocal(this, dataIn);
                    }
                } else if (重新抛转.equals(submit)) {
                    dataIn.head().setValue("ToAcc_", submit);
                    result = FinanceServices.SvrTBToACC.remodifyToAcc.callLocal(this, dataIn);
                } else {
                    StateEnum ToAcc = 不需要抛转.equals(submit) ? StateEnum.不需要抛转 : StateEnum.待抛转;
                    dataIn.head().setValue("ToAcc_", ToAcc);
                    result = FinanceServices.SvrTBToACC.updateAllToAcc.callLocal(this, dataIn);
                }
                if (result.isFail()) {
                    buff.setValue("msg", result.dataOut().message());
                    return new RedirectPage(this, "FrmSourceRecords.execute_sup");
                }
                DataRow head = result.dataOut().head();
                if (head.hasValue("Result_")) {
                    buff.setValue("msg", head.getString("Result_"));
                    return new RedirectPage(this, "FrmSourceRecords.execute_sup");
                }
                // 返回提示的状态
                if (批次抛转.equals(submit)) {
                    buff.setValue("state_", StateEnum.已抛转);
                } else if (撤销抛转.equals(submit)) {
                    buff.setValue("state_", StateEnum.待抛转);
                }
                buff.setValue("msg", "操作成功！");
                return new RedirectPage(this, "FrmSourceRecords.execute_sup");
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // Same phone grouping as the customer page, built from the column variables filled
            // above.
            if (getClient().isPhone()) {
                grid.addLine().addItem(itCol, codeCol, operaCol);
                grid.addLine().addItem(linkCol).setTable(true);
                grid.addLine().addItem(summaryCol).setTable(true);
                grid.addLine().addItem(dateCol, stateCol).setTable(true);
                grid.addLine().addItem(amountCol).setTable(true);
                grid.addLine().addItem(remarkField).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Shows one document, or one summary voucher, in three grids: the source data, the voucher
     * template, and the draft lines the template produced. When tb_no_ is given the draft lines
     * are editable, and rows can be deleted, moved, added, saved and regenerated. With only
     * acc_no_ everything is read-only. Failures from the three queries are gathered into one
     * message shown on the page.
     */
    public IPage details() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("内容");
        // The buffer is opened outside try-with-resources and closed in the finally block, so it
        // is closed on the early redirect as well.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.details");
        try {
            jspPage.addCssFile("css/TWebStandardCost.css");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/accounting/TWebTossAcc-2.js");
            // setReadonly('accid') names the CSS class later given to the draft grid. The two drag
            // initialisers target the boml2List and boml3List boxes created below.
            jspPage.addScriptCode(html -> {
                html.println("setReadonly('accid');");
                html.println("frmSourceRecordsDetailsReadonly();");
                html.println("initDataGridDrag(\".boml2List .dbgrid\");");
                html.println("initDataGridDrag(\".boml3List .dbgrid\");");
            });
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("通过会计凭证模板生成草稿数据 进行核对");

            // The back link follows whichever list posted source_page_, defaulting to the main
            // list for any other or missing value.
            String sourcePage = jspPage.getValue(buff, "source_page_");
            if (Objects.equals(sourcePage, "FrmSourceRecords.execute_cus")) {
                header.addLeftMenu("FrmSourceRecords.execute_cus", "待抛转业务凭证(应收)");
            } else if (Objects.equals(sourcePage, "FrmSourceRecords.execute_sup")) {
                header.addLeftMenu("FrmSourceRecords.execute_sup", "待抛转业务凭证(应付)");
            } else {
                header.addLeftMenu("FrmSourceRecords", "待抛转业务凭证");
            }

            // tb_no_ selects the per-document mode and acc_no_ the summary mode; the list pages
            // pass one or the other.
            String sourceClass = this.getRequest().getParameter("source_class_");
            String tbNo = this.getRequest().getParameter("tb_no_");
            String accNo = this.getRequest().getParameter("acc_no_");

            UISheetUrl urlSection = new UISheetUrl(toolbar);
            UrlRecord templateUrl = urlSection.addUrl();
            templateUrl.setName("凭证模板维护");
            templateUrl.setSite("FrmSourceTemplate.templateExecute");
            templateUrl.putParam("source_class_", sourceClass);
            templateUrl.setTarget("FrmSourceTemplate.templateExecute");

            // The form action and the redirect after regeneration both use this URL, which carries
            // source_class_ and tb_no_ but not acc_no_.
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("FrmSourceRecords.details");
            urlRecord.putParam("source_class_", sourceClass);
            urlRecord.putParam("tb_no_", tbNo);

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction(urlRecord.getUrl());
            search.setId("FrmSourceRecords.details");

            String msg = "";

            // 上半部分列表数据
            ServiceSign dataSvr = FinanceServices.SvrSourceRecords.detailsData.callLocal(this,
                    DataRow.of("source_class_", sourceClass,
                            "tb_no_", tbNo,
                            "acc_no_", accNo));
            if (dataSvr.isFail()) {
                // msg holds the last failure only; a later failing query overwrites an earlier
                // message.
                msg = dataSvr.dataOut().message();
            }
            DataSet data = dataSvr.dataOut();
            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            box.setCssClass("boml1List");
            DataGrid grid = jspPage.createGrid(box, data);
            grid.setGridTitle("单据数据：");
            grid.getPages().setPageSize(1000);
            ItField dit = new ItField(grid);
            // The source grid reads subject, tbNo, tbDate and amount, names without the trailing
            // underscore used elsewhere.
            StringField dsubject = new StringField(grid, "摘要", "subject", 8);
            TBLinkField dtbNo = new TBLinkField(grid, "单据编号", "tbNo");
            StringField dtbDate = new StringField(grid, "单据日期", "tbDate", 6);
            DoubleField damount = new DoubleField(grid, "金额", "amount", 6);

            // 凭证模板
            ServiceSign templateSvr = FinanceServices.SvrSourceRecords.templateSearch.callLocal(
                    this, DataRow.of("source_class_", sourceClass, "tb_no_", tbNo, "acc_no_", accNo));
            if (templateSvr.isFail()) {
                msg = templateSvr.dataOut().message();
            }
            DataSet tdata = templateSvr.dataOut();
            UIGroupBox tbox = new UIGroupBox(jspPage.getContent());
            tbox.setCssClass("boml2List");
            DataGrid tgrid = jspPage.createGrid(tbox, tdata);
            tgrid.setGridTitle("凭证模板：");
            tgrid.getPages().setPageSize(1000);
            ItField tit = new ItField(tgrid);
            StringField tsubject = new StringField(tgrid, "摘要", "subject_", 8);
            StringField tacc_code_ = new StringField(tgrid, "预设科目代码", "acc_code_", 6);
            StringField tacc_name_ = new StringField(tgrid, "预设科目名称", "acc_name_", 6);

            StringField tdr_amount_ = new StringField(tgrid, "借方金额", "dr_amount_", 6);
            StringField tcr_amount_ = new StringField(tgrid, "贷方金额", "cr_amount_", 6);
            StringField tobj_code_ = new StringField(tgrid, "对象代码", "obj_code_", 6);
            StringField tobj_name_ = new StringField(tgrid, "对象名称", "obj_name_", 6);

            StringField titem_code_ = new StringField(tgrid, "项目代码", "item_code_", 6);
            StringField titem_name_ = new StringField(tgrid, "项目名称", "item_name_", 6);
            StringField tcash_code_ = new StringField(tgrid, "现金流量代码", "cash_code_", 6);
            StringField tcash_name_ = new StringField(tgrid, "现金流量名称", "cash_name_", 6);


            // 服务查询
            ServiceSign detailSvr;

            // Draft lines come from detailsDetail when a document number is present and from
            // detailsDetailByAccNo otherwise, using the same source class.
            if (!Utils.isEmpty(tbNo)) {
                detailSvr = FinanceServices.SvrSourceRecords.detailsDetail.callLocal(this,
                        DataRow.of("source_class_", sourceClass,
                                "tb_no_", tbNo));
            } else {
                detailSvr = FinanceServices.SvrSourceRecords.detailsDetailByAccNo.callLocal(this,
                        DataRow.of("source_class_", sourceClass,
                                "acc_no_", accNo));
            }

            if (detailSvr.isFail()) {
                msg = detailSvr.dataOut().message();
            }
            DataSet cdata = detailSvr.dataOut();
            int maxIt = cdata.records().stream().mapToInt(t -> t.getInt("it_")).max().orElse(0);

            UIGroupBox cbox = new UIGroupBox(jspPage.getContent());
            cbox.setCssClass("boml3List");
            DataGrid cgrid = jspPage.createGrid(cbox, cdata);
            cgrid.setGridTitle("模板生成草稿单：");
            cgrid.setCSSClass("dbgrid accid");
            cgrid.getPages().setPageSize(1000);
            ItField cit = new ItField(cgrid);
            StringField csubject = new StringField(cgrid, "摘要", "subject_", 8);
            // Every editable column is made read-only when tb_no_ is empty, so summary vouchers
            // can be viewed but not changed.
            csubject.setReadonly(Utils.isEmpty(tbNo));
            StringField cacc_code_ = new StringField(cgrid, "科目代码", "acc_code_", 6);
            cacc_code_.setReadonly(Utils.isEmpty(tbNo));
            StringField cacc_name_ = new StringField(cgrid, "科目名称", "acc_name_", 6);
            cacc_name_.setReadonly(Utils.isEmpty(tbNo));
            StringField cdr_amount_ = new StringField(cgrid, "借方金额", "dr_amount_", 6);
            cdr_amount_.setAlign("right");
            cdr_amount_.setReadonly(Utils.isEmpty(tbNo));
            StringField ccr_amount_ = new StringField(cgrid, "贷方金额", "cr_amount_", 6);
            ccr_amount_.setAlign("right");
            ccr_amount_.setReadonly(Utils.isEmpty(tbNo));
            StringField cobj_code_ = new StringField(cgrid, "对象代码", "obj_code_", 6);
            cobj_code_.setReadonly(Utils.isEmpty(tbNo));
            StringField cobj_name_ = new StringField(cgrid, "对象名称", "obj_name_", 6);
            // The object dialog receives the code field name so it can fill the code next to the
            // clicked name cell.
            cobj_name_.setOnclick(String.format("selectObjDialog(this, '%s', '0')", cobj_code_.getField()));
            cobj_name_.setReadonly(Utils.isEmpty(tbNo));
            StringField citem_code_ = new StringField(cgrid, "项目代码", "item_code_", 6);
            citem_code_.setReadonly(Utils.isEmpty(tbNo));
            StringField citem_name_ = new StringField(cgrid, "项目名称", "item_name_", 6);
            citem_name_.setOnclick(String.format("selectItemDialog(this, '%s')", citem_code_.getField()));
            citem_name_.setReadonly(Utils.isEmpty(tbNo));
            // 选择科目时需清空的对象与项目栏位
            String clearCode = String.format("%s,%s,%s,%s", cobj_code_.getField(), cobj_name_.getField(), citem_code_.getField(), citem_name_.getField());
            cacc_name_.setOnclick(String.format("selectAccDialog(this, '%s', '%s')", cacc_code_.getField(), clearCode));
            // Width 0 keeps the column in the grid data without giving it visible width.
            StringField fixed_detail_ = new StringField(cgrid, "是否只读", "fixed_detail_", 0);
            fixed_detail_.setReadonly(Utils.isEmpty(tbNo));

            StringField ccash_code_ = new StringField(cgrid, "现金流量代码", "cash_code_", 6);
            StringField ccash_name_ = new StringField(cgrid, "现金流量名称", "cash_name_", 6);
            StringField remarkField = new StringField(cgrid, "备注", "remark_", 0);
            // The remark is written as a raw input with escaped attribute values. Its id combines
            // remark_ with the row number, for example remark_3, and data_code_ carries the
            // account code for the page script.
            remarkField.createText((record, html) -> {
                html.print("<input");
                html.print(" id='remark_%s'", record.dataSet().recNo());
                html.print(" value='%s' data_code_='%s'",
                        escapeAttribute(record.getString("remark_")),
                        escapeAttribute(record.getString("acc_code_")));
                html.print(" style='border: 1px solid #dcdcdc;'");
                html.print(" type='text' name='DrCr_' autocomplete='off'");
                html.print(">");
            });
            // The line number column is kept so the save call can send it back as it_.
            new StringField(cgrid, "单序", "it_");

            // 只读后不可设置操作
            if (!Utils.isEmpty(tbNo)) {
                // Delete, move up and move down are offered only for an editable document. Each
                // link carries the keys plus it_ so the handler can find the line.
                new OperaField(cgrid).setValue("删除").setWidth(2).createUrl((record, url) -> {
                    url.setSite("FrmSourceRecords.deleteDetail")
                            .putParam("source_class_", sourceClass)
                            .putParam("tb_no_", tbNo)
                            .putParam("it_", record.getString("it_"));
                });
                new OperaField(cgrid).setValue("上移").setWidth(2).createUrl((record, url) -> {
                    if (record.getInt("it_") != 1) {
                        url.setSite("FrmSourceRecords.updateIt")
                                .putParam("source_class_", sourceClass)
                                .putParam("tb_no_", tbNo)
                                .putParam("it_", record.getString("it_"))
                                .putParam("isUP_", "1");
                    }
                });
                new OperaField(cgrid).setValue("下移").setWidth(2).createUrl((record, url) -> {
                    if (record.getInt("it_") != maxIt) {
                        url.setSite("FrmSourceRecords.updateIt")
                                .putParam("source_class_", sourceClass)
                                .putParam("tb_no_", tbNo)
                                .putParam("it_", record.getString("it_"))
                                .putParam("isUP_", "0");
                    }
                });
            }

            UIFooter footer = jspPage.getFooter();
            // Editing buttons appear only for a document whose source data loaded with State_ 待抛转.
            // 增加明细 and 保存 also need the draft lines to have loaded.
            if (!Utils.isEmpty(tbNo) && !dataSvr.isFail() &&
                    dataSvr.dataOut().getEnum("State_", StateEnum.class) == StateEnum.待抛转) {
                // 重新生成 submits the form with the operation save, which the opera check below turns
                // into a refreshVoucher call.
                footer.addButton("重新生成", String.format("javascript:submitForm('%s', 'save')", search.getId()));
                if (!detailSvr.isFail()) {
                    String url = UrlRecord.builder("FrmSourceRecords.appendDetail")
                            .put("source_class_", sourceClass).put("tb_no_", tbNo).build().getUrl();
                    footer.addButton("增加明细", url);
                    String url2 = UrlRecord.builder("FrmSourceRecords.saveSourceDetail")
                            .put("source_class_", sourceClass).put("tb_no_", tbNo).build().getUrl();
                    // updateData posts the grid rows to saveSourceDetail, which answers with a
                    // JSON result instead of a page.
                    footer.addButton("保存", String.format("javascript:updateData('%s')", url2));
                }
            }

            // 按钮逻辑处理
            String submit = this.getRequest().getParameter("opera");
            // Any non-empty opera regenerates the draft. On success it redirects to this page's
            // own URL with a message, and on failure it stores the reason and keeps rendering.
            if (submit != null && !"".equals(submit)) {
                ServiceSign refreshSvr = FinanceServices.SvrSourceRecords.refreshVoucher.callLocal(this, DataRow.of(
                        "source_class_", sourceClass,
                        "tb_no_", tbNo
                ));
                if (!refreshSvr.isFail()) {
                    buff.setValue("msg", "操作成功！");
                    return new RedirectPage(this, urlRecord.getUrl());
                }
                buff.setValue("msg", refreshSvr.dataOut().message());
            }

            // A query failure overwrites any message stored by the regeneration step, since both
            // use the same buffer entry.
            if (dataSvr.isFail() || templateSvr.isFail() || detailSvr.isFail()) {
                buff.setValue("msg", msg);
            }
            // Read and cleared here, so messages from the move, delete and append handlers are
            // shown once.
            msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // On phones each grid is regrouped into lines, pairing code and name columns and debit
            // with credit.
            if (getClient().isPhone()) {
                grid.addLine().addItem(dit);
                grid.addLine().addItem(dsubject).setTable(true);
                grid.addLine().addItem(dtbNo, dtbDate).setTable(true);
                grid.addLine().addItem(damount).setTable(true);
                tgrid.addLine().addItem(tit);
                tgrid.addLine().addItem(tsubject).setTable(true);
                tgrid.addLine().addItem(tacc_code_, tacc_name_).setTable(true);
                tgrid.addLine().addItem(tdr_amount_, tcr_amount_).setTable(true);
                tgrid.addLine().addItem(tobj_code_, tobj_name_).setTable(true);
                tgrid.addLine().addItem(titem_code_, titem_name_).setTable(true);
                tgrid.addLine().addItem(tcash_code_, tcash_name_).setTable(true);

                cgrid.addLine().addItem(cit);
                cgrid.addLine().addItem(csubject).setTable(true);
                cgrid.addLine().addItem(cacc_code_, cacc_name_).setTable(true);
                cgrid.addLine().addItem(cdr_amount_, ccr_amount_).setTable(true);
                cgrid.addLine().addItem(cobj_code_, cobj_name_).setTable(true);
                cgrid.addLine().addItem(citem_code_, citem_name_).setTable(true);
                cgrid.addLine().addItem(ccash_code_, ccash_name_).setTable(true);
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    /**
     * Edits one draft line identified by source_class_, tb_no_ and it_. The line is loaded into a
     * form, and on submit the debit/credit rule is checked before the modify service is called. A
     * message stored by appendBody in this page's buffer is shown once when the page is opened
     * without a submit.
     */
    public IPage modify() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmSourceRecords.details", "内容");
        header.setPageTitle("修改草稿单");

        String sourceClass = this.getRequest().getParameter("source_class_");
        String tbNo = this.getRequest().getParameter("tb_no_");
        String it = this.getRequest().getParameter("it_");
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.modify");
        try {

            // 取原单档案
            ServiceSign downloadSvr = FinanceServices.SvrSourceRecords.download.callLocal(this,
                    DataRow.of("source_class_", sourceClass,
                            "tb_no_", tbNo,
                            "it_", it));
            DataSet dataSet;
            // The failure message goes to the page through the callback and the page returns
            // without a form.
            if (downloadSvr.isFail(msg -> page.setMessage(msg))) {
                return page;
            }
            // 表单生成
            UIFormVertical form = page.createForm();
            dataSet = downloadSvr.dataOut();

            // The form edits the downloaded row in place, so the fields open with the stored
            // values.
            form.setRecord(dataSet.current());
            CodeNameField accCode = new CodeNameField(form, "科目名称", "acc_code_");
            accCode.setNameField("acc_name_");
            accCode.setDialog("showAccountEditDialog");
            // The code-name fields are read-only text with a dialog attached; the amounts are the
            // only free-typed inputs besides the summary, and the summary is read-only here.
            accCode.setReadonly(true);
            new DoubleField(form, "借方金额", "dr_amount_");
            new DoubleField(form, "贷方金额", "cr_amount_");

            CodeNameField objCode = new CodeNameField(form, "对象名称", "obj_code_");
            objCode.setNameField("obj_name_");
            objCode.setDialog("accountingObjDialog", "true");
            objCode.setReadonly(true);

            CodeNameField itemCode = new CodeNameField(form, "项目名称", "item_code_");
            itemCode.setNameField("item_name_");
            itemCode.setDialog(DialogConfig.accountingItemDialog(), "true");
            itemCode.setReadonly(true);
            CodeNameField cashCode = new CodeNameField(form, "现金流量名称", "cash_code_");
            cashCode.setNameField("cash_name_");
            cashCode.setDialog("showCashFlowDialog");
            cashCode.setReadonly(true);
            new StringField(form, "摘要", "subject_").setReadonly(true);
            // readAll runs twice. The first result is discarded, and the second supplies the
            // operation that decides whether this is a submit.
            form.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            String opera = form.readAll();
            String message = buff.getString("msg");

            if (!Utils.isEmpty(opera)) {
                DataRow current = form.current();
                // A line may not carry both amounts; for example debit 100 with credit 50 is
                // rejected. Both zero passes this check here.
                if (current.getDouble("dr_amount_") != 0 && current.getDouble("cr_amount_") != 0) {
                    return page.setMessage("借方金额和贷方金额不能同时存在");
                }
                // The keys are added to the edited row itself before it is sent, so the service
                // receives values and identity in one row.
                ServiceSign modifySvr = FinanceServices.SvrSourceRecords.modify.callLocal(this,
                        current
                                .setValue("source_class_", sourceClass)
                                .setValue("tb_no_", tbNo)
                                .setValue("it_", it));
                if (modifySvr.isFail(msg -> page.setMessage(msg))) {
                    return page;
                }
                return page.setMessage("修改成功");
            } else if (!Utils.isEmpty(message)) {
                page.setMessage(message);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return page;
    }

    /**
     * Adds one draft line to a document and then opens it in modify. Both source_class_ and tb_no_
     * are required and their absence throws WorkingException. The form is saved only when the
     * submit operation is exactly append, the value the footer button sends.
     */
    public IPage appendBody() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmSourceRecords.details", "内容");
        header.setPageTitle("新增草稿单");

        // 表单生成
        UIFormVertical form = page.createForm();
        UIFooter footer = page.getFooter();
        String sourceClass = this.getRequest().getParameter("source_class_");
        String tbNo = this.getRequest().getParameter("tb_no_");

        if (Utils.isEmpty(sourceClass))
            throw new WorkingException("凭证类不能为空");
        if (Utils.isEmpty(tbNo))
            throw new WorkingException("单号不能为空");

        // The second argument is the operation the form posts, checked by the readAll result
        // below.
        footer.addButton("保存", String.format("javascript:submitForm('%s', 'append')", form.getId()));

        CodeNameField accCode = new CodeNameField(form, "科目名称", "acc_code_");
        accCode.setNameField("acc_name_");
        accCode.setDialog("showAccountEditDialog");
        accCode.setReadonly(true);
        new DoubleField(form, "借方金额", "dr_amount_");
        new DoubleField(form, "贷方金额", "cr_amount_");

        CodeNameField objCode = new CodeNameField(form, "对象名称", "obj_code_");
        objCode.setNameField("obj_name_");
        objCode.setDialog("accountingObjDialog", "true");
        objCode.setReadonly(true);

        CodeNameField itemCode = new CodeNameField(form, "项目名称", "item_code_");
        itemCode.setNameField("item_name_");
        itemCode.setDialog(DialogConfig.accountingItemDialog(), "true");
        itemCode.setReadonly(true);

        CodeNameField cashCode = new CodeNameField(form, "现金流量名称", "cash_code_");
        cashCode.setNameField("cash_name_");
        cashCode.setDialog("showCashFlowDialog");
        cashCode.setReadonly(true);
        new StringField(form, "摘要", "subject_");

        String opera = form.readAll();
        // Any operation other than append just redisplays the empty form.
        if (!Utils.isEmpty(opera) && "append".equals(opera)) {
            DataRow current = form.current();
            // Same rule as modify: a debit of 100 with a credit of 50 is refused, while one side
            // at zero is accepted.
            if (current.getDouble("dr_amount_") != 0 && current.getDouble("cr_amount_") != 0) {
                return page.setMessage("借方金额和贷方金额不能同时存在");
            }
            ServiceSign appendSvr = FinanceServices.SvrSourceRecords.appendBody.callLocal(this,
                    current
                            .setValue("source_class_", sourceClass)
                            .setValue("tb_no_", tbNo)
            );
            if (appendSvr.isFail(msg -> page.setMessage(msg)))
                return page;
            // The service returns the new line number in it_, which goes into the modify URL so
            // the redirect opens the line just created.
            String url = UrlRecord.builder("FrmSourceRecords.modify")
                    .put("source_class_", sourceClass)
                    .put("tb_no_", tbNo)
                    .put("it_", appendSvr.dataOut().getString("it_")).build().getUrl();
            // The message is written into modify's buffer, which that page shows once when opened
            // without a submit.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.modify")) {
                buff.setValue("msg", "新增成功");
            }
            return new RedirectPage(this, url);
        }
        return page;
    }

    // 刷新历史单据
    public IPage refreshHistory() {
        // Asks the service to rebuild historical documents for the given categories and dates. CR
        // routes the outcome message into the customer page's buffer, and any other tbType uses
        // the supplier page's buffer.
        String tbs = this.getRequest().getParameter("tbs");
        String tb_date_from = this.getRequest().getParameter("tb_date_from");
        String tb_date_to = this.getRequest().getParameter("tb_date_to");
        String tbType = this.getRequest().getParameter("tbType");
        // Both buffers are opened because which one receives the message is decided only after the
        // service replies.
        try (MemoryBuffer buffCR = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.execute_cus");
             MemoryBuffer buffCP = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.execute_sup")) {
            ServiceSign historySvr = FinanceServices.SvrSourceRecords.refreshHistory.callLocal(this,
                    DataRow.of(
                            "tbs", tbs,
                            "tb_date_from", tb_date_from,
                            "tb_date_to", tb_date_to,
                            "tbType", tbType
                    ));
            if (historySvr.isFail()) {
                if ("CR".equals(tbType)) {
                    buffCR.setValue("msg", historySvr.dataOut().message());
                } else {
                    buffCP.setValue("msg", historySvr.dataOut().message());
                }
            } else {
                if ("CR".equals(tbType)) {
                    buffCR.setValue("msg", "历史单据正在重新生成中，请稍等！");
                } else {
                    buffCP.setValue("msg", "历史单据正在重新生成中，请稍等！");
                }
            }
        }
        // The redirect goes to the customer page for CR, the supplier page for CP and the main
        // list otherwise.
        String url = FrmSourceRecords.class.getSimpleName();
        if ("CR".equals(tbType)) {
            url = FrmSourceRecords.class.getSimpleName() + ".execute_cus";
        } else if ("CP".equals(tbType)) {
            url = FrmSourceRecords.class.getSimpleName() + ".execute_sup";
        }
        return new RedirectPage(this, new UrlRecord().setSite(url).getUrl());
    }

    /**
     * Regenerates draft vouchers for every ticked document in one call and reports back to the
     * page that posted the form. That page is identified by the hidden source_page_, which is both
     * its action and its buffer key.
     */
    public IPage refreshBatchVoucher() throws ServiceExecuteException, IOException {
        String[] items = getRequest().getParameterValues("tbNos");
        String sourcePage = getRequest().getParameter("source_page_");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), sourcePage)) {
            // Without any ticked rows, the message goes to the caller's buffer and no service is
            // called.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "选择内容不允许为空！");
                return new RedirectPage(this, sourcePage);
            }
            // The checkbox values are joined with commas and the final comma is cut off, so
            // ["S1`D1`d", "S2`D2`d"] becomes "S1`D1`d,S2`D2`d".
            String tbNos = "";
            for (String item : items) {
                tbNos += item + ",";
            }
            ServiceSign batchSvr = FinanceServices.SvrSourceRecords.refreshBatchVoucher.callLocal(this,
                    DataRow.of("tb_nos_", tbNos.substring(0, tbNos.length() - 1)));
            if (batchSvr.isFail()) {
                // The failure text comes from batchSvr.message() directly rather than from
                // dataOut().
                buff.setValue("msg", batchSvr.message());
            } else {
                buff.setValue("msg", "重新生成，成功！");
            }
            return new RedirectPage(this, sourcePage);
        }
    }

    /**
     * Handles the grid save from details. It reads the rows as JSON, checks every row's amounts,
     * and sends the rows in one saveSourceDetail call. The answer is a ResultMessage printed to
     * the response rather than a page. The first invalid row ends the request with its message, so
     * nothing is saved unless every row passes.
     */
    public void saveSourceDetail() throws IOException {
        ResultMessage rm = new ResultMessage();
        DataSet dataSet = new DataSet();
        // The data parameter is the JSON produced by updateData on the details page.
        dataSet.setJson(this.getRequest().getParameter("data"));
        if (dataSet.eof()) {
            rm.setMessage("没有需要保存的数据");
            this.getResponse().getWriter().print(rm);
            return;
        }
        String sourceClass = this.getRequest().getParameter("source_class_");
        String tbNo = this.getRequest().getParameter("tb_no_");
        DataSet ds = new DataSet();
        // The document keys go in the head once; rows carry only line data.
        ds.head().setValue("source_class_", sourceClass).setValue("tb_no_", tbNo);
        while (dataSet.fetch()) {
            // Amounts arrive as text and are trimmed, so " 100 " counts as 100 and spaces alone
            // count as empty.
            String dr = dataSet.getString("dr_amount_").trim();
            String cr = dataSet.getString("cr_amount_").trim();

            // 验证必须填入数字
            if (!Utils.isEmpty(dr) && Utils.isNotNumeric(dr)) {
                rm.setMessage("借方金额必须是数字！");
                this.getResponse().getWriter().print(rm);
                return;
            }
            if (!Utils.isEmpty(cr) && Utils.isNotNumeric(cr)) {
                rm.setMessage("贷方金额必须是数字！");
                this.getResponse().getWriter().print(rm);
                return;
            }

            // Empty text becomes 0, so a debit of "100" with an empty credit gives 100 and 0.
            double drValue = Utils.isEmpty(dr) ? 0d : Double.valueOf(dr);
            double crValue = Utils.isEmpty(cr) ? 0d : Double.valueOf(cr);

            // 借贷金额必须且只能有一方非零
            if (drValue == 0 && crValue == 0) {
                rm.setMessage("借方和贷方金额不能全为零！");
                this.getResponse().getWriter().print(rm);
                return;
            } else if (drValue != 0 && crValue != 0) {
                rm.setMessage("借方和贷方金额不能全不为零！");
                this.getResponse().getWriter().print(rm);
                return;
            }
            // Only it_, summary, account, object and item codes plus the parsed amounts are sent;
            // name columns and cash-flow codes are not part of the save.
            ds.append();
            ds.setValue("it_", dataSet.getString("it_"));
            ds.setValue("subject_", dataSet.getString("subject_"));
            ds.setValue("acc_code_", dataSet.getString("acc_code_"));
            ds.setValue("obj_code_", dataSet.getString("obj_code_"));
            ds.setValue("item_code_", dataSet.getString("item_code_"));
            ds.setValue("dr_amount_", drValue);
            ds.setValue("cr_amount_", crValue);
        }
        ServiceSign saveSvr = FinanceServices.SvrSourceRecords.saveSourceDetail.callLocal(this, ds);
        // result is set to true only on success; a failure keeps the default result and carries
        // the service's message.
        if (saveSvr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(saveSvr.dataOut().message());
        }
        this.getResponse().getWriter().print(rm);
    }

    /**
     * Adds a draft line through the service, stores the outcome in the details buffer and
     * redirects to details with the same source_class_ and tb_no_, so that page reloads the
     * document and shows the message once.
     */
    public IPage appendDetail() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.details")) {
            String sourceClass = this.getRequest().getParameter("source_class_");
            String tbNo = this.getRequest().getParameter("tb_no_");
            ServiceSign opSvr = FinanceServices.SvrSourceRecords.appendDetail.callLocal(this,
                    DataRow.of("source_class_", sourceClass,
                            "tb_no_", tbNo));
            if (opSvr.isFail()) {
                buff.setValue("msg", opSvr.message());
            } else {
                buff.setValue("msg", "增加明细成功！");
            }
            return new RedirectPage(this, "FrmSourceRecords.details")
                    .put("tb_no_", tbNo)
                    .put("source_class_", sourceClass);
        }
    }

    /**
     * Deletes the line named by it_ and returns to details in the same way, with the outcome in
     * the details buffer.
     */
    public IPage deleteDetail() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.details")) {
            String sourceClass = this.getRequest().getParameter("source_class_");
            String tbNo = this.getRequest().getParameter("tb_no_");
            String it = this.getRequest().getParameter("it_");
            ServiceSign opSvr = FinanceServices.SvrSourceRecords.deleteDetail.callLocal(this,
                    DataRow.of("source_class_", sourceClass,
                            "tb_no_", tbNo,
                            "it_", it));
            if (opSvr.isFail()) {
                buff.setValue("msg", opSvr.message());
            } else {
                buff.setValue("msg", "删除明细成功！");
            }
            return new RedirectPage(this, "FrmSourceRecords.details")
                    .put("tb_no_", tbNo)
                    .put("source_class_", sourceClass);
        }
    }

    /**
     * Moves the line named by it_ one step and returns to details with the outcome message.
     */
    public IPage updateIt() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSourceRecords.details")) {
            String sourceClass = this.getRequest().getParameter("source_class_");
            String tbNo = this.getRequest().getParameter("tb_no_");
            String it = this.getRequest().getParameter("it_");
            // isUP is true only for "1", the value the move-up link sends; "0" from move-down and
            // anything else mean down.
            boolean isUP = "1".equals(this.getRequest().getParameter("isUP_"));
            ServiceSign opSvr = FinanceServices.SvrSourceRecords.updateDetailIt.callLocal(this,
                    DataRow.of("source_class_", sourceClass,
                            "tb_no_", tbNo,
                            "it_", it,
                            "isUP_", isUP));
            if (opSvr.isFail()) {
                buff.setValue("msg", opSvr.message());
            } else {
                buff.setValue("msg", "移动明细成功！");
            }
            return new RedirectPage(this, "FrmSourceRecords.details")
                    .put("tb_no_", tbNo)
                    .put("source_class_", sourceClass);
        }
    }

    /**
     * Delegates the call to callDefault with the given function id.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes text for an HTML attribute, covering both quote styles because the remark input uses
     * single quotes. null becomes an empty string. For example, a'b becomes a&#39;b.
     */
    private static String escapeAttribute(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        // Each character is handled once, so an entity already emitted is never escaped again; for
        // example <& becomes &lt;&amp;.
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }
}
