// Page script of 资产进库单's document page (FrmWareTranAF.modify): its buttons and links call only the functions of js/page.js.
