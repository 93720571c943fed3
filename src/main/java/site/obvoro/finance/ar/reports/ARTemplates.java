/*
 * Registers the templates under the ids the screens use, written as screen name and action. Each
 * bean is prototype-scoped, so every request gets a fresh template to fill. Column keys must match
 * the fields of the data set handed to the template, and the headings and their order are what the
 * user sees. The statement columns match the rows that get_custrade_history builds in TAppCusBook.
 */
package site.obvoro.finance.ar.reports;

import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The templates the receivables screens name by id: the statement PDF and the Excel export of
 * 应收账款汇总表, and the Excel sheet that 收款单 imports.
 */
@Configuration
public class ARTemplates {

    @Bean("TFrmCheckAR.printPDF")
    @Scope("prototype")
    public TranARTemplate checkARPrint() {
        // A TranARTemplate, not a plain ExcelTemplate, so the statement can be printed as a PDF.
        TranARTemplate template = new TranARTemplate();
        template.setFileName("应收账款对账单");
        template.addColumn(new DateColumn("TBDate_", "日期", 10));
        template.addColumn(new StringColumn("TBName", "单据类型", 10));
        template.addColumn(new StringColumn("TBNo_", "单号", 10));
        // Sales, returns, adjustments and receipts come first, then Amount3, the running balance,
        // and Amount6, the signed output tax.
        template.addColumn(new NumberColumn("Amount1", "销售额", 10));
        template.addColumn(new NumberColumn("Amount5", "退货额", 10));
        template.addColumn(new NumberColumn("Amount4", "调整额", 10));
        template.addColumn(new NumberColumn("Amount2", "收款额", 10));
        template.addColumn(new NumberColumn("Amount3", "应收账款", 10));
        template.addColumn(new NumberColumn("Amount6", "销项税", 10));
        template.addColumn(new StringColumn("Remark_", "备注", 10));
        return template;
    }

    @Bean("TFrmCheckAR.exportExcel")
    @Scope("prototype")
    public ExcelTemplate checkARExport() {
        ExcelTemplate template = new ExcelTemplate();
        template.setFileName("应收账款汇总表");
        // Expects one summary row per customer and sales type, with the period's opening balance,
        // movements and closing balance.
        template.addColumn(new StringColumn("Code_", "客户代码", 10));
        template.addColumn(new StringColumn("ShortName_", "客户简称", 16));
        template.addColumn(new StringColumn("TB_", "销售类别", 6));
        template.addColumn(new NumberColumn("InitAmount_", "期初余额", 10));
        template.addColumn(new NumberColumn("AddAmount_", "本期销售", 10));
        template.addColumn(new NumberColumn("BackAmount_", "本期退货", 10));
        template.addColumn(new NumberColumn("AdjAmount_", "本期调整", 10));
        template.addColumn(new NumberColumn("ActualAmount_", "本期收款", 10));
        template.addColumn(new NumberColumn("TaxAmount_", "销项税", 10));
        template.addColumn(new NumberColumn("EndAmount_", "期末余额", 10));
        return template;
    }

    @Bean("TFrmPaidAR.importExcel")
    @Scope("prototype")
    public ExcelTemplate paidARImport() {
        ExcelTemplate template = new ExcelTemplate();
        template.setFileName("收款单导入");
        // The headings form the sheet layout for the import; Offset_, Status_ and OffsetStatus_
        // are read as text, not as flags.
        template.addColumn(new StringColumn("ManageNo_", "管理编号", 10));
        template.addColumn(new StringColumn("ObjCode_", "客户代码", 10));
        template.addColumn(new StringColumn("ObjName_", "客户简称", 10));
        template.addColumn(new StringColumn("BankName_", "银行账户", 10));
        template.addColumn(new DateColumn("TBDate_", "收款日期", 10));
        template.addColumn(new DateColumn("DueDate_", "应收日期", 10));
        template.addColumn(new StringColumn("Remark_", "单据备注", 10));
        template.addColumn(new StringColumn("Offset_", "冲抵账款", 10));
        template.addColumn(new StringColumn("CardNo_", "会员卡号", 10));
        template.addColumn(new StringColumn("Status_", "是否生效", 10));
        template.addColumn(new StringColumn("OffsetStatus_", "冲账状态", 10));
        template.addColumn(new StringColumn("Subject_", "收款摘要", 10));
        template.addColumn(new NumberColumn("Amount_", "金额", 10));
        return template;
    }
}
