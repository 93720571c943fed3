// Page script of 转帐单 (TFrmPaidBM.modify and its 变更明细 page). Needs js/page.js.

// 增加: shows the box (#append) that posts a line's amount to TFrmPaidBM.appendBody.
function appendFY() {
    document.getElementById('append').style.display = 'block';
    document.querySelector("#append input[name='amount']").focus();
}

// A grid input of the phone layout changed: marks the page as changed (saveTran posts it).
function onGridEdit_phone(input) {
    onGridEdit();
}

// 变更 of a line: posts its new amount (newAmount) with opera = the reason (#Reason) to url.
function changeDetail(url, formId) {
    var form = document.getElementById(formId);
    setHidden(form, 'newAmount', form.querySelector("input[name='OriAmount_']").value);
    submitForm(formId, document.getElementById('Reason').value, url);
}
