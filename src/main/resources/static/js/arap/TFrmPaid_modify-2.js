// Page script of the adjustment documents of TFrmPaid (应付/应收调整单, 预付调整单, 其他应付调整单:
// TFrmPaidPA, TFrmPaidPB, TFrmPaidEC …). Needs js/page.js (which also holds showFlowRecord and submitCheck).

// 增加: shows the box (#append) that posts a line to TFrmPaid<TB>.appendBody.
function append() {
    appendRate();
}
