// Page script of 资产还库单's document page (FrmWareTranAJ.modify). Needs js/page.js.

// A 资产还库单 is not undone: takes the 撤销 button (status 0) off the page.
function removeRevoke() {
    document.querySelectorAll("button[name='status'][value='0']").forEach(function (button) {
        button.remove();
    });
}
