// Page script of the transfer documents of FrmArApOffset (应付转账作业 FrmTranPR): 转账单建立, the
// document and its 选择对账明细 pages. Needs js/page.js (which also holds verifyFiled and delCallback).

// 冲抵类型 changed: the page is built again for that type (its labels and pickers follow it).
function typeChange() {
    location.href = pageForm() + '.append?type=' + this.value;
}

// The 转账金额 inputs (named field) of the lines: their sum is shown in #totalId.
function initOnInput(totalId, field) {
    var inputs = document.querySelectorAll("input[name='" + field + "']");
    inputs.forEach(function (input) {
        input.addEventListener('input', function () {
            var total = 0;
            inputs.forEach(function (one) {
                total += parseFloat(one.value) || 0;
            });
            document.getElementById(totalId).textContent = Math.round(total * 100) / 100;
        });
    });
}

// 冲抵完成 / 并账完成: posts each line with a 转账金额 as <对账单号>`<序>`<金额> (form2's items).
function submitData() {
    submitLineAmounts('OffsetAmount_', 2);
}

// 转账单建立's 转入 picker: asks the code and writes the name, a supplier's for 应付冲应付 (冲抵类型 2),
// else a customer's (应收冲应付).
function clickShowOffsetDialog(ids) {
    var supplier = document.getElementById('offset_type_').value === '2';
    pickInto(ids, supplier ? '请输入供应商代码' : '请输入客户代码', supplier ? codeNames.sup : codeNames.cus);
}
