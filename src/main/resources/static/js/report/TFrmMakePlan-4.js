// Page script of 应收票据登记 (FrmBillAR). Needs js/page.js.

// 选中金额 (#totalNum): the sum of the field column of the ticked rows, kept as boxes change.
function setTotal(field) {
    document.addEventListener('change', function (event) {
        if (event.target.name !== 'checkBoxName')
            return;
        var total = 0;
        document.querySelectorAll("input[name='checkBoxName']:checked").forEach(function (box) {
            var cell = box.closest('[data-row]').querySelector("[data-field='" + field + "']");
            total += cell ? parseFloat(cell.textContent.replace(/,/g, '')) || 0 : 0;
        });
        document.getElementById('totalNum').textContent = Math.round(total * 100) / 100;
    });
}
