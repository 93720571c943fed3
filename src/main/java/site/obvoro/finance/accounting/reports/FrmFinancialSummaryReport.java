/*
 * Shows a yearly company financial summary, one row per month (tonnage, income, cost, profit,
 * receivables, payables), and a per-department detail for one month, each with an Excel export
 * link. execute builds a search form backed by a per-user memory buffer and first checks for an
 * unfinished queued calculation group for the chosen year and group company. It then calls the
 * summary service locally, or remotely for another company of the group, and renders a chunk list
 * on phones or a grid elsewhere. If nothing comes back it starts one recalculation per query and
 * redirects to itself. recalculate and execute pass status text through the buffer key "msg",
 * which execute shows once and then clears.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.MessageGroupRecord;
import cn.cerc.db.queue.sqlmq.SqlmqGroup;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.fpl.FplCommonServices;
import site.obvoro.common.queue.forms.MessageQueueView;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup, so the form keeps no
 * instance state between requests; all carried-over values live in the memory buffers.
 */
@Webform(module = "TAcc", name = "运单财务汇总报表", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2024-04-01")
public class FrmFinancialSummaryReport extends CustomForm {

    /**
     * Returns either the queue progress view, an error message page, a redirect after triggering a
     * recalculation, or the rendered summary; the buffer is closed by try-with-resources on every
     * one of these exits.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        // 帮助
        var toolBar = page.getToolBar(this);
        var baseSheet = new UISheetHelp(toolBar);
        baseSheet.addLine("查看财务汇总数据");
        // recalculate opens the buffer under getClass().getSimpleName(), which is this same
        // literal, so the "msg" value it writes is the one read at the end of this method.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmFinancialSummaryReport")) {
            var search = new VuiForm(page.getContent());
            // 默认参数
            var headIn = new DataRow();
            // Current year is only the starting value; readAll below can replace it from the
            // request or the buffer.
            headIn.setValue("year_", new FastDate().getYear());
            search.dataRow(headIn);
            search.strict(false);
            search.buffer(buff);
            search.action(FrmFinancialSummaryReport.class.getSimpleName());
            search.templateId(FrmFinancialSummaryReport.class.getSimpleName() + "execute");
            var formStyle = search.defaultStyle();
            // The year field requires exactly four digits, so an empty or malformed year is
            // stopped by the form pattern before a search is meant to run.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(
                            formStyle.getString("年份", "year_")
                                    .patten("\\d{4}")
                                    .placeholder("yyyy")
                                    .required(true)
                    )
            );
            var groupToken = new GroupToken(this);
            // 公司选择
            if (groupToken.isGroupCorp()) {
                // LinkedHashMap keeps insertion order, so the list shows the own company first,
                // then the group's companies, then the empty key meaning all companies; a
                // duplicate own code from getCorpMap keeps its first position but takes the later
                // label.
                Map<String, String> corpNoMap = new LinkedHashMap<>();
                corpNoMap.put(this.getCorpNo(), "本部");
                corpNoMap.putAll(ObvoroCommon.getCorpMap(this, this.getCorpNo()));
                corpNoMap.put("", "所有公司");
                search.addBlock(
                        formStyle.getString("公司", "corp_no_").toMap(corpNoMap)
                );
            }
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            // Falls back to the logged-in company when the token carries no group company number,
            // so the project name is never built from an empty company.
            final String groupCorpNo = groupToken.getCorpNo().orElse(this.getCorpNo());
            // With year_ Y and group company A01 the project name is 财务汇总数据计算Y(A01); the queue
            // lookup below and the recalculation key both depend on this exact text.
            var project = String.format("%s%s(%s)", "财务汇总数据计算", headIn.getString("year_"), groupCorpNo);
            // 检查是否有进行中的任务
            Optional<MessageGroupRecord> groupRecordOpt = SqlmqGroup.getLastGroupCode(project, null);
            // A group record that exists but whose executeStatus is false makes the page show the
            // queue progress instead of a report that may be half computed.
            if (groupRecordOpt.isPresent() && !groupRecordOpt.get().executeStatus()) {
                return MessageQueueView.showMessageGroup(this, page, project, groupRecordOpt.get());
            }
            DataSet dataOut;
            // 集团公司并且查看的是其他公司的数据
            if (groupToken.isGroupCorp() && !Utils.isEmpty(headIn.getString("corp_no_")) && !this.getCorpNo().equals(headIn.getString("corp_no_"))) {
                var svr = FplCommonServices.SvrFinancialSummaryReport.search.callRemote(new RemoteToken(this, headIn.getString("corp_no_")), headIn);
                if (svr.isFail()) {
                    return page.setMessage(svr.message());
                }
                dataOut = svr.dataOut();
                // The export link carries this call's service id and export key, so the Excel file
                // reproduces the same query.
                this.exportUI(toolBar, svr, false);
            } else {
                var svr = FplCommonServices.SvrFinancialSummaryReport.search.callLocal(this, headIn);
                if (svr.isFail()) {
                    return page.setMessage(svr.message());
                }
                dataOut = svr.dataOut();
                this.exportUI(toolBar, svr, false);
            }
            // 若没有获取到数据则重新计算，并自动刷新页面（同一查询只自动计算一次）
            final String recalcKey = project + headIn.getString("corp_no_");
            // Comparing against the stored key stops a redirect loop: if the data is still empty
            // after the recalculation, the next visit sees the same key and renders the empty
            // report.
            if (dataOut.eof() && !recalcKey.equals(buff.getString("recalc_"))) {
                // 重新计算
                if (Utils.isEmpty(headIn.getString("year_"))) {
                    // Without a year there is nothing to calculate; the message is shown on this
                    // page directly.
                    return page.setMessage("计算年份不允许为空！");
                }
                // The key is stored before calling the service so that even a failed recalculation
                // is not retried automatically on the redirect.
                buff.setValue("recalc_", recalcKey);
                var svr = FplCommonServices.SvrFinancialSummaryReport.recalculate.callLocal(this, DataRow.of("year_", headIn.getString("year_")));
                if (svr.isFail()) {
                    // The failure text is kept in the buffer because the redirect below discards
                    // this page; the next execute shows it.
                    buff.setValue("msg", svr.message());
                }
                // Redirecting re-enters execute, which runs the search again against the
                // recalculated data.
                return new RedirectPage(this, this.getClass().getSimpleName());
            }

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                var blockStyle = chunk.defaultStyle();
                var chunkStyleCommon = new SsrChunkStyleCommon();
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString2("年月", "ym_"));
                // 明细链接
                block1.slot2(chunkStyleCommon.getCustomString("", "",
                        () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmFinancialSummaryReport.deptDetail");
                            url.putParam("ym_", dataOut.getString("ym_"));
                            // Passes the selected company, not the row's company, so deptDetail
                            // repeats the same local or remote choice as this page.
                            url.putParam("corp_no_", headIn.getString("corp_no_"));
                            return dataOut.getString("ym_").contains("合计") ? "" : String.format("<a href=\"%s\">%s</a>", url.getUrl(), "明细");
                        }));
                // 吨位/营业收入
                var block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowNumber("吨位", "tonnage_"));
                block2.slot1(blockStyle.getRowNumber("营业收入", "income_amount_"));
                // 成本/利润
                var block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowNumber("成本", "cost_amount_"));
                block3.slot1(blockStyle.getRowNumber("利润", "profit_"));
                // 应收/应付
                var block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber("应收款", "cr_amount_"));
                block4.slot1(blockStyle.getRowNumber("应付款", "cp_amount_"));
            } else {
                // Non-phone clients get a grid with the same columns as the phone chunk, plus a
                // configurable template id so column settings can be loaded per form.
                VuiGrid grid = new VuiGrid(page.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                var gridStyle = grid.defaultStyle();
                var gridCommonStyle = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt()).display(0);
                grid.addBlock(gridStyle.getString("年月", "ym_", 4));
                grid.addBlock(gridStyle.getDouble("吨位", "tonnage_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getDouble("营业收入", "income_amount_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getDouble("成本", "cost_amount_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getDouble("利润", "profit_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getDouble("应收款", "cr_amount_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getDouble("应付款", "cp_amount_").align(AlginEnum.right));

                // 操作
                grid.addBlock(gridCommonStyle.getCustomString("查看", "",
                        () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmFinancialSummaryReport.deptDetail");
                            url.putParam("ym_", dataOut.getString("ym_"));
                            url.putParam("corp_no_", headIn.getString("corp_no_"));
                            return dataOut.getString("ym_").contains("合计") ? "" : String.format("<a href=\"%s\">%s</a>", url.getUrl(), "明细");
                        }, 2)).display(0);
                grid.loadConfig(this);
            }
            // The recalculation link carries the year currently in the form, which recalculate
            // reads from the request.
            var urlSheet = new UISheetUrl(toolBar);
            urlSheet.addUrl().setName("重新计算")
                    .setSite("FrmFinancialSummaryReport.recalculate")
                    .putParam("year_", headIn.getString("year_"));

            // Shows a pending buffer message once, then blanks it so a later refresh does not
            // repeat it.
            final String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Adds one export link to the toolbar; isDetail picks the detail route used by deptDetail,
     * otherwise the summary route used by execute.
     */
    private void exportUI(UIToolbar toolBar, ServiceSign svr, boolean isDetail) {
        var exportSheet = new UISheetExportUrl(toolBar);
        var url = exportSheet.addUrl();
        if (isDetail) {
            url.setSite("FrmFinancialSummaryReport.exportDetail");
        } else {
            url.setSite("FrmFinancialSummaryReport.export");
        }
        url.setName("导出到Excel")
                .putParam("service", svr.id())
                .putParam("exportKey", svr.getExportKey());
    }

    /**
     * Hands the export to the Excel export queue under the summary page key and this route; the
     * service and export key come from the link built in exportUI.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmFinancialSummaryReport", "FrmFinancialSummaryReport.export");
    }

    /**
     * Same as export but under the detail page key and the detail export route.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmFinancialSummaryReport.deptDetail", "FrmFinancialSummaryReport.exportDetail");
    }

    /**
     * Manual recalculation from the toolbar link: it always redirects back to execute and leaves
     * its outcome in the shared buffer's "msg" key, either the empty-year error, 操作成功, or the
     * service's failure text.
     */
    public IPage recalculate() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), this.getClass().getSimpleName())) {
            final String year = this.getRequest().getParameter("year_");
            // 重新计算
            if (Utils.isEmpty(year)) {
                buff.setValue("msg", "计算年份不允许为空！");
                return new RedirectPage(this, this.getClass().getSimpleName());
            }
            // Only the year is sent, and the call is always local; the buffer key "recalc_" is
            // left untouched, so execute's one-time automatic recalculation is not affected.
            var svr = FplCommonServices.SvrFinancialSummaryReport.recalculate.callLocal(this, DataRow.of("year_", year));
            buff.setValue("msg", svr.isOk() ? "操作成功" : svr.message());
            return new RedirectPage(this, this.getClass().getSimpleName());
        }
    }

    /**
     * Shows per-department rows for one month, opened from the month links in execute, with its
     * own buffer name so its fields do not mix with the summary page's.
     */
    public IPage deptDetail() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("明细");
        // 帮助
        var toolBar = page.getToolBar(this);
        var baseSheet = new UISheetHelp(toolBar);
        baseSheet.addLine("查看每月各部门的财务数据");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmFinancialSummaryReport.deptDetail")) {
            // Month and company start from the buffer values read through page.getValue; readAll
            // below can override them with what was submitted.
            final String ym = page.getValue(buff, "ym_");
            final String corpNo = page.getValue(buff, "corp_no_");
            var search = new VuiForm(page.getContent());
            // 默认参数
            var headIn = new DataRow();
            headIn.setValue("ym_", ym);
            headIn.setValue("corp_no_", corpNo);
            search.dataRow(headIn);
            search.strict(false);
            search.buffer(buff);
            search.action("FrmFinancialSummaryReport.deptDetail");
            search.templateId(FrmFinancialSummaryReport.class.getSimpleName() + "deptDetail");
            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSubmitButton());
            // 年月
            search.addBlock(
                            formStyle.getString("年月", "ym_")
                                    .dialog(DialogConfig.showYMDialog())
                                    .patten("\\d{4}\\d{2}")
                                    .required(true)
                                    .placeholder("yyyyMM")
                    ).display(0);
            var groupToken = new GroupToken(this);
            // 公司选择
            if (groupToken.isGroupCorp()) {
                Map<String, String> corpNoMap = new LinkedHashMap<>();
                // Unlike execute, the empty key (all companies) is inserted first here, then the
                // own company, then the rest of the group.
                corpNoMap.put("", "所有公司");
                corpNoMap.put(this.getCorpNo(), "本部");
                corpNoMap.putAll(ObvoroCommon.getCorpMap(this, this.getCorpNo()));
                search.addBlock(
                        formStyle.getString("公司", "corp_no_").toMap(corpNoMap)
                );
            }
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            // Starts as an empty set and is replaced by the service result; both failure paths
            // return before rendering.
            var dataOut = new DataSet();
            // 集团公司并且查看的是其他公司的数据
            if (groupToken.isGroupCorp() && !Utils.isEmpty(headIn.getString("corp_no_")) && !this.getCorpNo().equals(headIn.getString("corp_no_"))) {
                var svr = FplCommonServices.SvrFinancialSummaryReport.searchDeptDetail.callRemote(new RemoteToken(this, headIn.getString("corp_no_")), headIn);
                if (svr.isFail()) {
                    return page.setMessage(svr.message());
                }
                dataOut = svr.dataOut();
                // isDetail true points the export link at exportDetail so the Excel file holds
                // department rows.
                this.exportUI(toolBar, svr, true);
            } else {
                var svr = FplCommonServices.SvrFinancialSummaryReport.searchDeptDetail.callLocal(this, headIn);
                if (svr.isFail()) {
                    return page.setMessage(svr.message());
                }
                dataOut = svr.dataOut();
                this.exportUI(toolBar, svr, true);
            }

            // The phone layout puts index and month in the first block, company, department and
            // tonnage in the second, and income, cost and profit in the third.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                var blockStyle = chunk.defaultStyle();

                // 序号/年月
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString2("年月", "ym_"));
                // 公司/部门/吨位
                var block2 = new VuiBlock310101(chunk);
                block2.slot0(blockStyle.getRowString2("公司", "corp_name_"));
                block2.slot1(blockStyle.getRowString2("部门", "dept_name_"));
                block2.slot2(blockStyle.getNumber("吨位", "tonnage_"));

                // 营业收入/成本/利润
                var block3 = new VuiBlock310101(chunk);
                block3.slot0(blockStyle.getNumber("营业收入", "income_amount_"));
                block3.slot1(blockStyle.getNumber("成本", "cost_amount_"));
                block3.slot2(blockStyle.getNumber("利润", "profit_"));
            } else {
                // The grid uses a separate template id from the summary grid so each page's column
                // configuration is loaded independently.
                VuiGrid grid = new VuiGrid(page.getContent());
                grid.templateId(this.getClass().getSimpleName() + "deptDetail_grid");
                grid.dataSet(dataOut);
                var gridStyle = grid.defaultStyle();
                grid.addBlock(gridStyle.getIt()).display(0);
                grid.addBlock(gridStyle.getString("年月", "ym_", 4));
                grid.addBlock(gridStyle.getString("公司", "corp_name_", 4));
                grid.addBlock(gridStyle.getString("部门", "dept_name_", 4));
                grid.addBlock(gridStyle.getDouble("吨位", "tonnage_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getDouble("营业收入", "income_amount_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getDouble("成本", "cost_amount_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getDouble("利润", "profit_").align(AlginEnum.right));
                grid.loadConfig(this);
            }
        }
        return page;
    }

    /**
     * Lets the base form dispatch a function id to its default handler, which is how routes such
     * as export or deptDetail can be reached.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
