// Page script of 费用单登记's document page (TFrmPaidFY.modify). Needs js/page.js.

// 增加: shows the dialog #append, whose form posts the amount of a new line to TFrmPaidFY.appendBody.
function appendFY() {
    var dialog = document.getElementById('append');
    dialog.style.display = 'block';
    dialog.scrollIntoView();
    dialog.querySelector("input[name='amount']").focus();
}

// A line's input on the phone page changed: the page has changes to save (saveTran posts the lines).
function onGridEdit_phone(input) {
    onGridEdit();
}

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
    window.open('TFrmPaidFY.showFlowRecord?TBNo=' + encodeURIComponent(tbNo), 'showFlowRecord');
}
