/*
 * Menu module for accounts receivable. It gives a one-line description and appends, in display
 * order, the form ids for freight billing, advances, prepayments, transfers, invoice requests,
 * customer balances and one-off settlement. Every other function call goes to the default
 * dispatcher.
 */
package site.obvoro.finance.cash;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.ModuleForm;

@Webform(id = 800, module = "FrmARManage", name = "应收管理", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
@Deprecated
public class FrmARManage extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return "管理企业的应收帐款";
    }

    @Override
    public void loadMenuOrder(List<String> menus) {
        // The base class runs first, so anything it adds comes before these entries.
        super.loadMenuOrder(menus);
        menus.add("FrmARSourceToCR");
                menus.add("FrmArrangeCarToCR");
        menus.add("FrmTranCRBill"); // 运输费用
        menus.add("FrmTranAdvance"); // 司机预借
        menus.add("TFrmPaidRA");// 预收单
        menus.add("TFrmPaidRB"); // 预收调拔
        menus.add("TFrmPaidEA"); // 应收调拨
        menus.add("TFrmPaidEB"); // 调拔收款
        menus.add("FrmTranRP"); // 月节奖励
        // A form id followed by a dot and a method name opens that method of the form directly.
        menus.add("FrmTranCRBill.importExcel");// 运费账单txt导入
        menus.add("FrmTranCRInvoice"); // 运输费用录填 
        menus.add("FrmArrangeCarInvoice"); // 运单开票 
        menus.add("FrmInvoiceApply");   // 销开票申请
        menus.add("FrmCRInvoiceApply"); // 运输费用开票申请
        menus.add("FrmArrangeCarInvoice");// 运单开票
        menus.add("TSchTotalBC"); // 客户帐户总金额
        menus.add("FrmCusSettlementSummary");//客户帐户余额报表
        menus.add("TFrmCheckAR"); //一次性清帐
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Routes each function id to the base dispatcher.
        return super.callDefault(funcId);
    }

}
