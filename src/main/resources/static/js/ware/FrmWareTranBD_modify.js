// Page script of 资产领用单's document page (FrmWareTranBD.modify): its buttons and links call only the functions of js/page.js.
