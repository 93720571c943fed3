// Page script of the adjustment documents of FrmPsiAdjust (进货调整单 FrmTranGP): the document and the
// page that picks its source lines. Needs js/page.js.

// A click on a line (not on an input or link) ticks or unticks its box.
function selectTrClick(event) {
    if (event.target.closest('input, a'))
        return;
    var box = this.querySelector("input[name='item']");
    if (box)
        box.checked = !box.checked;
}

// 调整完成: posts each line with a 调整金额 as its source fields with the amount added (form2's
// items).
function submitSelectSrtData() {
    submitLineAmounts('amount_', 5);
}
