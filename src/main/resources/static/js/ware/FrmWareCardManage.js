// Page script of 固定资产卡片管理 (FrmWareCardManage): its buttons and links call only the functions of js/page.js.
