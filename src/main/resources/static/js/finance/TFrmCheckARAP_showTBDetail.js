// Page script of 对账明细 of 应付/应收账款汇总表 (TFrmCheckAP.showTBDetail, TFrmCheckAR.showTBDetail).
// Needs js/page.js.

// 全选: ticks or unticks every line.
function allClick(box) {
    document.getElementsByName('checkBoxName').forEach(function (one) {
        one.checked = box.checked;
        onRowClick(one);
    });
}

// A line's box: its row is marked while ticked.
function onRowClick(box) {
    var row = box.closest('tr');
    if (row)
        row.style.background = box.checked ? '#eef4fb' : '';
}

// 未对账: posts the ticked lines (form2) with opera=0 (未对账) to url.
function verifySumber0(url) {
    if (!document.querySelector("input[name='checkBoxName']:checked"))
        return alert('请先勾选需要对账的明细');
    submitForm('form2', '0', url);
}
