// Page script of 请款单 (FrmARCashApply): its list, 请款单建立, 选择应收对账明细 and 应收对账明细
// (detailCR). Needs js/page.js.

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
        location.href = 'FrmARCashApply.append?code=' + encodeURIComponent(code.trim());
}

// 请款金额 keeps only what makes a number.
function payAmountModify(input) {
    input.value = input.value.replace(/[^\d.-]/g, '');
}

// The 摘要 picker (type AR: the receipt summaries of 摘要管理): asks for the summary.
function showARAPSubjectDialog(ids, type) {
    pickInto(ids, '请输入摘要');
}

// 生成请款单: shows the 摘要 box (#selectAbstract) of the ticked lines.
function selectAbstract() {
    if (!document.querySelector("input[name='checkBoxName']:checked"))
        return alert('请先选择需要生成请款单的明细！');
    document.getElementById('selectAbstract').style.display = 'block';
}

// The 摘要 box's 确认: posts the ticked lines (form2) with subject = the chosen summary.
function CRSubmit() {
    var form = document.getElementById('form2');
    setHidden(form, 'subject', document.getElementById('newSubject').value);
    form.submit();
}
