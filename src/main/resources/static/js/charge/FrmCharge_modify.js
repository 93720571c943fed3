// Page script of the article documents' pages (物品请购单 FrmChargeTranFC, 入库单 AU, 领用单 BU, 还库单 AT,
// 报废单 BL, 交接单 RM). Needs js/page.js (which also holds deleteCall).

// The 仓别 cell of a line: asks for the warehouse code and writes it into the cell (field, CWCode_ by default).
function selectPartCWCode(input, field) {
    pickRowCode(input, field || input.name || 'CWCode_', '请输入仓别代码');
}

// 核准 / 拒签 of a document in sign-off: keeps the choice, the step (flowIt) and the document in the hidden
// inputs of the lines' form (#deleteBody) and asks for the sign-off remark (#checkRemarkHtml, 确认 = submitCheck of
// page.js).
function agree(flowIt, tbNo) {
    showCheck('1', flowIt, tbNo);
}

function disAgree(flowIt, tbNo) {
    showCheck('0', flowIt, tbNo);
}

function showCheck(isAgree, flowIt, tbNo) {
    var form = document.getElementById('deleteBody');
    setHidden(form, 'isAgree', isAgree);
    setHidden(form, 'flowIt', flowIt);
    setHidden(form, 'flowTBNo', tbNo);
    var dialog = document.getElementById('checkRemarkHtml');
    dialog.style.display = 'block';
    dialog.scrollIntoView();
    document.getElementById('checkRemark').focus();
}

// 查看签核记录: the sign-off records of the document (the page's showSendList) in a window of their own.
function showSendList(tbNo) {
    window.open(pageForm() + '.showSendList?TBNo=' + encodeURIComponent(tbNo), 'showSendList');
}
