/*
 * Builds a voucher-detail query page for one account code over a month range, plus an Excel export
 * entry point. execute reads the search form (account code, begin and end year-month), stops with
 * a message when the code is empty, then calls the local GetAccBookDetail service. The month range
 * is widened to the first and last day, and "*" is appended to the code. The returned dataset is
 * shown as stacked blocks on phones or as a grid with an optional remark line elsewhere. The
 * toolbar export link passes the service id, export key and account code on to export.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "凭证明细查询2008版", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-10-20")
public class TWebAccDocuments extends CustomForm {

    @Override
    public IPage execute() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        // Title
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchAccBookAll", "科目余额查询");
        header.setPageTitle("凭证明细查询");
        // The per-user buffer is keyed by user code and form name, so values saved here (default
        // months, pending message) are seen on the next request; try-with-resources closes it when
        // the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TWebAccDocuments"})) {
            // 面板
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form is bound to that buffer and to a fresh row, which holds every value read
            // below.
            search.buffer(buff).action("TWebAccDocuments").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // 科目代码
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("科目代码", "accCode").placeholder("科目代码不允许为空！")));
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 开始期间
            search.addBlock(style.getDate("起始年月", "beginYM").setKind(DatetimeKindEnum.YearMonth)) //
                    .display(ViewDisplay.强制显示.ordinal());
            // Preset to the current year-month before loadConfig and readAll run, so a submitted
            // value can take its place.
            search.dataRow().setValue("beginYM", new FastDate().getYearMonth());

            // 截止期间
            search.addBlock(style.getDate("截止年月", "endYM").setKind(DatetimeKindEnum.YearMonth)) //
                    .display(ViewDisplay.强制显示.ordinal());
            search.dataRow().setValue("endYM", new FastDate().getYearMonth());

            // 填充面板
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // All three values are read from the form row after readAll, so they reflect the
            // request or the buffer rather than only the presets.
            String accCode = search.dataRow().getString("accCode");
            String beginYM = search.dataRow().getString("beginYM");
            String endYM = search.dataRow().getString("endYM");

            // With no account code the page carries only the message, and no service call or
            // toolbar is built.
            if ("".equals(accCode)) {
                jspPage.setMessage("科目代码不允许为空！");
                return jspPage;
            }

            // Fallback when the form still yields an empty month: the current month is used and is
            // written to both the buffer and the page so the next view shows it.
            if ("".equals(beginYM)) {
                beginYM = new Datetime().getYearMonth();
                buff.setValue("beginYM", beginYM);
                jspPage.add("beginYM", beginYM);
            }
            if ("".equals(endYM)) {
                endYM = new Datetime().getYearMonth();
                buff.setValue("endYM", endYM);
                jspPage.add("endYM", endYM);
            }
            // Expands months to dates; a begin of March and an end of May give a range from the
            // start of March to the end of May.
            String TBDateFm = new Datetime(beginYM).toMonthBof().toString();
            String TBDateTo = new Datetime(endYM).toMonthEof().toString();
            // 查询科目明细
            ServiceSign svr = FinanceServices.TAppAccType2.GetAccBookDetail.callLocal(this, DataRow.of(
                    "YM_", beginYM, "TBDateFm", TBDateFm, "TBDateTo", TBDateTo, "AccCode_", accCode + "*"));
            // YM_ carries only the begin month, while TBDateFm/TBDateTo carry the full date range;
            // on failure the service message is shown and nothing is rendered.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 查询
            DataSet dataOut = svr.dataOut();
            // Phones get one stacked card per record; other clients get a table grid.
            if (getClient().isPhone()) {// 手机
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                // 序 科目名
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getString2("科目名称", "Name_").hideTitle(true));
                // 凭证单号
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(blockStyle.getRowString2("凭证单号", "TBNo_") //
                        .url(() -> {
                            // The lambda reads dataOut's current record, so each link holds the
                            // TBNo_ and PIt_ of whichever row is current when the URL is built,
                            // joined as "TBNo_-PIt_".
                            UrlRecord urlRecord = new UrlRecord();
                            urlRecord.setSite("TFrmAccBook.modify");
                            urlRecord.putParam("tbNo", dataOut.getString("TBNo_") + "-" + dataOut.getString("PIt_"));
                            return urlRecord.getUrl();
                        }));
                // 摘要
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(blockStyle.getRowString2("摘要", "Desc_"));
                // 期初余额、借方发生额
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowNumber("期初余额", "InitAmount_"));
                block4.slot1(blockStyle.getRowNumber("借方发生额", "DrAmount_"));
                // 贷方发生额、损益结转
                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(blockStyle.getRowNumber("贷方发生额", "CrAmount_"));
                block5.slot1(blockStyle.getRowNumber("损益结转", "ProfitAmount_"));
                // 期末余额
                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(blockStyle.getRowNumber("期末余额", "EndAmount_"));
                // 备注
                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(blockStyle.getRowString2("备注", "Remark_"));
            } else {// 电脑
                // 数据表
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "科目名称", "Name_", 8).setShortName("");
                StringField col2 = new StringField(grid, "凭证单号", "TBNo_", 6);
                // Unlike the phone branch, the grid passes each record in, and the link is built
                // from that record's voucher number and PIt_.
                col2.createUrl((record, urlRecord) -> {
                    urlRecord.setSite("TFrmAccBook.modify");
                    urlRecord.putParam("tbNo", record.getString("TBNo_") + "-" + record.getString("PIt_"));
                });
                new StringField(grid, "摘要", "Desc_", 6);
                new DoubleField(grid, "期初余额", "InitAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, "借方发生额", "DrAmount_", 8).setFormat("#,##0.##");
                new DoubleField(grid, "贷方发生额", "CrAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, "损益结转", "ProfitAmount_", 6).setFormat("#,##0.##");
                new DoubleField(grid, "期末余额", "EndAmount_", 6).setFormat("#,##0.##");

                // 新增行：备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_", 2).setReadonly(true);
                // Before each line is output, it is shown only when the current record's Remark_
                // is non-empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
                // The blank cell takes the first column, so the remark spans the rest: the master
                // line has 9 fields (sequence, name, voucher number, summary, five amounts),
                // giving a span of 8.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                jspPage.add("grid", grid);
            }
            // 导航列
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("凭证明细查询");

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            // The export URL targets this form's export method, and the account code is read back
            // from the request there.
            url.setSite("TWebAccDocuments.export").setName("导出到Excel");
            url.putParam("service", svr.id()).putParam("exportKey", svr.getExportKey())
                    .putParam("accCode", accCode);

            // 显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export; with accCode "1001" the form id becomes
     * "TWebAccDocuments?accCode=1001", and a null or empty code leaves the bare form name.
     */
    public IPage export() throws WorkingException {
        String formId = "TWebAccDocuments";
        String accCode = getRequest().getParameter("accCode");
        if (!Utils.isEmpty(accCode)) {
            formId += "?accCode=" + accCode;
        }
        return new ExportExcelQueue(this).export(formId, "TWebAccDocuments", "TWebAccDocuments.export");

    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatch by function id is delegated entirely to the base class.
        return super.callDefault(funcId);
    }

}
