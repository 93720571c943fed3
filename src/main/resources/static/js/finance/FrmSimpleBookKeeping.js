// Page script of 简易记账 (FrmSimpleBookKeeping). Needs js/page.js.

// The amounts typed into Content_ (numbers separated by spaces, lines or +): their sum goes to
// #total and to the posted Amount_.
function compute() {
    var content = document.getElementById('Content_');
    var sum = 0;
    (content.value.match(/-?\d+(\.\d+)?/g) || []).forEach(function (n) {
        sum += parseFloat(n);
    });
    sum = Math.round(sum * 100) / 100;
    document.getElementById('total').textContent = sum;
    var amount = document.querySelector("#bookkeeping input[name='Amount_']");
    if (amount)
        amount.value = sum;
}

// A mobile number of 11 digits in Mobile_: asks FrmSimpleBookKeeping.getVipInfo for the member and
// shows the name and points (.vip-item), or the note that the number is not registered (.vip-msg).
function getVipInfo() {
    var mobile = document.getElementById('Mobile_').value.trim();
    var vip = document.querySelector('.vip-item');
    var note = document.querySelector('.vip-msg');
    if (!/^\d{11}$/.test(mobile))
        return;
    postJson('FrmSimpleBookKeeping.getVipInfo', { mobile: mobile }, function (answer) {
        if (answer.error) {
            document.getElementById('message').textContent = answer.message;
            return;
        }
        if (vip)
            vip.style.display = answer.result ? '' : 'none';
        if (note)
            note.style.display = answer.result ? 'none' : '';
        if (answer.result) {
            document.getElementById('Name_').value = answer.name;
            document.getElementById('TotalIntegral').value = answer.totalIntegral;
            document.getElementById('IntegralAmount_').value = answer.integralAmount;
        }
    });
}

// The book being kept (the row as JSON): puts its values into the form's inputs and works out the
// total.
function initValue(json) {
    var row = JSON.parse(json);
    var form = document.getElementById('bookkeeping');
    for (var name in row) {
        var value = row[name] === null ? '' : row[name];
        form.querySelectorAll("[name='" + name + "']").forEach(function (input) {
            if (input.type === 'radio')
                input.checked = String(input.value) === String(value);
            else if (input.type !== 'hidden' || name === 'Amount_')
                input.value = value;
        });
    }
    compute();
}

// The QR code image beside Mobile_: there is no camera scanner here, so it asks the member's mobile
// number and looks the member up.
function scanQrCode(img) {
    var mobile = prompt('请输入会员手机号', document.getElementById('Mobile_').value);
    if (mobile === null)
        return;
    document.getElementById('Mobile_').value = mobile.trim();
    getVipInfo();
}
