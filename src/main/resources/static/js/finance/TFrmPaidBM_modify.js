// Page script of 转帐单 (TFrmPaidBM.modify and its 变更明细 page). Needs js/page.js (which also holds its appendFY
// and onGridEdit_phone).

// 变更 of a line: posts its new amount (newAmount) with opera = the reason (#Reason) to url.
function changeDetail(url, formId) {
    var form = document.getElementById(formId);
    setHidden(form, 'newAmount', form.querySelector("input[name='OriAmount_']").value);
    submitForm(formId, document.getElementById('Reason').value, url);
}
