// Page script of 收款单 (TFrmPaidAR.modify, its 变更 pages and 转应收减少单) and 请款单
// (FrmARCashApply.modify). Needs js/page.js and js/layer/layer.js.

// 增加 (a line): asks the amount and posts it with the summary of the head's field subjectId to
// TFrmPaidAR.appendBody.
function appendAR(subjectId) {
    var amount = prompt('请输入金额', '');
    if (amount === null)
        return;
    var form = document.createElement('form');
    form.method = 'post';
    form.action = 'TFrmPaidAR.appendBody';
    addHidden(form, 'subject', document.getElementById(subjectId).value);
    addHidden(form, 'amount', amount.trim());
    document.body.appendChild(form);
    form.submit();
}

// After a line is deleted: shows the answer and reloads the page with its new totals.
function deleteCall(answer) {
    alert(answer.message);
    location.reload();
}

// A grid input of the phone layout changed: marks the page as changed (saveTran posts it).
function onGridEdit_phone(input) {
    onGridEdit();
}

// 查看签核记录.
function showFlowRecord(tbNo) {
    window.open('TFrmPaidAR.showFlowRecord?TBNo=' + encodeURIComponent(tbNo));
}

// The remark box's 确认: posts the sign-off with flowRemark = the remark to url.
function submitCheck(url) {
    var form = document.createElement('form');
    form.method = 'post';
    form.action = url;
    addHidden(form, 'flowRemark', document.getElementById('checkRemark').value);
    document.body.appendChild(form);
    form.submit();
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

// 变更 of a line: posts its new summary and amount (newSubject, newAmount) with opera = the
// reason (#Reason) to url.
function changeAR(url, formId) {
    var form = document.getElementById(formId);
    setHidden(form, 'newSubject', form.querySelector("input[name='Subject_']").value);
    setHidden(form, 'newAmount', form.querySelector("input[name='Amount_']").value);
    submitForm(formId, document.getElementById('Reason').value, url);
}
