/*
 * Menu module for accounts payable. It supplies a short description and an ordered list of the
 * form ids shown under the module, covering freight billing, prepayments, transfers, invoicing,
 * imports and one-off settlement. Any other function call goes to the default handler.
 */
package site.obvoro.finance.cash;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.ModuleForm;

@Webform(id = 810, module = "FrmAPManage", name = "应付管理", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
@Deprecated
public class FrmAPManage extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return "管理企业的应付帐款";
    }

    @Override
    public void loadMenuOrder(List<String> menus) {
        // The base class fills the list first, so the entries below are added after whatever it
        // provides.
        super.loadMenuOrder(menus);
        // Entries appear in the order they are added. The import entries point at a form id plus a
        // method name after the dot.
        menus.add("FrmArrangeCarToCP");// 运单排车
        menus.add("FrmTranCPBill"); // 运输费用
        menus.add("FrmTranPR"); // 司机调度
        menus.add("TFrmPaidPA"); // 预付款单
        menus.add("TFrmPaidEC"); // 应付调拔
        menus.add("TFrmPaidED"); // 调拔收货
        menus.add("FrmCPInvoiceApply");// 运输费用开票申请
        menus.add("FrmTranCPInvoice"); // 运输费用录入
        menus.add("FrmTranCPBill.importExcel");// 运费账单txt导入
        menus.add("TFrmPaidAP.importExcel2");// 应付账款的excel导入
        menus.add("FrmInvoiceAddress"); // 开票信息维护
        menus.add("TFrmCheckAP");// 一次性清帐
        menus.add("FrmChannelReport");// 渠道商应付账单报表
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Routes each function id to the base dispatcher, which runs the matching public method.
        return super.callDefault(funcId);
    }

}
