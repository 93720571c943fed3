// Page script of 应付对账单 (FrmTranCPBill.modify and its 变更 page). Needs js/page.js.

// 增加: shows the box (#append) that posts a line's summary and amount to FrmTranCPBill.appendBody.
function appendCP() {
    document.getElementById('append').style.display = 'block';
    document.getElementById('subject').focus();
}

// 查看签核记录.
function showFlowRecord(tbNo) {
    window.open('FrmTranCPBill.showFlowRecord?TBNo=' + encodeURIComponent(tbNo));
}

// The remark box's 确认: posts the sign-off form (deleteBody, with its isAgree, flowIt, flowTBNo)
// with flowRemark = the remark to url.
function submitCheck(url) {
    var form = document.getElementById('deleteBody');
    setHidden(form, 'flowRemark', document.getElementById('checkRemark').value);
    form.action = url;
    form.submit();
}
