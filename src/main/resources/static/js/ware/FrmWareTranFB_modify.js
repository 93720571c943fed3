// Page script of 资产请购单's document page (FrmWareTranFB.modify). Needs js/page.js.

// 确认 of the sign-off remark: posts the sign-off (isAgree, flowIt, flowTBNo, flowRemark) to url.
function submitCheck(url) {
    var form = document.getElementById('deleteBody');
    setHidden(form, 'flowRemark', document.getElementById('checkRemark').value);
    form.method = 'post';
    form.action = url;
    form.submit();
}

// 查看签核记录: the sign-off records of the document in a window of their own.
function showFlowRecord(tbNo) {
    window.open('FrmWareTranFB.showFlowRecord?TBNo=' + encodeURIComponent(tbNo), 'showFlowRecord');
}
