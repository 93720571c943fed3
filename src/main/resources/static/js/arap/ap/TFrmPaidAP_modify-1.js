// Page script of 付款单 (TFrmPaidAP.modify and its 变更 pages), 付款申请单 (FrmAPCashApply.modify)
// and the change documents (银行收支变更单, 转账变更单, 应付/应收变更单). Needs js/page.js (which also holds
// deleteCall and showFlowRecord).

// 增加 (a line): appendLine of page.js to the form's appendBody.
function appendAP(subjectId) {
    appendLine('TFrmPaidAP.appendBody', subjectId);
}

function appendPF(subjectId) {
    appendLine('FrmAPCashApply.appendBody', subjectId);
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

// 查看签核记录 of a 付款申请单.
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

// 变更 of a line: changeLine of page.js.
function changeAP(url, formId) {
    changeLine(url, formId);
}
