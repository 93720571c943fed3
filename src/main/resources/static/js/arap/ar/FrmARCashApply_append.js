// Page script of 请款单 (FrmARCashApply): its list, 请款单建立, 选择应收对账明细 and 应收对账明细
// (detailCR). Needs js/page.js (which also holds verifyFiled, clickShowCusDialog and payAmountModify of
// 请款单建立).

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
