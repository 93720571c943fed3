// Page script of the pages that pick reconciliation lines into a payment or receipt (选择应付/应收
// 对账明细 of 付款单, 收款单, 请款单 and the 冲账作业). Needs js/page.js (showSummary, submitForm).

// 导入 / 下一步 / 保存: posts the ticked lines (the checkboxes named checkBoxName of the form).
function appendAP(formId) {
    submitForm(formId);
}

function appendAR(formId) {
    submitForm(formId);
}
