// Page script of 费用报销单 (FrmChargeReimbursed.modify). Needs js/page.js (which also holds submitCheck,
// showFlowRecord and showChargeDialog, the 类别 picker of the new line).

// 增加: shows the dialog #appendBodyHtml (类别, 摘要, 金额, 备注) of a new line.
function appendBody() {
    var dialog = document.getElementById('appendBodyHtml');
    dialog.style.display = 'block';
    dialog.scrollIntoView();
    document.getElementById('subject').focus();
}

// The 费用类别 cell of a line: asks for the category code into the line's codeField.
function selectCharge(input, codeField) {
    pickRowCode(input, codeField, '请输入费用类别代码', codeNames.charge);
}

// 确认 of the new line: posts its 类别, 摘要, 金额 and 备注 (ExpenseCode, Subject, Amount, Remark) with the
// lines' form (#deleteBody) to FrmChargeReimbursed.appendBody.
function submitAppendBody() {
    var code = document.getElementById('expenseCode').value.trim();
    var amount = document.getElementById('amount').value.trim();
    if (code === '' || amount === '') {
        alert('请输入类别和金额！');
        return;
    }
    var form = document.getElementById('deleteBody');
    setHidden(form, 'ExpenseCode', code);
    setHidden(form, 'Subject', document.getElementById('subject').value);
    setHidden(form, 'Amount', amount);
    setHidden(form, 'Remark', document.getElementById('remark').value);
    form.method = 'post';
    form.action = 'FrmChargeReimbursed.appendBody';
    form.submit();
}
