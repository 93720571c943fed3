/*
 * Menu module for cashier work. It lists, in order, the form ids for receipts and payments, cash
 * requests, internal transfers, statements, write-offs, Excel imports, invoice summaries, wallets,
 * trial balance and cash and bank journals. Function calls go to the default dispatcher.
 */
package site.obvoro.finance.cash;

import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.ModuleForm;

@Webform(id = 820, module = "FrmCashManage", name = "资金管理", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
@LastModified(name = "赵明", date = "2024-03-08")
public class FrmCashManage extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return "协助出纳管理现金与存款业务";
    }

    @Override
    public void loadMenuOrder(List<String> menus) {
        // The base list comes first, and these entries are added after it.
        super.loadMenuOrder(menus);
        menus.add("TFrmPaidAR");
        menus.add("TFrmPaidAP");
        menus.add("FrmARCashApply"); // 预收款申请；
        menus.add("FrmAPCashApply"); // 预付款申请
        menus.add("TFrmPaidBM"); // 内部调拔
        menus.add("FrmBillAR");  // 月结对账单
        menus.add("FrmAROffsetWork"); // 银行帐的应收应付冲销工单
        // Both import entries name a form method after the dot instead of the form's default page.
        menus.add("TFrmPaidAR.importExcel2"); // 收款单的excel导入
        menus.add("TFrmPaidAP.importExcel2"); // 应付账款的excel导入
        menus.add("FrmRFSourceToAR"); // 应收帐款单
        menus.add("FrmPFSourceToAP"); // 应付账款单
        menus.add("FrmInvoiceInfo");
        menus.add("FrmCheckInvoice"); // 发票金额汇总表
        menus.add("FrmCorpWallet"); // 微信钱包
        menus.add("FrmCorpDriverSubWallet"); // 司机钱包
        menus.add("TSchAccBook1300"); // 余额试算表
        menus.add("FrmCashJournal"); // 现金日记账
        menus.add("FrmCashBankJournal"); // 银行日记账
        menus.add("FrmTransportFinanceReport");//司机余额报表
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Routes each function id to the base dispatcher.
        return super.callDefault(funcId);
    }

}
