// Page script of 应付对账单 (FrmTranCPBill.modify and its 变更 page). Needs js/page.js (which also holds
// showFlowRecord and submitCheck).

// 增加: shows the box (#append) that posts a line's summary and amount to FrmTranCPBill.appendBody.
function appendCP() {
    appendRate();
}
