package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {

    /**
     * 显示采购订单对应的付款明细
     */
    public IPage showAPDetail() {
        // The left menu links back to the payment list and the order reconciliation page.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmPaidAP", "付款单");
        header.addLeftMenu("TFrmPaidAP.checkDAToAPBill", "按订单对账");
        header.setPageTitle("付款明细");

        // purNo is passed unchanged to both the help line and the service filter PurNo_; a missing
        // parameter is not checked here.
        String purNo = getRequest().getParameter("purNo");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("采购订单号：%s", purNo);

        ServiceSign callLocal = FinanceServices.TAppTranAP.getDetailAP.callLocal(this,
                DataRow.of("PurNo_", purNo));
        // A failed lookup returns the page with only the header, toolbar help line and the service
        // message; no grid or total is built.
        if (callLocal.isFail()) {
            page.setMessage(callLocal.message());
            return page;
        }

        DataSet ds = callLocal.dataOut();
        DataGrid dataGrid = page.createGrid(page.getContent(), ds);
        ItField itItField = new ItField(dataGrid);
        TBLinkField tbLink = new TBLinkField(dataGrid, "付款单号", "TBNo_");
        // An empty short name is set for the bill-number link column.
        tbLink.setShortName("");

        DateField setTBDate = new DateField(dataGrid, "付款日期", "TBDate_");

        StringField bankName = new StringField(dataGrid, "账户名称", "BankName_", 6);
        StringField paidSubject = new StringField(dataGrid, "付款摘要", "Subject_", 8);

        DoubleField pidAmount = new DoubleField(dataGrid, "付款金额", "Amount_");
        StringField memo = new StringField(dataGrid, "备注", "Remark_", 8);

        // 手机端按行排列字段
        if (this.getClient().isPhone()) {
            // On phones each addLine groups fields into one display row, so the grid shows five
            // rows per record: number, date and account, amount, subject, remark.
            dataGrid.addLine().addItem(itItField, tbLink);

            dataGrid.addLine().addItem(setTBDate, bankName).setTable(true);

            dataGrid.addLine().addItem(pidAmount).setTable(true);

            dataGrid.addLine().addItem(paidSubject);

            dataGrid.addLine().addItem(memo);
        }
        /**
         * 合计付款金额，显示在工具栏中
         */
        SumRecord sumRecord = new SumRecord(ds);
        // Only Amount_ is summed; the toolbar total covers every row the service returned, so with
        // an empty result it shows the sum of no rows.
        sumRecord.addField("Amount_");
        sumRecord.run();

        UISheetLine lineTColor = new UISheetLine(toolbar);
        // The total is read after run(); reading it earlier would not reflect the dataset rows.
        new StrongItem(lineTColor).setName("金额").setValue(sumRecord.getDouble("Amount_"));
        return page;
    }

}
