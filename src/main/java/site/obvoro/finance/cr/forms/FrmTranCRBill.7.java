package site.obvoro.finance.cr.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "赵大勇", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    public IPage showAGDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            var header = jspPage.getHeader();
            header.addLeftMenu("TFrmCheckAR", "应收账款汇总表");
            header.setPageTitle("退货明细");
        }
        var toolBar = jspPage.getToolBar(this);
        {
            var section = new UISheetHelp(toolBar);
            section.addLine("查询指定客户的退货明细");
        }
        // The buffer key is per user and per action, so values passed in by the calling page
        // (cusCode, ymFrom, ymTo, childCorpNo) survive reloads and searches of this page until the
        // buffer is replaced.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.showAGDetail")) {
            var cusCode = jspPage.getValue(buff, "cusCode");
            // Without a customer code there is nothing to query, so the page returns with only the
            // message and no search form or data.
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码为空，请重新进入此页面！");
                return jspPage;
            }

            var ymFrom = jspPage.getValue(buff, "ymFrom");
            var ymTo = jspPage.getValue(buff, "ymTo");
            // An empty year-month falls back to the current month, so an entry without a range
            // shows only this month's returns.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            // 获得子公司代码参数
            var childCorpNo = jspPage.getValue(buff, "childCorpNo");

            var search = new VuiForm(jspPage.getContent());
            {
                final var dataIn = new DataRow();
                {
                    search.buffer(buff).dataRow(dataIn).strict(false);
                    search.action("FrmTranCRBill.showAGDetail");
                    search.templateId(this.getClass().getSimpleName() + "_showAGDetail_search");
                    final SsrFormStyleDefault formStyle = search.defaultStyle();
                    {
                        final SsrFormStyleExtends formExtend = new SsrFormStyleExtends();
                        search.addBlock(formExtend.getCustomSearchButton(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)));
                        // The year-month bounds are widened to whole months: the start becomes the
                        // first day of ymFrom and the end the last day of ymTo, so a range from
                        // one month to the same month covers that full month.
                        dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate());
                        dataIn.setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());
                    }

                    final BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                    // When the customer has no cached record, the code itself is shown in place of
                    // the short name.
                    final String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
                    // The name field is read-only and the code is hidden, so the customer cannot
                    // be changed from this form; both are written to the row and the buffer so
                    // they survive the submit.
                    search.addBlock(formStyle.getString("客户简称", "CusCode__name").readonly(true)).display(0);
                    search.addBlock(formStyle.getHiddenField("客户代码", "CusCode_"));
                    dataIn.setValue("CusCode_", cusCode);
                    search.buffer().setValue("CusCode_", cusCode);
                    dataIn.setValue("CusCode__name", cusName);
                    search.buffer().setValue("CusCode__name", cusName);
                }
                search.loadConfig(this);
                // readAll runs after the defaults are set, so submitted dates from the request
                // override the month-based defaults.
                search.readAll(getRequest(), "submit");
            }

            var headIn = search.dataRow();
            DataSet dataSet = new DataSet();
            ServiceSign svr = null;

            // A child company is queried only when a code is given and it differs from the current
            // company; otherwise the local service answers for the current company.
            if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                try {
                    // svr is still null here; the shared helper receives the customer code and the
                    // field name "CusCode_" under which this service expects it.
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn, dataSet, svr, FinanceServices.SvrTranCRBill.getAGDetail, "CusCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                svr = FinanceServices.SvrTranCRBill.getAGDetail.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataSet = svr.dataOut();
            }

            // A final copy is needed because the render lambdas below capture the data set.
            final DataSet dataOut = dataSet;

            var toolbar = jspPage.getToolBar(this);
            var section = new UISheetLine(toolbar);

            double sumAmount = 0;
            double sumTax = 0;
            // Totals are summed over every row before rendering, so they cover the whole result,
            // not just the 2000 rows of one grid page.
            dataOut.first();
            while (dataOut.fetch()) {
                sumAmount += dataOut.getDouble("Amount_");
                sumTax += dataOut.getDouble("Tax_");
            }
            section.setCaption("数据合计");
            new StrongItem(section).setName("总金额").setValue(sumAmount);
            new StrongItem(section).setName("销项税").setValue(sumTax);

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                final SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                final SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // Rows from a child company show the document number as plain text plus the owning
                // company name, since links built here would point into the current company; local
                // rows get document links.
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle.getRowString2("退货单号", "TBNo_").hideTitle(true));
                    VuiBlock1101 block1 = new VuiBlock1101(chunk);
                    block1.slot0(chunkStyle.getRowString2("所属企业", "ChildName"));
                } else {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                    }));
                }

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("退货日期", "TBDate_"));
                block2.slot1(chunkStyle.getString2("退货客户", "RecName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("RecCode_"));
                    return url.getUrl();
                }));
                block2.slot2(chunkStyle2.getCustomString("业务人员", "SalesCode_", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    // Salesperson codes that are empty or end in "0000" are shown as the bare
                    // name; only other codes get a link to the user page.
                    if (Utils.isEmpty(userCode) || userCode.endsWith("0000")) {
                        return dataOut.getString("SalesName_");
                    } else {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                    }
                }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomString("金额", "Amount_", () -> {
                    // The -2 argument sets the rounding of amount and tax to two decimals before
                    // display.
                    return dataOut.getDouble("Amount_", -2) + "";
                }));
                block3.slot1(chunkStyle2.getCustomString("销项税", "Tax_", () -> {
                    return dataOut.getDouble("Tax_", -2) + "";
                }));
                block3.slot2(chunkStyle.getString2("对账单号", "BillNo_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // 数据报表
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // A large page size keeps most results on one grid page.
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                // Child-company rows add the company column and show document and bill numbers as
                // plain strings rather than links.
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, "所属企业", "ChildName", 4);
                    new StringField(grid, "退货单号", "TBNo_", 6);
                } else {
                    new TBLinkField(grid, "退货单号", "TBNo_");
                }
                new DateField(grid, "退货日期", "TBDate_", 5);
                new CusField(grid, "退货客户", "RecCode_", "RecName");
                new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
                new DoubleField(grid, "金额", "Amount_", 4).setFormat("#,##0.00");
                new DoubleField(grid, "销项税", "Tax_", 4).setFormat("#,##0.00");
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, "对账单号", "BillNo_", 6);
                } else {
                    new TBLinkField(grid, "对账单号", "BillNo_");
                }
                var line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_");
                // The remark cell spans every master-line column but the blank first one, so its
                // width follows the number of columns added above.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark line is hidden for rows whose remark is empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(grid.dataSet().getString("Remark_"))));
            }
        }
        return jspPage;
    }

    /**
     * Same flow as showAGDetail for adjustment documents, but the customer travels in the
     * DeptCode_ field and only OriAmount_ is totalled.
     */
    public IPage showRADetail() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            var header = jspPage.getHeader();
            header.addLeftMenu("TFrmCheckAR", "应收账款汇总表");
            header.setPageTitle("调整明细");
        }
        var toolBar = jspPage.getToolBar(this);
        {
            var section = new UISheetHelp(toolBar);
            section.addLine("查询指定客户的调整明细");
        }
        // Uses its own buffer key, so values stored for the returns page do not fill this one.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.showRADetail")) {
            var cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码为空，请重新进入此页面！");
                return jspPage;
            }
            var ymFrom = jspPage.getValue(buff, "ymFrom");
            var ymTo = jspPage.getValue(buff, "ymTo");
            // An empty year-month falls back to the current month.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            // 获得子公司代码参数
            var childCorpNo = jspPage.getValue(buff, "childCorpNo");

            var search = new VuiForm(jspPage.getContent());
            {
                final var dataIn = new DataRow();
                {
                    search.action("FrmTranCRBill.showRADetail");
                    search.buffer(buff).dataRow(dataIn).strict(false);
                    search.templateId(this.getClass().getSimpleName() + "_showRADetail_search");
                    final SsrFormStyleDefault formStyle = search.defaultStyle();
                    {
                        final SsrFormStyleExtends formExtend = new SsrFormStyleExtends();
                        search.addBlock(formExtend.getCustomSearchButton(formStyle.getDateRange("起始日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)));
                        // Month bounds become the first day of ymFrom and the last day of ymTo.
                        dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate());
                        dataIn.setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());
                    }

                    final BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                    final String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

                    // The adjustment service takes the customer under DeptCode_, so the read-only
                    // name and hidden code use that field instead of CusCode_.
                    search.addBlock(formStyle.getString("客户简称", "DeptCode__name").readonly(true)).display(0);
                    search.addBlock(formStyle.getHiddenField("客户代码", "DeptCode_"));
                    dataIn.setValue("DeptCode_", cusCode);
                    search.buffer().setValue("DeptCode_", cusCode);
                    dataIn.setValue("DeptCode__name", cusName);
                    search.buffer().setValue("DeptCode__name", cusName);
                }
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
            }

            var headIn = search.dataRow();
            DataSet dataSet = new DataSet();
            ServiceSign svr = null;

            // Only a non-empty child code that differs from the current company switches to the
            // child query.
            if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                try {
                    // The field name "DeptCode_" tells the helper where this service expects the
                    // customer code.
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn, dataSet, svr, FinanceServices.SvrTranCRBill.getRADetail, "DeptCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                svr = FinanceServices.SvrTranCRBill.getRADetail.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataSet = svr.dataOut();
            }

            // Captured by the render lambdas below, so it must not be reassigned after this point.
            var dataOut = dataSet;

            var toolbar = jspPage.getToolBar(this);
            var section = new UISheetLine(toolbar);

            double sumAmount = 0;
            // The total is summed over the whole result before rendering.
            dataOut.first();
            while (dataOut.fetch()) {
                sumAmount += dataOut.getDouble("OriAmount_");
            }
            section.setCaption("数据合计");
            new StrongItem(section).setName("总金额").setValue(sumAmount);

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                final SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                final SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    VuiBlock3201 block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot2(chunkStyle.getRowString2("单据编号", "TBNo_").hideTitle(true));
                    VuiBlock1101 block1 = new VuiBlock1101(chunk);
                    block1.slot0(chunkStyle.getRowString2("所属企业", "ChildName"));
                } else {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                    }));
                }

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                block2.slot1(chunkStyle2.getCustomString("业务人员", "SalesCode_", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    // Empty salesperson codes or codes ending in "0000" show the name without a
                    // link.
                    if (Utils.isEmpty(userCode) || userCode.endsWith("0000")) {
                        return dataOut.getString("SalesName_");
                    } else {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                    }
                }));
                block2.slot2(chunkStyle2.getCustomString("金额", "OriAmount_", () -> {
                    // Amount is rounded to two decimals for display.
                    return dataOut.getDouble("OriAmount_", -2) + "";
                }));

                VuiBlock1201 block3 = new VuiBlock1201(chunk);
                block3.slot0(chunkStyle.getString2("对账单号", "BillNo_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // 数据报表
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                // Child-company rows show plain text plus the owning company; local rows show
                // links.
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, "所属企业", "ChildName", 4);
                    new StringField(grid, "单据编号", "TBNo_", 6);
                } else {
                    new TBLinkField(grid, "单据编号", "TBNo_");
                }
                new DateField(grid, "单据日期", "TBDate_", 5);
                new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
                new DoubleField(grid, "金额", "OriAmount_", 4).setFormat("#,##0.00");
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    new StringField(grid, "对账单号", "BillNo_", 6);
                } else {
                    new TBLinkField(grid, "对账单号", "BillNo_");
                }
                var line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_", 2).setReadonly(true);
                // The remark cell spans all master columns except the leading blank one.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark line appears only for rows with a non-empty remark.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
        }
        return jspPage;
    }

}
