/*
 * Prints a customer arrears voucher as a PDF, with one section for each DataSet in the list given
 * to setList. For each section, outputBody makes it the template's data set and writes a centred
 * title, a customer line and a date-range line. It then hands the section to the superclass, which
 * renders the statement table and the foot. outputReportFoot adds the arrears total, in figures
 * and in Chinese capitals, followed by a signature line.
 */
package site.obvoro.finance.ar.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPTable;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

/**
 * 客户欠款凭证: one section a customer (head: CusCode_, ShortName_, CorpName_ = contact, Mobile_,
 * Date_From, Date_To, Total, ChineseTotal; rows: the statement lines), a new page between them.
 */
public class TranARArrearsVoucher extends AbstractTranReport {
    /**
     * Holds the sections, one per customer. setList must be called before output, because
     * outputBody walks this list and ignores its own dataSet argument.
     */
    private List<DataSet> list;

    public TranARArrearsVoucher(HttpServletResponse response) {
        super(response);
        // The file name is also the title printed at the top of each section.
        getTemplate().setFileName("客户欠款凭证");
    }

    public void setList(List<DataSet> list) {
        this.list = list;
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Returns early when the template already has columns, so repeated calls never add the six
        // columns twice.
        if (!template.getColumns().isEmpty())
            return;
        template.addColumn(new DateColumn("TBDate_", "日期", 6));
        template.addColumn(new StringColumn("TBName", "单据类型", 5));
        template.addColumn(new StringColumn("TBNo_", "单号", 7));
        template.addColumn(new NumberColumn("Amount1", "销售额", 5));
        template.addColumn(new NumberColumn("Amount2", "收款额", 5));
        template.addColumn(new NumberColumn("Amount3", "应收账款", 5));
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        for (int i = 0; i < list.size(); i++) {
            DataSet section = list.get(i);
            // The template's data set is switched before anything is drawn, so template-driven
            // output reads the current section's rows.
            getTemplate().setDataSet(section);
            // A page break comes before every section except the first, so three sections produce
            // two newPage calls and no blank leading page.
            if (i > 0)
                document.newPage();
            DataRow head = section.head();
            Paragraph title = new Paragraph(getTemplate().getFileName(), new Font(getChineseFont(), 16f, Font.NORMAL));
            title.setAlignment(Element.ALIGN_CENTER);
            document.add(title);
            // CorpName_ is printed under the 联系人 (contact) label, and the customer's code follows
            // the short name in brackets.
            document.add(new Paragraph(String.format("客户：%s(%s)  联系人：%s  电话：%s", head.getString("ShortName_"),
                    head.getString("CusCode_"), head.getString("CorpName_"), head.getString("Mobile_")), getFont10()));
            document.add(new Paragraph(String.format("起止日期：%s 至 %s", head.getFastDate("Date_From"),
                    head.getFastDate("Date_To")), getFont10()));
            // The single-space paragraph only adds vertical spacing before the table.
            document.add(new Paragraph(" ", getFont10()));
            super.outputBody(document, section);
        }
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        DataRow head = dataSet.head();
        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);
        // A zero border on the default cell lets both foot lines print without a frame.
        table.getDefaultCell().setBorder(0);
        // The pattern "#.##" shows Total with at most two decimal places, and ChineseTotal is
        // printed as the head supplies it.
        table.addCell(new Paragraph(String.format("欠款合计：%s  （大写：%s）", Utils.formatFloat("#.##",
                head.getDouble("Total")), head.getString("ChineseTotal")), getFont10()));
        // The runs of spaces leave room for a handwritten signature and date.
        table.addCell(new Paragraph("客户签字：                    日期：", getFont10()));
        return table;
    }
}
