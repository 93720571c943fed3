// Page script of 付款单冲账作业's detail page (FrmAPOffsetWork.detail). Needs js/page.js.

// 冲账完成: asks, then opens url (the action that marks the offset finished).
function showWorkFinish(url) {
    if (confirm('确定冲账完成吗？'))
        location.href = url;
}

// After a line is deleted: shows the answer and reloads the page with its new totals.
function totalCallBack(answer) {
    alert(answer.message);
    location.reload();
}
