// Page script of 费用相机 (FrmChargeCamera). Needs js/page.js.

// The footer's buttons stand in for the toolbar, which is hidden.
function hidePhoneToolBar() {
    document.querySelectorAll('.toolbar').forEach(function (toolbar) {
        toolbar.style.display = 'none';
    });
}

// 请上传费用照片 / 重新选择: opens the file choice of the photo (scanPC) and shows the chosen photo in #cropperImg.
function uploadQRCode() {
    var input = document.querySelector("input[name='scanPC']");
    input.onchange = function () {
        var image = document.getElementById('cropperImg');
        if (input.files.length > 0) {
            image.src = URL.createObjectURL(input.files[0]);
            image.style.display = 'block';
            document.querySelector('.defaultImageDiv').style.display = 'none';
        }
    };
    input.click();
}

// 上传: posts the form (photo, 费用类别, 备注) to FrmChargeCamera.save once a photo is chosen.
function submitCamera() {
    var input = document.querySelector("input[name='scanPC']");
    if (input.files.length === 0) {
        alert('请上传费用照片！');
        return;
    }
    document.getElementById('form1').submit();
}
