// Page script of 收款单 (TFrmPaidAR.modify, its 变更 pages and 转应收减少单) and 请款单
// (FrmARCashApply.modify). Needs js/page.js (which also holds deleteCall, onGridEdit_phone, showFlowRecord and
// submitCheck) and js/layer/layer.js.

// 增加 (a line): appendLine of page.js to TFrmPaidAR.appendBody.
function appendAR(subjectId) {
    appendLine('TFrmPaidAR.appendBody', subjectId);
}

// 转应收减少单: opens the page that makes a 应收减少单 from this receipt.
function createRB(tbNo) {
    location.href = 'TFrmPaidAR.createRB?tbNo=' + encodeURIComponent(tbNo);
}

// The 转应收减少单 page starts with the amount of its rebate rate.
function initLabel() {
    computeAmount();
}

// 调整金额 = 收款金额 x 返点比例 (%).
function computeAmount() {
    var amount = parseFloat(document.getElementById('OriAmount_').value) || 0;
    var scale = parseFloat(document.getElementById('Scale_').value) || 0;
    document.getElementById('AdjustAmount_').value = Math.round(amount * scale) / 100;
}

// 生成应收减少单: posts the adjustment to TFrmPaidAR.confirmCreateRB and shows the answer (with a
// link to the new document).
function confirmCreateRB() {
    postJson('TFrmPaidAR.confirmCreateRB', {
        tbNo: document.getElementById('tbNo').value,
        cusCode: document.getElementById('cusCode').value,
        amount: document.getElementById('AdjustAmount_').value,
        subject: document.getElementById('AdjustSubject_').value,
        remark: document.getElementById('AdjustRemark_').value
    }, function (answer) {
        layer.alert(answer.message);
    });
}

// 变更 of a line: changeLine of page.js.
function changeAR(url, formId) {
    changeLine(url, formId);
}
