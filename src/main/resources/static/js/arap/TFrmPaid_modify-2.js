// Page script of the adjustment documents of TFrmPaid (应付/应收调整单, 预付调整单, 其他应付调整单:
// TFrmPaidPA, TFrmPaidPB, TFrmPaidEC …). Needs js/page.js.

// 增加: shows the box (#append) that posts a line to TFrmPaid<TB>.appendBody.
function append() {
    document.getElementById('append').style.display = 'block';
    document.getElementById('subject').focus();
}

// 查看签核记录 of the document of type tb.
function showFlowRecord(tbNo, name, tb) {
    window.open('TFrmPaid' + tb + '.showFlowRecord?TBNo=' + encodeURIComponent(tbNo));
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
