// Page script of 资产进库单's 生成固定资料档 (FrmWareTranAF.transferWareInfo): its buttons and links call only the functions of js/page.js.
