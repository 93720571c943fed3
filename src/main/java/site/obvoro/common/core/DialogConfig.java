package site.obvoro.common.core;

/**
 * The picker dialogs of the pages: each method gives the name of the page script function that opens
 * the picker (js/page.js); the function is called with the target field ids.
 */
public final class DialogConfig {

    /**
     * No instances; the page script function names are reached only through the static methods.
     */
    private DialogConfig() {
    }

    /** The onclick text that opens the dialog for the field. */
    public static String getDialog(String dialog, String field) {
        // The field id goes between single quotes as it is, so it must hold no quote or backslash.
        // Example: ("showDateDialog", "TBDate") gives showDateDialog('TBDate').
        return String.format("%s('%s')", dialog, field);
    }

    /** 日期 */
    public static String showDateDialog() {
        return "showDateDialog";
    }

    /** 年月 */
    public static String showYMDialog() {
        return "showYMDialog";
    }

    /** 供应商 */
    public static String showSupDialog() {
        return "showSupDialog";
    }

    /** 客户 */
    public static String showCusDialog() {
        return "showCusDialog";
    }

    /** 用户 */
    public static String showUserDialog() {
        return "showUserDialog";
    }

    /** 会计科目 */
    public static String accountingItemDialog() {
        return "accountingItemDialog";
    }

    /** 业务人员 */
    public static String showsalesmanDialog() {
        // Each returned text must equal the page script function name exactly, case included, as
        // in this lower-case s.
        return "showsalesmanDialog";
    }

    /** 部门 */
    public static String showDepartmentDialog() {
        return "showDepartmentDialog";
    }

    /** 物品库存 */
    public static String showPartStockDialog() {
        return "showPartStockDialog";
    }

    /** 会计科目窗口 */
    public static String showAccountWindowDialog() {
        return "showAccountWindowDialog";
    }

    /** 员工 */
    public static String showWorker() {
        return "showWorker";
    }

    /** 银行账户 */
    public static String showsaBankNameDialog() {
        return "showsaBankNameDialog";
    }

    /** 核算对象 */
    public static String accountingObjDialog() {
        return "accountingObjDialog";
    }

    /** 供应商（含名称） */
    public static String showSupDialog2() {
        return "showSupDialog2";
    }

    /** 品牌 */
    public static String showBrandDialog() {
        return "showBrandDialog";
    }

    /** 会员卡 */
    public static String showVipCardDialog() {
        return "showVipCardDialog";
    }

    /** BOM制程 */
    public static String showBOMProcessDialogDialog() {
        // The doubled Dialog is part of the function name and must stay.
        return "showBOMProcessDialogDialog";
    }

    /** 经手人 */
    public static String showstaffSupDialog() {
        return "showstaffSupDialog";
    }

    /** 结算方式 */
    public static String showSettleDialog() {
        return "showSettleDialog";
    }

    /** 商品类别 */
    public static String showProductClassDialog() {
        return "showProductClassDialog";
    }

    /** 商品 */
    public static String showProductDialog() {
        return "showProductDialog";
    }
}
