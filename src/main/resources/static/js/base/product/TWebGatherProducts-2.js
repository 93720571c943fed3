// The item pages (选择物品) of the documents: the ticked rows (chkPartCode) go with the quantity of the
// footer's text box (1 where the page has none) into the user's open document of the type tb
// (FrmShopping.appendBody); then that document is shown. The two flags are false on every page here.
function postPartCode(flag1, flag2, tb) {
    var codes = [];
    document.querySelectorAll("input[name='chkPartCode']:checked").forEach(function (box) { codes.push(box.value); });
    if (codes.length === 0)
        return alert('请先勾选要添加的物品！');
    var num = document.querySelector("footer .operation input[type='text']");
    postJson('FrmShopping.appendBody', { tb: tb, num: num ? num.value : 1, partCode: codes }, function (answer) {
        if (answer.message)
            alert(answer.message);
        if (answer.result)
            location.href = answer.url;
    });
}
