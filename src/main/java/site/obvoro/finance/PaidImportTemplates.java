/*
 * Builds the Excel import templates for the four payment screens as prototype-scoped Spring beans,
 * one per bean id. Each bean method passes a sheet file name and an ordered column list to
 * template(), which puts them into a fresh ExcelTemplate. The columns come from s, d and n, which
 * differ only in column type (text, date, number) and all use a width of 10. Because every bean is
 * prototype scoped, each lookup by id builds a new template.
 */
package site.obvoro.finance;

import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The Excel sheets that 付款单 (TFrmPaidAP), 转帐单 (TFrmPaidBM), 调整单 (TFrmPaid) and 费用单 (TFrmPaidFY) import,
 * named by the ids the screens set; column codes are exactly the fields their import code reads.
 */
@Configuration
public class PaidImportTemplates {

    /**
     * Columns are added in argument order, so the order written in each bean method is the column
     * order of the sheet.
     */
    private static ExcelTemplate template(String fileName, Column... columns) {
        ExcelTemplate template = new ExcelTemplate();
        template.setFileName(fileName);
        for (Column column : columns)
            template.addColumn(column);
        return template;
    }

    /**
     * Text column; every helper here fixes the width at 10, so changing one width means changing
     * the helper or building the column directly.
     */
    private static Column s(String code, String name) {
        return new StringColumn(code, name, 10);
    }

    private static Column d(String code, String name) {
        return new DateColumn(code, name, 10);
    }

    private static Column n(String code, String name) {
        return new NumberColumn(code, name, 10);
    }

    /**
     * Prototype scope gives each request for this id its own template, so changes one caller makes
     * to it never reach another.
     */
    @Bean("TFrmPaidAP.importExcel")
    @Scope("prototype")
    public ExcelTemplate paidAPImport() {
        // Twelve columns, with Amount_ the only numeric one; Offset_ and Status_ are read as text.
        return template("付款单导入", s("ManageNo_", "管理编号"), s("ObjCode_", "供应商代码"), s("ObjName_", "供应商简称"),
                s("BankName_", "银行账户"), s("Subject", "单据摘要"), d("TBDate_", "付款日期"), d("DueDate_", "应付日期"),
                s("Remark_", "单据备注"), s("Offset_", "冲抵账款"), s("Status_", "是否生效"), s("Subject_", "付款摘要"),
                n("Amount_", "金额"));
    }

    @Bean("TFrmPaidBM.importExcel")
    @Scope("prototype")
    public ExcelTemplate paidBMImport() {
        // Ten columns; BankFee_ is text, and its header asks for 是 or 否.
        return template("转帐单导入", s("ManageNo_", "管理编号"), s("DeptName_", "部门"), s("BankName_", "银行"),
                d("TBDate_", "单据日期"), d("DueDate_", "到期日期"), s("RemarkH_", "单头备注"), s("Subject_", "摘要"),
                n("OriAmount_", "金额"), s("RemarkB_", "单身备注"), s("BankFee_", "手续费(是/否)"));
    }

    @Bean("TFrmPaid.importExcel")
    @Scope("prototype")
    public ExcelTemplate paidImport() {
        return template("调整单导入", s("ManageNo_", "管理编号"), s("TB_", "单别"), s("DeptCode_", "部门代码"),
                s("DeptName_", "部门名称"), d("TBDate_", "单据日期"), s("RemarkH", "单头备注"), s("CardNo_", "会员卡号"),
                s("AccCode_", "科目代码"), s("Subject_", "摘要"), n("OriAmount_", "金额"), s("RemarkB", "单身备注"));
    }

    @Bean("TFrmPaidFY.importExcel")
    @Scope("prototype")
    public ExcelTemplate paidFYImport() {
        return template("费用单导入", s("ManageNo_", "管理编号"), d("DueDate_", "到期日期"), d("TBDate_", "单据日期"),
                s("DeptCode_", "部门代码"), s("DeptName", "部门名称"), s("BankName_", "付款账户"), s("RemarkH_", "单头备注"),
                s("SalesCode_", "经手人代码"), s("SellsName", "经手人"), s("Subject_", "摘要"), n("OriAmount_", "金额"),
                s("RemarkB_", "单身备注"));
    }
}
