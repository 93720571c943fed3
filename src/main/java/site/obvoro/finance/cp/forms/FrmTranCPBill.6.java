package site.obvoro.finance.cp.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.cp.services.SvrTranCPBill;

/**
 * Form for supplier payable reconciliation detail pages. Each page is opened from the payables
 * summary and needs a supplier code.
 */
@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {

    /**
     * Purchase detail for one supplier over a date range, with totals for amount, tax and
     * reconciled amount. Phones get block cards and other clients get a grid.
     */
    public IPage showABDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        {// 自定义 Header 事项
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmCheckAP", " 应付账款汇总表");
            header.setPageTitle("进货明细");
        }

        // 帮助区
        UIToolbar toolBar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine("查询指定供应商的进货明细");
        }

        // Search values are kept in a per-user buffer under this page key, so they carry over
        // between submits of this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.showABDetail")) {
            // 查询区
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showABDetail");
            // 供应商
            String supCode = jspPage.getValue(buff, "supCode");
            // Without a supplier code there is nothing to query, so the page returns with only a
            // message.
            if ("".equals(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, // context
                    SupInfoEntity.class // entityClass
            );
            // Falls back to the code itself when the supplier has no short name, so the name cell
            // is never blank.
            var supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            CodeNameField fdSupName = new CodeNameField(search, "供应商简称", "SupCode_");
            fdSupName.setReadonly(true);
            // The supplier is written to both the current record and the buffer. The read-only
            // field then shows it, and the value also survives the next submit.
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);
            // 开始日期
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // When no start month is given, the current year-month is used and stored under the
            // date field's buffer key.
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
            // The month becomes its first day. For example, month 2024-02 gives 2024-02-01.
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());
            // 截至日期
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            // The end month becomes its last day. For example, month 2024-02 gives 2024-02-29, so
            // the whole month is covered.
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());
            // 差异数据查询
            new BooleanField(search, "检查金额差异数据", "IsShowDiff");
            // 功能按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // This has to run after every field is declared, because only declared fields are
            // read. The current record is then sent to the service as the query.
            search.readAll();

            // 读取后台服务
            ServiceSign svr = FinanceServices.SvrTranCPBill.getABDetail.callLocal(this, search.current());
            // On failure only the service message is shown, and no totals or rows are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            {
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetLine section = new UISheetLine(toolbar);
                // Totals cover every row returned, not just one grid page. They are built before
                // the rows are rendered.
                double totalAmount = 0.0f, totalTax = 0.0f, totalCPAmount = 0.0f;
                for (dataOut.first(); dataOut.fetch();) {
                    totalAmount += dataOut.getDouble("Amount_");// 总金额
                    totalTax += dataOut.getDouble("Tax_");// 总税额
                    totalCPAmount += dataOut.getDouble("CPAmount");
                }
                section.setCaption("数据合计");
                new StrongItem(section).setName("金额").setValue(totalAmount);
                new StrongItem(section).setName("税额").setValue(totalTax);
                new StrongItem(section).setName("对账金额").setValue(totalCPAmount);
            }
            // Phone clients get stacked blocks and other clients get the grid. Both read the same
            // dataset.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                // The document number renders as a link built from the current row.
                block1.slot1(style2.getCustomString("", "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style2.getCustomRowString("单据日期", "TBDate_", () -> {
                    return dataOut.getDatetime("TBDate_").getDate();
                }));
                block2.slot1(style1.getRowNumber("金额", "Amount_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style1.getRowNumber("税额", "Tax_"));
                block3.slot1(style2.getCustomRowString("对账单号", "BillNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "BillNo_")));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowNumber("对账金额", "CPAmount"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowString2("备注", "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // A page size of 2000 keeps most result sets on a single grid page.
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                // The short name is set empty, so the link shows the full document number.
                TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_");
                col1.setShortName("");
                DateField col2 = new DateField(grid, "单据日期", "TBDate_");
                DoubleField col3 = new DoubleField(grid, "金额", "Amount_", 4);
                col3.setFormat("#,##0.00");
                DoubleField col4 = new DoubleField(grid, "税额", "Tax_", 4);
                col4.setFormat("#,##0.00");
                TBLinkField col5 = new TBLinkField(grid, "对账单号", "BillNo_");
                col5.setAlign("center");
                DoubleField col8 = new DoubleField(grid, "对账金额", "CPAmount");
                col8.setFormat("#,##0.00");

                // page2
                AbstractGridLine line1 = grid.getLine(1);
                StringField blank = new StringField(line1, "", "blank");
                StringField col6 = new StringField(line1, "备注", "Remark_");
                // The remark spans every master column except the first, which the blank cell
                // fills. It stays in line if columns are added above.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.setBeforeOutput(line -> {
                    // The second line is shown only for rows that have a remark.
                    line.setVisible(!"".equals(grid.dataSet().getString("Remark_")));
                });
            }
        }
        return jspPage;
    }

    /**
     * 供应商对账->退货
     * 
     * @return page
     */
    public IPage showBGDetail() {
        // Return detail for one supplier over a date range, with amount and input tax totals.
        UICustomPage jspPage = new UICustomPage(this);

        {// 自定义 Header 事项
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmCheckAP", " 应付账款汇总表");
            header.setPageTitle("退货明细");
        }

        // 帮助区
        UIToolbar toolBar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine("查询指定供应商的退货明细");
        }

        // This buffer key is separate from the purchase detail page, so each page keeps its own
        // search values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.showBGDetail")) {
            // 查询区
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showBGDetail");
            // 供应商
            String supCode = jspPage.getValue(buff, "supCode");
            // Without a supplier code there is nothing to query, so the page returns with only a
            // message.
            if ("".equals(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, // context
                    SupInfoEntity.class // entityClass
            );
            // Falls back to the code itself when the supplier has no short name.
            var supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            CodeNameField fdSupName = new CodeNameField(search, "供应商简称", "SupCode_");
            fdSupName.setReadonly(true);
            // The supplier is written to both the current record and the buffer, so it shows in
            // the read-only field and survives resubmits.
            search.current().setValue(fdSupName.getField(), supCode);
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);
            // 开始日期
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // Missing months default to the current year-month and are stored under the date field
            // keys.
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
            // The start month becomes its first day and the end month its last day, so whole
            // months are queried.
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());
            // 截至日期
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());
            // 功能按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // All search fields are declared above, and their values are read into the record
            // passed to the service.
            search.readAll();

            // 读取后台服务
            ServiceSign svr = FinanceServices.SvrTranCPBill.getBGDetail.callLocal(this, search.current());
            // On failure only the message is shown.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            {
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetLine section = new UISheetLine(toolbar);
                // Totals sum every returned row. This page has no reconciled amount column, so
                // only amount and tax are summed.
                double totalAmount = 0.0f, totalTax = 0.0f;
                for (dataOut.first(); dataOut.fetch();) {
                    totalAmount += dataOut.getDouble("Amount_");// 总金额
                    totalTax += dataOut.getDouble("Tax_");// 总税额
                }
                section.setCaption("数据合计");
                new StrongItem(section).setName("总金额").setValue(totalAmount);
                new StrongItem(section).setName("进项税").setValue(totalTax);
            }

            // Phone clients get blocks and other clients get the grid.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style2.getCustomString("", "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style2.getCustomRowString("退货日期", "TBDate_", () -> {
                    return dataOut.getDatetime("TBDate_").getDate();
                }));
                block2.slot1(style1.getRowNumber("金额", "Amount_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style1.getRowNumber("进项税", "Tax_"));
                // Here the bill number is plain text, not a link as on the purchase detail page.
                block3.slot1(style1.getRowString2("对账单号", "BillNo_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style1.getRowString2("备注", "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // A page size of 2000 keeps most results on one page.
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, "退货单号", "TBNo_");
                col1.setShortName("");
                DateField col2 = new DateField(grid, "退货日期", "TBDate_");
                DoubleField col3 = new DoubleField(grid, "金额", "Amount_", 4);
                col3.setFormat("#,##0.00");
                DoubleField col4 = new DoubleField(grid, "进项税", "Tax_", 3);
                col4.setFormat("#,##0.00");
                StringField col5 = new StringField(grid, "对账单号", "BillNo_", 5);
                col5.setAlign("center");

                // page2
                AbstractGridLine line1 = grid.getLine(1);
                StringField blank = new StringField(line1, "", "blank");
                StringField col6 = new StringField(line1, "备注", "Remark_");
                // The remark spans all master columns except the first.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                grid.setBeforeOutput(line -> {
                    // The remark line is hidden for rows with an empty remark.
                    line.setVisible(!"".equals(grid.dataSet().getString("Remark_")));
                });
            }
        }
        return jspPage;
    }

}
