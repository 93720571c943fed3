// Page script of 资产采购单's document page (FrmWareTranDC.modify): its buttons and links call only the functions of js/page.js.
