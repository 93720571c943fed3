// Page script of 应付对账单 (FrmTranCPBill.modify and its 变更 page). Needs js/page.js (which also holds
// showFlowRecord and submitCheck).

// 增加: shows the box (#append) that posts a line's summary and amount to FrmTranCPBill.appendBody.
function appendCP() {
    appendRate();
}

// 应付类型: asks the type's code and writes its name (from the types of 应付类型维护) into the name box.
function showCpbillTypeDialog(ids) {
    pickInto(ids, '请输入应付类型代码', ['SvrCpBillType.search', 'type_code_', 'type_name_']);
}
