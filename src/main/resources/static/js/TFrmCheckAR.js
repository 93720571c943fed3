// Page script of 应收/应付账款汇总表's detail pages (TFrmCheckAR and TFrmCheckAP .showDetail) and
// 应收对账单（新） (TFrmCheckAR.checkARNew). Needs js/page.js.

// A document number of the list: opens the document (url; none for rows without one).
function showBillDetailed(recNo, url, type) {
    if (url && url !== 'null')
        window.open(url);
}

// 打印: posts the customers (cusCodes: items, comma separated; else the ticked boxes) to url, whose
// answer (the PDF) opens in a new window.
function printPDF(url, items, type) {
    var codes = items ? items.split(',') : Array.prototype.map.call(
        document.querySelectorAll("input[name='cusCodes']:checked"), function (box) { return box.value; });
    if (codes.length === 0)
        return alert('请先勾需要打印的应收明细！');
    var form = document.createElement('form');
    form.method = 'post';
    form.action = url;
    form.target = '_blank';
    codes.forEach(function (code) { addHidden(form, 'cusCodes', code); });
    document.body.appendChild(form);
    form.submit();
}
