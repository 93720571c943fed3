// Page script of 会计凭证维护 (FrmAccountingVoucher) and 总帐期初录入 (FrmAcGeneralInit). Needs js/page.js.

// The cash flow name cell picks the cash flow code into the row's codeField input.
function selectCashDialog(input, codeField) {
    pickRowCode(input, codeField, '请输入现金流量代码', codeNames.cashFlow);
}

// The item name cell picks the item code into the row's codeField input.
function selectItemDialog(input, codeField) {
    pickRowCode(input, codeField, '请输入项目代码', codeNames.item);
}
