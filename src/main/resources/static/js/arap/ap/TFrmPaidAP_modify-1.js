// Page script of 付款单 (TFrmPaidAP.modify and its 变更 pages), 付款申请单 (FrmAPCashApply.modify)
// and the change documents (银行收支变更单, 转账变更单, 应付/应收变更单). Needs js/page.js.

// 增加 (a line): asks the amount and posts it with the summary of the head's field subjectId to
// <form>.appendBody.
function appendLine(url, subjectId) {
    var amount = prompt('请输入金额', '');
    if (amount === null)
        return;
    var form = document.createElement('form');
    form.method = 'post';
    form.action = url;
    addHidden(form, 'subject', document.getElementById(subjectId).value);
    addHidden(form, 'amount', amount.trim());
    document.body.appendChild(form);
    form.submit();
}

function appendAP(subjectId) {
    appendLine('TFrmPaidAP.appendBody', subjectId);
}

function appendPF(subjectId) {
    appendLine('FrmAPCashApply.appendBody', subjectId);
}

// After a line is deleted: shows the answer and reloads the page with its new totals.
function deleteCall(answer) {
    alert(answer.message);
    location.reload();
}

// 付款: shows the box (#payAP) that posts the bank's password to TFrmPaidAP.payAP.
function payAP(needPwd) {
    document.getElementById('payAP').style.display = 'block';
    document.getElementById('password').focus();
}

// 获取验证码: the service TAppTranAP.sendVerifyCode sends the code to the bank's phone (callService
// of page.js); shows its answer.
function getSendVerifyCode(phone) {
    callService('TAppTranAP.sendVerifyCode', { head: { phone: phone } }, function (answer) {
        alert(answer.head ? answer.head.Message_ : answer.message);
    });
}

// 查看签核记录 of a 付款单 / 付款申请单.
function showFlowRecord(tbNo) {
    window.open('TFrmPaidAP.showFlowRecord?TBNo=' + encodeURIComponent(tbNo));
}

function showFlowRecordPF(tbNo) {
    window.open('FrmAPCashApply.showFlowRecord?TBNo=' + encodeURIComponent(tbNo));
}

// The form that posts the sign-off (its hidden isAgree, flowIt, flowTBNo), with their values set.
function flowForm(isAgree, it, tbNo) {
    var input = document.querySelector("input[name='isAgree']");
    var form = input ? input.form : document.body.appendChild(document.createElement('form'));
    form.method = 'post';
    if (isAgree !== undefined) {
        setHidden(form, 'isAgree', isAgree);
        setHidden(form, 'flowIt', it);
        setHidden(form, 'flowTBNo', tbNo);
    }
    return form;
}

// 核准: posts the sign-off (isAgree=1) of line it of the document to url.
function agree(it, tbNo, remark, sign, url) {
    var form = flowForm('1', it, tbNo);
    form.action = url;
    form.submit();
}

// 拒签: shows the box for the remark (#checkRemarkHtml); its 确认 posts through submitCheck.
function disAgree(it, tbNo) {
    flowForm('0', it, tbNo);
    document.getElementById('checkRemarkHtml').style.display = 'block';
    document.getElementById('checkRemark').focus();
}

// The remark box's 确认: posts the sign-off with flowRemark = the remark to url.
function submitCheck(url) {
    var form = flowForm();
    setHidden(form, 'flowRemark', document.getElementById('checkRemark').value);
    form.action = url;
    form.submit();
}

// 变更 of a line: posts its new summary and amount (newSubject, newAmount) with opera = the
// reason (#Reason) to url.
function changeAP(url, formId) {
    var form = document.getElementById(formId);
    setHidden(form, 'newSubject', form.querySelector("input[name='Subject_']").value);
    setHidden(form, 'newAmount', form.querySelector("input[name='Amount_']").value);
    submitForm(formId, document.getElementById('Reason').value, url);
}
