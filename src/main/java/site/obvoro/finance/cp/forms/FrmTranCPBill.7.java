package site.obvoro.finance.cp.forms;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;

import java.io.IOException;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.cp.services.SvrTranCPBill;

/**
 * Supplier payable statement form. Each detail page is scoped to one supplier code held in the
 * per-user page buffer, and desktop and phone clients get different layouts of the same service
 * rows.
 */
@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三",
        name = "张三",
        date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {

    /**
     * 调整明细
     */
    public IPage showPADetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", " 应付账款汇总表");
        header.setPageTitle("调整明细");
        // 工具栏
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询指定供应商的调整明细");

        // The buffer is keyed by user and by this method's name, so remembered search values stay
        // separate per user and per page. try-with-resources closes it on every return path,
        // including the early ones.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.showPADetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showPADetail");
            String supCode = jspPage.getValue(buff, "supCode");
            // Without a supplier code the query has nothing to filter on, so the page shows only
            // the message and builds no search result.
            if ("".equals(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            // Falls back to the code itself when no short name is cached, so the name field is
            // never left unset.
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            // 供应商简称
            CodeNameField fdSupName = new CodeNameField(search, "供应商简称", "DeptCode_");
            fdSupName.setReadonly(true);
            // Written to both the current record and the buffer. The current record shows the
            // value on this request, and the buffer keeps it for the next submit of this form.
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // An empty start defaults to the current year-month, so the first visit covers this
            // month.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Converts the year-month to the first day of that month. A year-month in April 2024
            // gives 2024-04-01.
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            // Converts to the last day of the month. A year-month in April 2024 gives 2024-04-30,
            // and February 2024 gives 2024-02-29.
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // Runs after the defaults are placed, so the submitted form values are read into the
            // search record on top of them.
            search.readAll();

            // The service receives the search record as built above, carrying the supplier code
            // and both dates.
            ServiceSign svr = FinanceServices.SvrTranCPBill.getPADetail.callLocal(this,
                    search.current());
            // On failure only the service message is shown and no total or list is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0.0D;
            // Moves the cursor back to the start so the loop sums every row. An empty result gives
            // a total of 0.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount = totalAmount + dataOut.getDouble("OriAmount_");
            }
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("总金额").setValue(totalAmount);

            // Phone clients get stacked card blocks. Other clients get a paged grid over the same
            // data.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // Non-strict mode, as the blocks below read several fields through custom lambdas.
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style1.getIt());
                    // The lambda reads the row the chunk is rendering at that moment, so it runs
                    // once per row.
                    block.slot1(style2.getCustomString("", "TBNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                    }));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style1.getRowString2("单据类型", "TBName_"));
                    block.slot1(style2.getCustomRowString("单据日期", "TBDate_",
                            () -> dataOut.getDatetime("TBDate_").getDate()));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style2.getCustomRowString("业务人员", "SalesCode_", () -> {
                        UrlRecord url = new UrlRecord();
                        String userCode = dataOut.getString("SalesCode_");
                        // A user link target is set only for a non-empty code that does not end in
                        // "0000". Otherwise the anchor still prints the name, but with the bare
                        // URL of an empty record.
                        if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                            url.setSite("UserInfo");
                            url.putParam("code", userCode);
                            url.setTarget("_blank");
                        }
                        return String.format("<a href='%s'>%s</a>", url.getUrl(),
                                dataOut.getString("SalesName_"));
                    }));
                    block.slot1(style1.getRowNumber("金额", "OriAmount_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(style1.getRowString2("对账单号", "BillNo_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(style1.getRowString2("备注", "Remark_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // A page size of 2000 keeps a normal supplier's rows on one page, matching the
                // single total shown above.
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, "对账批号", "TBNo_");
                col1.setShortName("");
                // 单据类型
                new StringField(grid, "单据类型", "TBName_", 6);
                // 单据日期
                new DateField(grid, "单据日期", "TBDate_");
                new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
                // 金额
                new DoubleField(grid, "金额", "OriAmount_", 4).setFormat("#,##0.00");
                // 对账单号
                StringField col6 = new StringField(grid, "对账单号", "BillNo_", 5);
                col6.setAlign("center");
                // The second grid line holds the remark under each row. Its first cell is an empty
                // spacer column.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                // 备注
                new StringField(line1, "备注", "Remark_", 2).setReadonly(true);
                // The remark cell spans the master line's field count minus the spacer column.
                // With 7 master fields it spans 6.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // Evaluated per row before output, so rows with an empty remark get no second
                // line.
                grid.setBeforeOutput((line) -> line
                        .setVisible(!"".equals(grid.dataSet().getString("Remark_"))));// 备注为空隐藏
            }
        }

        return jspPage;
    }

    /**
     * 支付明细
     */
    public IPage showAPDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", " 应付账款汇总表");
        header.setPageTitle("支付明细");

        // 工具栏
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询指定供应商的支付明细");

        // Same buffer scheme as the adjustment page, but keyed by this method's name, so the two
        // pages remember their searches separately.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.showAPDetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showAPDetail");
            String supCode = jspPage.getValue(buff, "supCode");
            // Same rule as the adjustment page: without a supplier code nothing is queried.
            if ("".equals(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            // 供应商简称
            CodeNameField fdSupName = new CodeNameField(search, "供应商简称", "ObjCode_");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo =jspPage.getValue(buff, "ymTo");
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Same month-boundary rule as the adjustment page. A start in April 2024 becomes
            // 2024-04-01, and an end in April 2024 becomes 2024-04-30.
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            ServiceSign svr = FinanceServices.SvrTranCPBill.getAPDetail.callLocal(this,
                    search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0.0D;
            // Rewinds before summing, so every payment row counts once. An empty set totals 0.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount = totalAmount + dataOut.getDouble("OriAmount_");
            }
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("总金额").setValue(totalAmount);

            // The phone layout shows the same columns as the grid below, arranged in blocks.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style1.getIt());
                    block.slot1(style2.getCustomString("", "TBNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                    }));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style2.getCustomRowString("付款日期", "TBDate_",
                            () -> dataOut.getDatetime("TBDate_").getDate()));
                    block.slot1(style1.getRowString2("账户名称", "BankName_"));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style1.getRowNumber("金额", "OriAmount_"));
                    block.slot1(style1.getRowString2("对账单号", "BillNo_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(style1.getRowString2("备注", "Remark_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Same 2000-row page size, so the list and the toolbar total cover the same rows
                // on a normal query.
                grid.getPages().setPageSize(2000);
                new ItField(grid);

                TBLinkField col1 = new TBLinkField(grid, "付款单号", "TBNo_");
                col1.setShortName("");
                new DateField(grid, "付款日期", "TBDate_");
                new StringField(grid, "账户名称", "BankName_", 6);
                // 金额
                new DoubleField(grid, "金额", "OriAmount_", 4).setFormat("#,##0.00");
                // 对账单号
                StringField col6 = new StringField(grid, "对账单号", "BillNo_", 5);
                col6.setAlign("center");
                new StringField(grid, "备注", "Remark_", 6);
            }
        }
        return jspPage;
    }

    /**
     * 上传文件
     */
    public IPage uploadFile() {
        // Upload handling is delegated to the shared upload form. The form id ties stored files to
        // this form.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        // Breadcrumb entries must be added before execute builds the page.
        build.addMenuPath("FrmTranCPBill", "应付对账单");
        build.addMenuPath("FrmTranCPBill.modify", "修改应付对账单");
        build.setFormId("FrmTranCPBill");
        // Called on every upload entry point before the delegated action, so all three treat the
        // status the same way.
        build.isNewStatusEnum();
        return build.execute();
    }

    /**
     * Receives the file submit. Upload and IO errors pass to the caller unhandled.
     */
    public IPage upload() throws FileUploadException, IOException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmTranCPBill");
        build.isNewStatusEnum();
        return build.upload();
    }

    /**
     * Uses the same form id as the upload, so it acts on files stored for this form.
     */
    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmTranCPBill");
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    public IPage setExecuteCustomGrid(){
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranCPBill", "应收对账单");
        page.addMenuPath("FrmTranCPBill.modify", "修改");
        // The custom grid settings are attached to the modify page, and the action posts back to
        // this method.
        page.setOwnerPage("FrmTranCPBill.modify");
        page.setAction("FrmTranCPBill.setExecuteCustomGrid");
        page.call();
        return page;
    }

}
