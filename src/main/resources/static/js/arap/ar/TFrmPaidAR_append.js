// Page script of 收款单建立 (TFrmPaidAR.append). Needs js/page.js.

// 下一步: each field marked * must be filled (but 会员简称, which only a retail customer has); then
// the form is posted to its action.
function verifyFiled(formId, opera) {
    var fields = document.getElementById(formId).querySelectorAll('.field');
    for (var i = 0; i < fields.length; i++) {
        var input = fields[i].querySelector("input:not([type='hidden']), select, textarea");
        if (fields[i].querySelector('.star') && input && input.id !== 'cardName' && input.value.trim() === '') {
            alert(fields[i].querySelector('label').textContent.replace('*', '').trim() + '不允许为空！');
            return input.focus();
        }
    }
    submitForm(formId, opera);
}

// The 客户 picker: asks the code; the page is built again for that 客户 (its name, currency and
// balance).
function clickShowCusDialog(ids) {
    var code = prompt('请输入客户代码', document.getElementById(ids.split(',')[0]).value);
    if (code)
        location.href = 'TFrmPaidAR.append?code=' + encodeURIComponent(code.trim());
}

// 收款金额 keeps only what makes a number.
function payAmountModify(input) {
    input.value = input.value.replace(/[^\d.-]/g, '');
}
