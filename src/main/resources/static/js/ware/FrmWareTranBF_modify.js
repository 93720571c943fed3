// Page script of 资产处置单's document page (FrmWareTranBF.modify): its buttons and links call only the functions of js/page.js.
