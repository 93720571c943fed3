// Page script of 采购进度查询 (FrmWarePlanDC). Needs js/page.js.

// 已结案 (2) / 反结案 (0): puts the ticked lines (checkboxName, "TBNo`It") and the new status into the
// hidden form of the dialog #finishRemark, which asks for the remark and posts to FrmWarePlanDC.update_finish.
function updateFinish(status) {
    var dialog = document.querySelector('div#finishRemark');
    var form = dialog.querySelector('form');
    var items = [];
    document.querySelectorAll("input[type='checkbox'][name='checkboxName']:checked").forEach(function (box) {
        items.push(box.value);
    });
    form.elements.tbNo.value = items.join(',');
    form.elements.checkboxName.value = items.join(',');
    form.elements.newStatus.value = status;
    dialog.style.display = 'block';
    dialog.scrollIntoView();
    dialog.querySelector('#cancel').onclick = function () {
        dialog.style.display = 'none';
    };
    form.elements.finishRemark.focus();
}
