// Page script of the change documents: 银行收支变更单 (FrmBankAdjust), 转账变更单 (FrmBmChange),
// 应付变更单 (FrmCpChange) and 应收变更单 (FrmCrChange). Needs js/page.js.

// The document's place in its flow (未生效 → 已生效, or 已作废), shown above its buttons.
function showWorkFlowImg() {
    var status = document.querySelector("input[name='status_']");
    var buttons = document.querySelector('.buttons');
    if (!status || !buttons)
        return;
    var names = ['未生效', '已生效', '已作废'];
    var flow = document.createElement('p');
    flow.className = 'workFlow';
    flow.innerHTML = names.slice(0, 2).concat(status.value === '2' ? [names[2]] : []).map(function (name, i) {
        return String(i) === status.value ? '<strong>' + name + '</strong>' : name;
    }).join(' → ');
    buttons.parentNode.insertBefore(flow, buttons);
}
