// Page script of 付款单建立 (TFrmPaidAP.append). Needs js/page.js.

// 下一步: each field marked * must be filled; then the form is posted to its action.
function verifyFiled(formId, opera) {
    var fields = document.getElementById(formId).querySelectorAll('.field');
    for (var i = 0; i < fields.length; i++) {
        var input = fields[i].querySelector("input:not([type='hidden']), select, textarea");
        if (fields[i].querySelector('.star') && input && input.value.trim() === '') {
            alert(fields[i].querySelector('label').textContent.replace('*', '').trim() + '不允许为空！');
            return input.focus();
        }
    }
    submitForm(formId, opera);
}

// The 供应商 picker: asks the code; the page is built again for that 供应商 (its name, currency and
// balance).
function clickShowSupDialog(ids) {
    var code = prompt('请输入供应商代码', document.getElementById(ids.split(',')[0]).value);
    if (code)
        location.href = 'TFrmPaidAP.append?code=' + encodeURIComponent(code.trim());
}

// 付款金额 keeps only what makes a number.
function payAmountModify(input) {
    input.value = input.value.replace(/[^\d.-]/g, '');
}
