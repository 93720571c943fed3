-- Schema of the finance program (MariaDB). Tables first, then the columns that later parts add to them,
-- then the rows the program needs. Loaded by .ci/run and the README setup.

-- Tables of the finance program (MariaDB, lower_case_table_names=1). Loaded by .ci/run and the README's setup.
-- Users; the stand-in user of the settings (app.corp.no, app.user.code, app.user.name) is one of them.
CREATE TABLE IF NOT EXISTS userinfo (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(10) NOT NULL,
    Name_ varchar(30) NOT NULL,
    DeptCode_ varchar(10) DEFAULT NULL,
    PersonCode_ varchar(10) DEFAULT NULL,
    Mobile_ varchar(20) DEFAULT NULL,
    Enabled_ tinyint(1) NOT NULL DEFAULT 1,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_code (Code_),
    KEY ix_corp (CorpNo_)
) DEFAULT CHARSET=utf8mb4;

-- Per-user options: Code_ is the option's class name (e.g. TranAutoSave); no row means its default.
CREATE TABLE IF NOT EXISTS useroptions (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    UserCode_ varchar(10) NOT NULL,
    Code_ varchar(50) NOT NULL,
    Value_ varchar(100) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_corp_user_code (CorpNo_, UserCode_, Code_)
) DEFAULT CHARSET=utf8mb4;

-- 币别 (CurrencyHeadEntity)
CREATE TABLE IF NOT EXISTS currencyh (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(10) NOT NULL,
    Name_ varchar(30) NOT NULL,
    Point_ int NOT NULL DEFAULT 0,
    Disable_ tinyint(1) NOT NULL DEFAULT 0,
    Default_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(100) DEFAULT NULL,
    NewRate_ decimal(18,6) NOT NULL DEFAULT 0,
    AppUser_ varchar(10) NOT NULL,
    AppDate_ datetime NOT NULL,
    UpdateUser_ varchar(10) NOT NULL,
    UpdateDate_ datetime NOT NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_corp_code (CorpNo_, Code_)
) DEFAULT CHARSET=utf8mb4;

-- 币别汇率: the dated rates of a currency; It_ is renumbered 1..n row by row, so its index is not unique.
CREATE TABLE IF NOT EXISTS currencyb (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(10) NOT NULL,
    It_ int NOT NULL DEFAULT 0,
    EffectDate_ date NOT NULL,
    Rate_ decimal(18,6) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_corp_code_date (CorpNo_, Code_, EffectDate_)
) DEFAULT CHARSET=utf8mb4;

-- 银行资料 (bank accounts, by name; Currency_ is the currency code)
CREATE TABLE IF NOT EXISTS scmbank (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Name_ varchar(60) NOT NULL,
    Currency_ varchar(10) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    KEY ix_corp_name (CorpNo_, Name_)
) DEFAULT CHARSET=utf8mb4;

-- 银行月度余额 (BankCode_ holds the bank's name)
CREATE TABLE IF NOT EXISTS BankAmount (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    YM_ varchar(6) NOT NULL,
    BankCode_ varchar(60) NOT NULL,
    EndExRate_ decimal(18,6) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_corp_ym (CorpNo_, YM_)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sqlmq_group (
  UID_ BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  project_ VARCHAR(100) NOT NULL,
  group_code_ VARCHAR(40) NOT NULL,
  total_num_ INT NOT NULL DEFAULT 0,
  done_num_ INT NOT NULL DEFAULT 0,
  create_time_ DATETIME NULL,
  KEY IX_sqlmq_group (project_)
);

CREATE TABLE IF NOT EXISTS upload_template (
  UID_ BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  corpNo_ VARCHAR(10) NOT NULL,
  tbNo_ VARCHAR(30) NOT NULL,
  It_ INT NOT NULL DEFAULT 0,
  fileName_ VARCHAR(200) NOT NULL DEFAULT '',
  fileSize_ BIGINT NOT NULL DEFAULT 0,
  uploadTime_ DATETIME NULL,
  KEY IX_upload_template (corpNo_, tbNo_)
);

-- Tables of site.obvoro.common's admin, crm, scm, hr, pdm, stock, trade and mall packages.
-- 部门: a department of a corporation (admin.entity.DeptEntity)
CREATE TABLE IF NOT EXISTS dept (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(20) NOT NULL,
    Name_ varchar(50) DEFAULT '',
    Remark_ varchar(100) DEFAULT '',
    AccountBank_ varchar(30) DEFAULT '',
    AccountName_ varchar(30) DEFAULT '',
    AccountNo_ varchar(30) DEFAULT '',
    PYCode_ varchar(30) DEFAULT '',
    ShortName_ varchar(30) DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_key (CorpNo_, Code_)
) DEFAULT CHARSET=utf8mb4;

-- 企业: a corporation (book) of the system (admin.entity.OurInfoEntity)
CREATE TABLE IF NOT EXISTS ourinfo (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    ShortName_ varchar(50) DEFAULT '',
    Name_ varchar(100) DEFAULT '',
    Tel_ varchar(30) DEFAULT '',
    PayShortName_ varchar(50) DEFAULT '',
    Original_ int DEFAULT 0,
    GroupCorp_ varchar(10) DEFAULT '',
    ManageUser_ varchar(30) DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_key (CorpNo_)
) DEFAULT CHARSET=utf8mb4;

-- 客户: a customer of a corporation (crm.entity.CusInfoEntity)
CREATE TABLE IF NOT EXISTS cusinfo (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(20) NOT NULL,
    Name_ varchar(100) DEFAULT '',
    ShortName_ varchar(50) DEFAULT '',
    Currency_ varchar(10) DEFAULT '',
    SalesCode_ varchar(20) DEFAULT '',
    SalesMode_ int DEFAULT 0,
    SalesArea_ varchar(30) DEFAULT '',
    ObjType_ varchar(20) DEFAULT '',
    ObjCode_ varchar(30) DEFAULT '',
    TaxRate_ decimal(18,4) DEFAULT 0,
    Mobile_ varchar(20) DEFAULT '',
    VineCorp_ varchar(10) DEFAULT '',
    EntrustCode_ varchar(20) DEFAULT '',
    ArDay_ int DEFAULT 0,
    MonthDay_ int DEFAULT 0,
    PayType_ int DEFAULT 0,
    TaxNo_ varchar(30) DEFAULT '',
    Contact_ varchar(50) DEFAULT '',
    AccCode_ varchar(30) DEFAULT '',
    InitAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Disable_ tinyint(1) DEFAULT 0,
    Address_ varchar(100) DEFAULT '',
    AppDate_ datetime DEFAULT NULL,
    Area1_ varchar(30) DEFAULT '',
    Area2_ varchar(30) DEFAULT '',
    Area3_ varchar(30) DEFAULT '',
    CusType_ int DEFAULT 0,
    ERPCode_ varchar(30) DEFAULT '',
    Email_ varchar(100) DEFAULT '',
    Fax_ varchar(30) DEFAULT '',
    LastBCDate_ datetime DEFAULT NULL,
    OutUPLevel_ int DEFAULT 0,
    PYCode_ varchar(30) DEFAULT '',
    Remark_ varchar(100) DEFAULT '',
    Tel1_ varchar(30) DEFAULT '',
    Final_ tinyint(1) NOT NULL DEFAULT 1,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_key (CorpNo_, Code_)
) DEFAULT CHARSET=utf8mb4;

-- 供应商: a supplier of a corporation (scm.entity.SupInfoEntity)
CREATE TABLE IF NOT EXISTS supinfo (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(20) NOT NULL,
    Name_ varchar(100) DEFAULT '',
    ShortName_ varchar(50) DEFAULT '',
    Currency_ varchar(10) DEFAULT '',
    SalesCode_ varchar(20) DEFAULT '',
    ObjCode_ varchar(30) DEFAULT '',
    TaxRate_ decimal(18,4) DEFAULT 0,
    Mobile_ varchar(20) DEFAULT '',
    VineCorp_ varchar(10) DEFAULT '',
    SupAccountBank_ varchar(60) DEFAULT '',
    SupAccountNo_ varchar(40) DEFAULT '',
    ApDay_ int DEFAULT 0,
    PayDays_ int DEFAULT 0,
    AccCode_ varchar(30) DEFAULT '',
    InitAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Disable_ tinyint(1) DEFAULT 0,
    Contact_ varchar(30) DEFAULT '',
    ObjType_ varchar(30) DEFAULT '',
    PYCode_ varchar(30) DEFAULT '',
    Remark_ varchar(100) DEFAULT '',
    Tel1_ varchar(30) DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_key (CorpNo_, Code_)
) DEFAULT CHARSET=utf8mb4;

-- 员工: an employee of a corporation (hr.entity.PhrEntity)
CREATE TABLE IF NOT EXISTS p_hr (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(20) NOT NULL,
    Name_ varchar(50) DEFAULT '',
    DeptCode_ varchar(20) DEFAULT '',
    Mobile_ varchar(20) DEFAULT '',
    WorkStatus_ int DEFAULT 0,
    AccountBank_ varchar(60) DEFAULT '',
    AccountNo_ varchar(40) DEFAULT '',
    ManageNo_ varchar(30) DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_key (CorpNo_, Code_)
) DEFAULT CHARSET=utf8mb4;

-- 部门工资科目: the accounts a department's salaries post to (hr.entity.SalaryDeptAccEntity)
CREATE TABLE IF NOT EXISTS salary_dept_acc (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    DeptCode_ varchar(20) NOT NULL,
    Dr_acc_code_ varchar(30) DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_key (CorpNo_, DeptCode_)
) DEFAULT CHARSET=utf8mb4;

-- 二维码: the data behind a printed QR code; Code_ is what the code holds (admin.qrcode.entity.QRCodeEntity)
CREATE TABLE IF NOT EXISTS qrcode (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(50) NOT NULL,
    Name_ varchar(50) DEFAULT '',
    Class_ varchar(50) DEFAULT '',
    Data_ varchar(2000) DEFAULT '',
    IsLong_ tinyint(1) DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_key (CorpNo_, Code_)
) DEFAULT CHARSET=utf8mb4;

-- 自定义字段: a user-defined column of a table (TCode_) with its caption (admin.entity.CustomFieldEntity)
CREATE TABLE IF NOT EXISTS customfield (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TCode_ varchar(50) NOT NULL,
    FCode_ varchar(50) NOT NULL,
    FName_ varchar(50) DEFAULT '',
    Enable_ tinyint(1) DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_key (CorpNo_, TCode_, FCode_)
) DEFAULT CHARSET=utf8mb4;

-- 会员卡: a member card issued to a customer; Code_ is the card number (crm.entity.VipCardEntity)
CREATE TABLE IF NOT EXISTS vipcard (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(30) NOT NULL,
    Name_ varchar(50) DEFAULT '',
    CusCode_ varchar(20) DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_key (CorpNo_, Code_)
) DEFAULT CHARSET=utf8mb4;

-- 商品: a product of a corporation (pdm.entity.PartinfoEntity)
CREATE TABLE IF NOT EXISTS partinfo (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(30) NOT NULL,
    Desc_ varchar(100) DEFAULT '',
    Spec_ varchar(100) DEFAULT '',
    Unit_ varchar(10) DEFAULT '',
    Class1_ varchar(30) DEFAULT '',
    Class2_ varchar(30) DEFAULT '',
    Barcode_ varchar(30) DEFAULT '',
    BoxNum_ decimal(18,4) DEFAULT 0,
    Brand_ varchar(30) DEFAULT '',
    Class3_ varchar(30) DEFAULT '',
    CostUP_ decimal(18,4) DEFAULT 0,
    DefaultCW_ varchar(30) DEFAULT '',
    EnDesc_ varchar(100) DEFAULT '',
    EnSpec_ varchar(100) DEFAULT '',
    InUP_ decimal(18,4) DEFAULT 0,
    ListUP_ decimal(18,4) DEFAULT 0,
    LowerShelf_ tinyint(1) DEFAULT 0,
    ObjType_ varchar(30) DEFAULT '',
    OldBarcode_ varchar(30) DEFAULT '',
    OutUP2_ decimal(18,4) DEFAULT 0,
    OutUP_ decimal(18,4) DEFAULT 0,
    PYCode_ varchar(30) DEFAULT '',
    PartType_ int DEFAULT 0,
    ReadmeUrl_ varchar(100) DEFAULT '',
    SalesStatus_ int DEFAULT 0,
    UPControl_ int DEFAULT 0,
    Used_ tinyint(1) DEFAULT 0,
    Volume_ decimal(18,4) DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_key (CorpNo_, Code_)
) DEFAULT CHARSET=utf8mb4;

-- 部门用户权限: a further department a user may see the documents of (pdm.entity.DeptUserPermissionEntity)
CREATE TABLE IF NOT EXISTS dept_user_permission (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    UserCode_ varchar(20) NOT NULL,
    LinkDeptCode_ varchar(20) DEFAULT '',
    PRIMARY KEY (UID_),
    KEY uk_key (CorpNo_, UserCode_)
) DEFAULT CHARSET=utf8mb4;

-- 收发类别: a class of stock receipt or dispatch (stock.entity.ReceiveDispatchEntity)
CREATE TABLE IF NOT EXISTS receive_dispatch (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(20) NOT NULL,
    Name_ varchar(50) DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_key (CorpNo_, Code_)
) DEFAULT CHARSET=utf8mb4;

-- 销售单身: a line of a sales document (stock.entity.Tranb1bEntity)
CREATE TABLE IF NOT EXISTS tranb1b (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    PartCode_ varchar(30) DEFAULT '',
    Desc_ varchar(100) DEFAULT '',
    Spec_ varchar(100) DEFAULT '',
    Unit_ varchar(10) DEFAULT '',
    Num_ decimal(18,4) DEFAULT 0,
    OriUP_ decimal(18,4) DEFAULT 0,
    ManageNo_ varchar(30) DEFAULT '',
    Amount_ decimal(18,4) DEFAULT 0,
    BoxOriAmount_ decimal(18,4) DEFAULT 0,
    CWCode_ varchar(30) DEFAULT '',
    CostUP_ decimal(18,4) DEFAULT 0,
    Discount_ decimal(18,4) DEFAULT 0,
    Final_ tinyint(1) DEFAULT 0,
    Finish_ tinyint(1) DEFAULT 0,
    GoodUP_ decimal(18,4) DEFAULT 0,
    HandlingFee_ decimal(18,4) DEFAULT 0,
    ODNo_ varchar(30) DEFAULT '',
    OrdIt_ int DEFAULT 0,
    OrdNo_ varchar(30) DEFAULT '',
    OriAmount_ decimal(18,4) DEFAULT 0,
    Remark_ varchar(100) DEFAULT '',
    SpareNum_ decimal(18,4) DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_key (CorpNo_, TBNo_, It_)
) DEFAULT CHARSET=utf8mb4;

-- 项目成本: the actual cost components of a month (trade.entity.ProjectCostEntity)
CREATE TABLE IF NOT EXISTS project_cost (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    ym_ varchar(6) NOT NULL,
    part_cost_ decimal(18,4) DEFAULT 0,
    work_cost_ decimal(18,4) DEFAULT 0,
    charge_cost_ decimal(18,4) DEFAULT 0,
    other_cost_ decimal(18,4) DEFAULT 0,
    cost_amount_ decimal(18,4) DEFAULT 0,
    part_ratio_ decimal(18,4) DEFAULT 0,
    work_ratio_ decimal(18,4) DEFAULT 0,
    charge_ratio_ decimal(18,4) DEFAULT 0,
    other_ratio_ decimal(18,4) DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_key (CorpNo_, ym_)
) DEFAULT CHARSET=utf8mb4;

-- 客诉单单头: a customer complaint and how it is handled (crm.entity.CustomerComplaintHEntity)
CREATE TABLE IF NOT EXISTS customer_complaint_h (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    tb_no_ varchar(20) NOT NULL,
    cus_code_ varchar(20) DEFAULT '',
    plan_ int DEFAULT 0,
    handle_status_ int DEFAULT 0,
    do_no_ varchar(20) DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_key (CorpNo_, tb_no_)
) DEFAULT CHARSET=utf8mb4;

-- 企业参数 (site.obvoro.common.admin.options.CorpOption and options.corp.*): Code_ is the option's class name
CREATE TABLE IF NOT EXISTS vineoptions (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(50) NOT NULL,
    Name_ varchar(100) NOT NULL DEFAULT '',
    Value_ varchar(200) NOT NULL DEFAULT '',
    Remark_ varchar(200) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_corp_code (CorpNo_, Code_)
) DEFAULT CHARSET=utf8mb4;

-- 单据类别的会计科目设置 (site.obvoro.common.admin.AdminTools.addTBAccCode): the document types a corporation uses
CREATE TABLE IF NOT EXISTS tbacccode (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(4) NOT NULL,
    Name_ varchar(30) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_corp_tb (CorpNo_, TB_)
) DEFAULT CHARSET=utf8mb4;

-- 系统菜单 (site.obvoro.common.admin.SysMenuList): SampleData_ is the JSON of a card's sample data set
CREATE TABLE IF NOT EXISTS sysmenus (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Code_ varchar(50) NOT NULL,
    Name_ varchar(50) NOT NULL DEFAULT '',
    SampleData_ text,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_code (Code_)
) DEFAULT CHARSET=utf8mb4;

-- 购物清单的当前单据 (site.obvoro.common.mall.ShoppingImpl): the document a user fills from the shopping list
CREATE TABLE IF NOT EXISTS shopping (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    UserCode_ varchar(20) NOT NULL,
    TB_ varchar(4) NOT NULL,
    TBNo_ varchar(30) NOT NULL DEFAULT '',
    Num_ int NOT NULL DEFAULT 0,
    UpdateDate_ datetime DEFAULT NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_corp_user_tb (CorpNo_, UserCode_, TB_)
) DEFAULT CHARSET=utf8mb4;

-- 表格栏位设置 (site.obvoro.common.pdm.bo.GridColumnsManager / CustomGridPage)
CREATE TABLE IF NOT EXISTS gridcolumns (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    UserCode_ varchar(20) NOT NULL,
    Key_ varchar(100) NOT NULL,
    It_ int NOT NULL DEFAULT 0,
    Field_ varchar(50) NOT NULL,
    Title_ varchar(50) NOT NULL DEFAULT '',
    Width_ int NOT NULL DEFAULT 0,
    Visible_ tinyint(1) NOT NULL DEFAULT 1,
    PrintField_ tinyint(1) NOT NULL DEFAULT 1,
    ExportField_ tinyint(1) NOT NULL DEFAULT 1,
    PRIMARY KEY (UID_),
    KEY ix_corp_user_key (CorpNo_, UserCode_, Key_)
) DEFAULT CHARSET=utf8mb4;

-- 同步到外部ERP (site.obvoro.common.stock.bo.SyncERP): documents waiting for the ERP link
CREATE TABLE IF NOT EXISTS syncerp (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Class_ varchar(30) NOT NULL,
    TBNo_ varchar(30) NOT NULL DEFAULT '',
    Index_ int NOT NULL DEFAULT 0,
    Data_ longtext,
    Status_ int NOT NULL DEFAULT 0,
    AppUser_ varchar(20) NOT NULL DEFAULT '',
    AppDate_ datetime DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_corp_status (CorpNo_, Status_)
) DEFAULT CHARSET=utf8mb4;

-- 会员卡应收月账 (site.obvoro.common.trade.retail.services.VipAmountBook)
CREATE TABLE IF NOT EXISTS vipamount (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    YM_ varchar(6) NOT NULL,
    CardNo_ varchar(30) NOT NULL DEFAULT '',
    Currency_ varchar(10) NOT NULL DEFAULT '',
    CusCode_ varchar(20) NOT NULL DEFAULT '',
    AddAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    BackAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    AdjAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    BillAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    TaxAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    IVAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    AddCrCpAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    BackCrCpAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ActualAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    EndAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_corp_ym_card (CorpNo_, YM_, CardNo_, Currency_)
) DEFAULT CHARSET=utf8mb4;

-- 自编条码流水号 (site.obvoro.common.pdm.bo.TAppProductBarcode)
CREATE TABLE IF NOT EXISTS productbarcode (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Kind_ int NOT NULL,
    LastNo_ bigint NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_corp_kind (CorpNo_, Kind_)
) DEFAULT CHARSET=utf8mb4;

-- Tables of site.obvoro.common root/core/cache/... and site.obvoro.mis
CREATE TABLE IF NOT EXISTS tbno_serial (
  CorpNo_ varchar(10) NOT NULL,
  TB_ varchar(4) NOT NULL,
  Date_ varchar(6) NOT NULL,
  MaxNo_ int NOT NULL DEFAULT 0,
  PRIMARY KEY (CorpNo_, TB_, Date_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS corp_option (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  Code_ varchar(40) NOT NULL,
  Value_ varchar(200) NOT NULL DEFAULT '',
  UNIQUE KEY uk_corp_code (CorpNo_, Code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS history_record (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  UserCode_ varchar(30) NOT NULL,
  Level_ varchar(10) NOT NULL,
  Type_ varchar(20) NOT NULL,
  Content_ text,
  AppDate_ datetime NOT NULL,
  KEY ix_corp_date (CorpNo_, AppDate_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cus_menus (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  Code_ varchar(60) NOT NULL,
  UNIQUE KEY uk_corp_code (CorpNo_, Code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_cus (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  UserCode_ varchar(30) NOT NULL,
  CusCode_ varchar(30) NOT NULL,
  UNIQUE KEY uk_user_cus (CorpNo_, UserCode_, CusCode_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_message (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  UserCode_ varchar(30) NOT NULL,
  Kind_ varchar(20) NOT NULL,
  Subject_ varchar(200) NOT NULL,
  Content_ text,
  Read_ tinyint NOT NULL DEFAULT 0,
  AppUser_ varchar(30) NOT NULL,
  AppDate_ datetime NOT NULL,
  KEY ix_user (UserCode_, Read_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS oss_link (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  Object_ varchar(200) NOT NULL,
  Owner_ varchar(40) NOT NULL,
  Key1_ varchar(40) NOT NULL DEFAULT '',
  Key2_ varchar(40) NOT NULL DEFAULT '',
  Data2_ varchar(40) NOT NULL DEFAULT '',
  AppUser_ varchar(30) NOT NULL,
  AppDate_ datetime NOT NULL,
  KEY ix_object (CorpNo_, Object_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS import_file (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  MenuCode_ varchar(60) NOT NULL,
  FileName_ varchar(200) NOT NULL,
  Total_ int NOT NULL DEFAULT 0,
  Succeed_ int NOT NULL DEFAULT 0,
  Fail_ int NOT NULL DEFAULT 0,
  AppUser_ varchar(30) NOT NULL,
  AppDate_ datetime NOT NULL,
  KEY ix_menu (CorpNo_, MenuCode_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS import_file_detail (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  FileId_ int NOT NULL,
  It_ int NOT NULL,
  DataUID_ int NOT NULL DEFAULT 0,
  Success_ tinyint NOT NULL DEFAULT 0,
  Message_ varchar(500) NOT NULL DEFAULT '',
  KEY ix_file (FileId_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS workflow_config (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  TB_ varchar(4) NOT NULL,
  FlowClass_ varchar(60) NOT NULL DEFAULT '',
  CheckUser_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_corp_tb (CorpNo_, TB_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS workflow_h (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  TBNo_ varchar(30) NOT NULL,
  TB_ varchar(4) NOT NULL,
  Status_ int NOT NULL DEFAULT 0,
  AppUser_ varchar(30) NOT NULL,
  AppDate_ datetime NOT NULL,
  KEY ix_tbno (CorpNo_, TBNo_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS workflow_b (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  TBNo_ varchar(30) NOT NULL,
  It_ int NOT NULL,
  CheckUser_ varchar(30) NOT NULL,
  Status_ int NOT NULL DEFAULT 0,
  Remark_ varchar(200) NOT NULL DEFAULT '',
  KEY ix_tbno (CorpNo_, TBNo_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS workflow_proxy (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  UserCode_ varchar(30) NOT NULL,
  ProxyUser_ varchar(30) NOT NULL,
  UNIQUE KEY uk_proxy (CorpNo_, UserCode_, ProxyUser_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_outbox (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  Phone_ varchar(20) NOT NULL,
  Content_ varchar(500) NOT NULL,
  AppDate_ datetime NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sms_history (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  UserCode_ varchar(30) NOT NULL,
  Phone_ varchar(20) NOT NULL,
  Content_ varchar(500) NOT NULL,
  AppDate_ datetime NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- entity tables of site.obvoro.common.core.entity
CREATE TABLE IF NOT EXISTS ac_tranb (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  It_ int NOT NULL DEFAULT 0,
  UNIQUE KEY uk_key (CorpNo_, TBNo_, It_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ac_tranh (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, TBNo_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS aclockedset (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  YM_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, YM_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS apcashb (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  It_ int NOT NULL DEFAULT 0,
  UNIQUE KEY uk_key (CorpNo_, TBNo_, It_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS apcashb_detail (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  It_ int NOT NULL DEFAULT 0,
  DetailIt_ int NOT NULL DEFAULT 0,
  UNIQUE KEY uk_key (CorpNo_, TBNo_, It_, DetailIt_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS apcashh (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, TBNo_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS apdepth (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, TBNo_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS arapamount (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  YM_ varchar(30) NOT NULL DEFAULT '',
  TB_ varchar(30) NOT NULL DEFAULT '',
  ObjCode_ varchar(30) NOT NULL DEFAULT '',
  KEY uk_key (CorpNo_, YM_, TB_, ObjCode_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS arcashb (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  It_ int NOT NULL DEFAULT 0,
  UNIQUE KEY uk_key (CorpNo_, TBNo_, It_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS arcashh (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, TBNo_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_expenserecord_h (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  corp_no_ varchar(30) NOT NULL DEFAULT '',
  tb_no_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (corp_no_, tb_no_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_invoice_month_amount (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  corp_no_ varchar(30) NOT NULL DEFAULT '',
  ym_ varchar(30) NOT NULL DEFAULT '',
  tb_ varchar(30) NOT NULL DEFAULT '',
  obj_code_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (corp_no_, ym_, tb_, obj_code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS objecttype (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  Code_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, Code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS paidproject (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  Code_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, Code_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS part_cus (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  CusCode_ varchar(30) NOT NULL DEFAULT '',
  PartCode_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, CusCode_, PartCode_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS purb (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  It_ int NOT NULL DEFAULT 0,
  UNIQUE KEY uk_key (CorpNo_, TBNo_, It_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS purh (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, TBNo_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS reportmsg (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  Type_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, Type_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS trana2b (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  It_ int NOT NULL DEFAULT 0,
  UNIQUE KEY uk_key (CorpNo_, TBNo_, It_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tranb2b (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  It_ int NOT NULL DEFAULT 0,
  UNIQUE KEY uk_key (CorpNo_, TBNo_, It_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_afb (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  It_ int NOT NULL DEFAULT 0,
  UNIQUE KEY uk_key (CorpNo_, TBNo_, It_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_afh (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, TBNo_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_ajb (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  It_ int NOT NULL DEFAULT 0,
  UNIQUE KEY uk_key (CorpNo_, TBNo_, It_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_bfb (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  It_ int NOT NULL DEFAULT 0,
  UNIQUE KEY uk_key (CorpNo_, TBNo_, It_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_bfh (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, TBNo_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_bdb (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  It_ int NOT NULL DEFAULT 0,
  UNIQUE KEY uk_key (CorpNo_, TBNo_, It_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_dcb (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  It_ int NOT NULL DEFAULT 0,
  UNIQUE KEY uk_key (CorpNo_, TBNo_, It_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_dch (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, TBNo_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_fbb (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  It_ int NOT NULL DEFAULT 0,
  UNIQUE KEY uk_key (CorpNo_, TBNo_, It_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_fbh (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  TBNo_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, TBNo_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_info (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  WareCode_ varchar(30) NOT NULL DEFAULT '',
  KEY uk_key (CorpNo_, WareCode_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_month_to_acc (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  YearMonth_ varchar(30) NOT NULL DEFAULT '',
  KEY uk_key (CorpNo_, YearMonth_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_pzb (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  corp_no_ varchar(30) NOT NULL DEFAULT '',
  tb_no_ varchar(30) NOT NULL DEFAULT '',
  it_ int NOT NULL DEFAULT 0,
  UNIQUE KEY uk_key (corp_no_, tb_no_, it_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_pzh (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  corp_no_ varchar(30) NOT NULL DEFAULT '',
  tb_no_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (corp_no_, tb_no_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_share_detail (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  WareCode_ varchar(30) NOT NULL DEFAULT '',
  YearMonth_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, WareCode_, YearMonth_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ware_share_total (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(30) NOT NULL DEFAULT '',
  WareCode_ varchar(30) NOT NULL DEFAULT '',
  UNIQUE KEY uk_key (CorpNo_, WareCode_)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tables of site.obvoro.common.finance.
-- Entity tables first (fields of the entity classes), then the book tables and the columns that the finance
-- classes write into tables created by others (ALTER ... ADD COLUMN IF NOT EXISTS).
-- 总账期初 (AcGeneralInitEntity)
CREATE TABLE IF NOT EXISTS ac_general_init (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    CorpNo_ varchar(50) NOT NULL,
    YM_ varchar(50) NOT NULL,
    AccCode_ varchar(50) NOT NULL,
    DrCr_ tinyint(1) NOT NULL DEFAULT 0,
    BankObjCode_ varchar(50) DEFAULT NULL,
    CusObjCode_ varchar(50) DEFAULT NULL,
    DeptObjCode_ varchar(50) DEFAULT NULL,
    HrObjCode_ varchar(50) DEFAULT NULL,
    ItemObjCode_ varchar(50) DEFAULT NULL,
    SupObjCode_ varchar(50) DEFAULT NULL,
    Remark_ varchar(255) DEFAULT NULL,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    ObjCode_ varchar(50) DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, YM_, AccCode_)
) DEFAULT CHARSET=utf8mb4;

-- 会计凭证来源数据 (AcSourceDataEntity)
CREATE TABLE IF NOT EXISTS ac_source_data (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    data_ text DEFAULT NULL,
    state_ int DEFAULT NULL,
    acc_no_ varchar(50) DEFAULT NULL,
    tb_ varchar(50) DEFAULT NULL,
    tb_no_ varchar(50) NOT NULL,
    tb_date_ date DEFAULT NULL,
    tb_state_ int DEFAULT NULL,
    source_class_ varchar(50) NOT NULL,
    corp_no_ varchar(50) NOT NULL,
    subject_ varchar(255) DEFAULT NULL,
    fixed_detail_ tinyint(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, source_class_, tb_no_)
) DEFAULT CHARSET=utf8mb4;

-- 会计科目传承 (AcSuccessionEntity)
CREATE TABLE IF NOT EXISTS ac_succession (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(50) NOT NULL,
    class1_ varchar(50) NOT NULL,
    class2_ varchar(50) NOT NULL,
    class3_ varchar(50) NOT NULL,
    acc_code_ varchar(50) DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, class1_, class2_, class3_)
) DEFAULT CHARSET=utf8mb4;

-- 凭证模板 (AcTemplateEntity)
CREATE TABLE IF NOT EXISTS ac_template (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    acc_code_ varchar(50) DEFAULT NULL,
    subject_ varchar(255) DEFAULT NULL,
    dr_amount_ varchar(50) DEFAULT NULL,
    cr_amount_ varchar(50) DEFAULT NULL,
    cash_code_ varchar(50) DEFAULT NULL,
    obj_code_ varchar(50) DEFAULT NULL,
    item_code_ varchar(50) DEFAULT NULL,
    transfer_detail_ tinyint(1) NOT NULL DEFAULT 0,
    temp_group_ varchar(50) DEFAULT NULL,
    fixed_detail_ tinyint(1) NOT NULL DEFAULT 0,
    corp_no_ varchar(50) NOT NULL,
    source_class_ varchar(50) NOT NULL,
    it_ int NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, source_class_, it_)
) DEFAULT CHARSET=utf8mb4;

-- 凭证草稿 (AcTranDraftEntity)
CREATE TABLE IF NOT EXISTS ac_tran_draft (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    it_ int NOT NULL,
    source_class_ varchar(50) NOT NULL,
    tb_no_ varchar(50) NOT NULL,
    acc_code_ varchar(50) DEFAULT NULL,
    dr_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    cr_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    obj_code_ varchar(50) DEFAULT NULL,
    item_code_ varchar(50) DEFAULT NULL,
    cash_code_ varchar(50) DEFAULT NULL,
    subject_ varchar(255) DEFAULT NULL,
    fixed_detail_ tinyint(1) NOT NULL DEFAULT 0,
    corp_no_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, source_class_, tb_no_, it_)
) DEFAULT CHARSET=utf8mb4;

-- 凭证来源类别 (AcTypeEntity)
CREATE TABLE IF NOT EXISTS ac_type (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    transfer_mode_ int DEFAULT NULL,
    title_ varchar(50) DEFAULT NULL,
    corp_no_ varchar(50) NOT NULL,
    source_class_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, source_class_)
) DEFAULT CHARSET=utf8mb4;

-- 现金流量金额: the cash flow amounts of a cash flow item (code_) an (AccountingAmountCash)
CREATE TABLE IF NOT EXISTS ac_accounting_amount_cash (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(50) NOT NULL,
    ym_ varchar(50) NOT NULL,
    code_ varchar(50) NOT NULL,
    acc_code_ varchar(50) NOT NULL,
    end_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, ym_, code_, acc_code_)
) DEFAULT CHARSET=utf8mb4;

-- 核算项目 (AccountingItemEntity)
CREATE TABLE IF NOT EXISTS ac_accounting_item (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(50) NOT NULL,
    code_ varchar(50) NOT NULL,
    name_ varchar(50) DEFAULT NULL,
    used_ int DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, code_)
) DEFAULT CHARSET=utf8mb4;

-- 核算对象 (AccountingObjEntity)
CREATE TABLE IF NOT EXISTS ac_accounting_obj (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(50) NOT NULL,
    code_ varchar(50) NOT NULL,
    name_ varchar(50) DEFAULT NULL,
    used_ int DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, code_)
) DEFAULT CHARSET=utf8mb4;

-- 核算项目科目余额 (AccoutingAmountEntity)
CREATE TABLE IF NOT EXISTS ac_accounting_amount (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(50) NOT NULL,
    ym_ varchar(50) NOT NULL,
    code_ varchar(50) NOT NULL,
    acc_code_ varchar(50) NOT NULL,
    init_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    dr_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    cr_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    end_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, ym_, code_, acc_code_)
) DEFAULT CHARSET=utf8mb4;

-- 核算对象科目余额 (AccoutingObjAmountEntity)
CREATE TABLE IF NOT EXISTS ac_accounting_obj_amount (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(50) NOT NULL,
    ym_ varchar(50) NOT NULL,
    code_ varchar(50) NOT NULL,
    acc_code_ varchar(50) NOT NULL,
    init_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    dr_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    cr_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    end_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, ym_, code_, acc_code_)
) DEFAULT CHARSET=utf8mb4;

-- 预设因子 (PresetFactorEntity)
CREATE TABLE IF NOT EXISTS ac_preset_factor (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    preset_name_ varchar(50) DEFAULT NULL,
    corp_no_ varchar(50) NOT NULL,
    preset_code_ varchar(50) NOT NULL,
    factor_tb_ tinyint(1) NOT NULL DEFAULT 0,
    factor_class_ tinyint(1) NOT NULL DEFAULT 0,
    factor_cus_ tinyint(1) NOT NULL DEFAULT 0,
    factor_bank_ tinyint(1) NOT NULL DEFAULT 0,
    factor_sup_ tinyint(1) NOT NULL DEFAULT 0,
    factor_receive_ tinyint(1) NOT NULL DEFAULT 0,
    factor_dept_ tinyint(1) NOT NULL DEFAULT 0,
    factor_car_ tinyint(1) NOT NULL DEFAULT 0,
    factor_payee_ tinyint(1) NOT NULL DEFAULT 0,
    factor_cost_ tinyint(1) NOT NULL DEFAULT 0,
    factor_sup_group_ tinyint(1) NOT NULL DEFAULT 0,
    factor_charge_type_ tinyint(1) NOT NULL DEFAULT 0,
    cost_value_ int NOT NULL DEFAULT 0,
    car_value_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, preset_code_)
) DEFAULT CHARSET=utf8mb4;

-- 预设目标 (PresetTargetEntity)
CREATE TABLE IF NOT EXISTS ac_preset_target (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    preset_code_ varchar(50) NOT NULL,
    preset_name_ varchar(50) DEFAULT NULL,
    tb_value_ varchar(50) NOT NULL,
    class1_value_ varchar(50) NOT NULL,
    class2_value_ varchar(50) NOT NULL,
    class3_value_ varchar(50) NOT NULL,
    cus_value_ varchar(50) NOT NULL,
    dept_value_ varchar(50) NOT NULL,
    bank_value_ varchar(50) NOT NULL,
    sup_value_ varchar(50) NOT NULL,
    sup_group_value_ varchar(50) DEFAULT NULL,
    receive_value_ varchar(50) NOT NULL,
    cost_value_ int NOT NULL,
    car_value_ int NOT NULL,
    payee_value_ varchar(50) NOT NULL,
    charge_type_value_ varchar(50) NOT NULL,
    acc_code_ varchar(50) DEFAULT NULL,
    obj_code_ varchar(50) DEFAULT NULL,
    item_code_ varchar(50) DEFAULT NULL,
    corp_no_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, preset_code_, tb_value_, class1_value_, class2_value_, class3_value_, cus_value_, dept_value_, bank_value_, sup_value_, receive_value_, cost_value_, car_value_, payee_value_, charge_type_value_)
) DEFAULT CHARSET=utf8mb4;

-- 费用报销单身 (ChargeReimbursedBEntity)
CREATE TABLE IF NOT EXISTS t_charge_reimbursed_b (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    KPNo_ varchar(50) DEFAULT NULL,
    VoucherNo_ varchar(50) DEFAULT NULL,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    Remark_ varchar(255) DEFAULT NULL,
    ExpenseCode_ varchar(50) DEFAULT NULL,
    TaxAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Subject_ varchar(255) DEFAULT NULL,
    TBNo_ varchar(50) NOT NULL,
    It_ int NOT NULL,
    CorpNo_ varchar(50) NOT NULL,
    APNo_ varchar(50) DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, TBNo_, It_)
) DEFAULT CHARSET=utf8mb4;

-- 费用报销单头 (ChargeReimbursedHEntity)
CREATE TABLE IF NOT EXISTS t_charge_reimbursed_h (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Status_ int NOT NULL DEFAULT 0,
    AutoGenerate_ tinyint(1) NOT NULL DEFAULT 0,
    UpdateDate_ datetime DEFAULT NULL,
    UpdateUser_ varchar(50) DEFAULT NULL,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    HCode_ varchar(50) DEFAULT NULL,
    ReceiveHCode_ varchar(50) DEFAULT NULL,
    DeptCode_ varchar(50) DEFAULT NULL,
    TBDate_ datetime DEFAULT NULL,
    TaxRate_ decimal(18,4) NOT NULL DEFAULT 0,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    TaxAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    TBNo_ varchar(50) NOT NULL,
    ReceiveDept_ varchar(50) DEFAULT NULL,
    PayType_ int NOT NULL DEFAULT 0,
    PayDate_ date DEFAULT NULL,
    CorpNo_ varchar(50) NOT NULL,
    SupName_ varchar(50) DEFAULT NULL,
    SupCode_ varchar(50) DEFAULT NULL,
    ManageNo_ varchar(50) DEFAULT NULL,
    Remark_ varchar(255) DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, TBNo_)
) DEFAULT CHARSET=utf8mb4;

-- 实际成本 (ActualCostEntity)
CREATE TABLE IF NOT EXISTS t_actual_cost (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    ym_ varchar(50) NOT NULL,
    part_cost_ decimal(18,4) NOT NULL DEFAULT 0,
    work_cost_ decimal(18,4) NOT NULL DEFAULT 0,
    charge_cost_ decimal(18,4) NOT NULL DEFAULT 0,
    other_cost_ decimal(18,4) NOT NULL DEFAULT 0,
    cost_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    corp_no_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, ym_)
) DEFAULT CHARSET=utf8mb4;

-- 付款申请单身 (APCashApplyBEntity)
CREATE TABLE IF NOT EXISTS apcash_applyb (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    TBNo_ varchar(50) NOT NULL,
    ManageNo_ varchar(50) DEFAULT NULL,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    It_ int NOT NULL,
    SrcNo_ varchar(50) DEFAULT NULL,
    CPIt_ int NOT NULL DEFAULT 0,
    Subject_ varchar(255) DEFAULT NULL,
    SrcTB_ varchar(50) DEFAULT NULL,
    BankAccount_ varchar(50) DEFAULT NULL,
    BankNo_ varchar(50) DEFAULT NULL,
    BankName_ varchar(50) DEFAULT NULL,
    CPNo_ varchar(50) DEFAULT NULL,
    APNo_ varchar(50) DEFAULT NULL,
    APStatus_ int DEFAULT NULL,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(255) DEFAULT NULL,
    CorpNo_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, TBNo_, It_)
) DEFAULT CHARSET=utf8mb4;

-- 付款申请单头 (APCashApplyHEntity)
CREATE TABLE IF NOT EXISTS apcash_applyh (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Subject_ varchar(255) DEFAULT NULL,
    PayType_ int NOT NULL DEFAULT 0,
    TBDate_ date DEFAULT NULL,
    DueDate_ date DEFAULT NULL,
    ObjCode_ varchar(50) DEFAULT NULL,
    ObjName_ varchar(50) DEFAULT NULL,
    Remark_ varchar(255) DEFAULT NULL,
    SalesCode_ varchar(50) DEFAULT NULL,
    Currency_ varchar(50) DEFAULT NULL,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ExRate_ decimal(18,4) NOT NULL DEFAULT 0,
    SupAccountBank_ varchar(50) DEFAULT NULL,
    SupAccountNo_ varchar(50) DEFAULT NULL,
    SupPayeeName_ varchar(50) DEFAULT NULL,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    Status_ int DEFAULT NULL,
    TB_ varchar(50) DEFAULT NULL,
    TBNo_ varchar(50) NOT NULL,
    CorpNo_ varchar(50) NOT NULL,
    UpdateDate_ datetime DEFAULT NULL,
    UpdateUser_ varchar(50) DEFAULT NULL,
    AppUser_ varchar(50) DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, TBNo_)
) DEFAULT CHARSET=utf8mb4;

-- 科目余额 (AcAmount2Entity)
CREATE TABLE IF NOT EXISTS ac_amount2 (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    AccCode_ varchar(50) NOT NULL,
    CorpNo_ varchar(50) NOT NULL,
    YM_ varchar(50) NOT NULL,
    InitAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    DrAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    CrAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    EndAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, YM_, AccCode_)
) DEFAULT CHARSET=utf8mb4;

-- 科目期初 (AcInitEntity)
CREATE TABLE IF NOT EXISTS ac_init (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(50) NOT NULL,
    YM_ varchar(50) NOT NULL,
    AccCode_ varchar(50) NOT NULL,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    Remark_ varchar(255) DEFAULT NULL,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, YM_, AccCode_)
) DEFAULT CHARSET=utf8mb4;

-- 会计科目 (Acctype2Entity)
CREATE TABLE IF NOT EXISTS acctype2 (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Code_ varchar(50) NOT NULL,
    PCode_ varchar(50) DEFAULT NULL,
    Name_ varchar(50) DEFAULT NULL,
    PName_ varchar(50) DEFAULT NULL,
    Children_ int NOT NULL DEFAULT 0,
    AssistControl_ tinyint(1) NOT NULL DEFAULT 0,
    ObjType_ int NOT NULL DEFAULT 0,
    BankCalculate_ tinyint(1) NOT NULL DEFAULT 0,
    CusCalculate_ tinyint(1) NOT NULL DEFAULT 0,
    DeptCalculate_ tinyint(1) NOT NULL DEFAULT 0,
    HrCalculate_ tinyint(1) NOT NULL DEFAULT 0,
    ItemCalculate_ tinyint(1) NOT NULL DEFAULT 0,
    SupCalculate_ tinyint(1) NOT NULL DEFAULT 0,
    DrCr_ tinyint(1) NOT NULL DEFAULT 0,
    Type_ int NOT NULL DEFAULT 0,
    AccAttribute_ varchar(50) DEFAULT NULL,
    AccPageFormat_ varchar(50) DEFAULT NULL,
    Level_ int NOT NULL DEFAULT 0,
    ObjCode_ varchar(50) DEFAULT NULL,
    CorpNo_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, Code_)
) DEFAULT CHARSET=utf8mb4;

-- 应收应付对冲单身 (ArApOffsetBEntity)
CREATE TABLE IF NOT EXISTS t_arap_offsetb (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    it_ int NOT NULL,
    amount_ decimal(18,4) NOT NULL DEFAULT 0,
    corp_no_ varchar(50) NOT NULL,
    tb_no_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, tb_no_, it_)
) DEFAULT CHARSET=utf8mb4;

-- 应收应付对冲单头 (ArApOffsetHEntity)
CREATE TABLE IF NOT EXISTS t_arap_offseth (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    amount_ decimal(18,4) NOT NULL DEFAULT 0,
    tb_no_ varchar(50) NOT NULL,
    tb_ varchar(50) DEFAULT NULL,
    offset_type_ int NOT NULL DEFAULT 0,
    final_ tinyint(1) NOT NULL DEFAULT 0,
    tb_date_ date DEFAULT NULL,
    status_ int NOT NULL DEFAULT 0,
    update_time_ datetime DEFAULT NULL,
    update_user_ varchar(50) DEFAULT NULL,
    obj_code_ varchar(50) DEFAULT NULL,
    offset_code_ varchar(50) DEFAULT NULL,
    corp_no_ varchar(50) NOT NULL,
    remark_ varchar(255) DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, tb_no_)
) DEFAULT CHARSET=utf8mb4;

-- 应收票据 (ArBillEntity)
CREATE TABLE IF NOT EXISTS t_ar_bill (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    acc_no_ varchar(50) DEFAULT NULL,
    process_mode_ int DEFAULT NULL,
    endorsee_ varchar(50) DEFAULT NULL,
    process_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    corp_no_ varchar(50) NOT NULL,
    tb_number_ varchar(50) NOT NULL,
    bill_type_ int DEFAULT NULL,
    receive_date_ datetime DEFAULT NULL,
    drawer_ varchar(50) DEFAULT NULL,
    currency_ varchar(50) DEFAULT NULL,
    begin_date_ datetime DEFAULT NULL,
    expire_date_ datetime DEFAULT NULL,
    settle_ varchar(50) DEFAULT NULL,
    settle_code_ varchar(50) DEFAULT NULL,
    exchange_rate_ decimal(18,4) NOT NULL DEFAULT 0,
    amount_ decimal(18,4) NOT NULL DEFAULT 0,
    remark_ varchar(255) DEFAULT NULL,
    subject_ varchar(255) DEFAULT NULL,
    drawee_ varchar(50) DEFAULT NULL,
    endorser_ varchar(50) DEFAULT NULL,
    endorser_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    brokerage_ varchar(50) DEFAULT NULL,
    ar_no_ varchar(50) DEFAULT NULL,
    interest_ decimal(18,4) NOT NULL DEFAULT 0,
    cost_ decimal(18,4) NOT NULL DEFAULT 0,
    interest_code_ varchar(50) DEFAULT NULL,
    cost_code_ varchar(50) DEFAULT NULL,
    process_date_ date DEFAULT NULL,
    ap_no_ varchar(50) DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, tb_number_)
) DEFAULT CHARSET=utf8mb4;

-- * 银企直连配置 (BankConfigInfoEntity)
CREATE TABLE IF NOT EXISTS bank_config_info (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(50) NOT NULL,
    Name_ varchar(50) NOT NULL,
    ConfigClass_ varchar(50) DEFAULT NULL,
    ConfigContent_ text DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, Name_)
) DEFAULT CHARSET=utf8mb4;

-- 应付对帐单身 (CPBillBEntity)
CREATE TABLE IF NOT EXISTS cpbillb (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    NotAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    BillAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    SrcTB_ varchar(50) DEFAULT NULL,
    SrcNo_ varchar(50) DEFAULT NULL,
    CorpNo_ varchar(50) NOT NULL,
    TBNo_ varchar(50) NOT NULL,
    It_ int NOT NULL,
    Subject_ varchar(255) DEFAULT NULL,
    ReduceAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    AddAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    APStatus_ int DEFAULT 0,
    TaxAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    OriginalAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ManageNo_ varchar(50) DEFAULT NULL,
    BankAccount_ varchar(50) DEFAULT '',
    BankNo_ varchar(50) DEFAULT '',
    BankName_ varchar(50) DEFAULT '',
    IVNo_ varchar(30) DEFAULT '',
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, TBNo_, It_)
) DEFAULT CHARSET=utf8mb4;

-- 应付对帐单头 (CPBillHEntity)
CREATE TABLE IF NOT EXISTS cpbillh (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    SupCode_ varchar(50) DEFAULT NULL,
    NotAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    BillAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Status_ int DEFAULT NULL,
    AppUser_ varchar(50) DEFAULT NULL,
    CorpNo_ varchar(50) NOT NULL,
    TBNo_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, TBNo_)
) DEFAULT CHARSET=utf8mb4;

-- 应收对帐单身 (CRBillBEntity)
CREATE TABLE IF NOT EXISTS crbillb (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    NotAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    BillAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    SrcTB_ varchar(50) DEFAULT NULL,
    SrcNo_ varchar(50) DEFAULT NULL,
    CorpNo_ varchar(50) NOT NULL,
    TBNo_ varchar(50) NOT NULL,
    It_ int NOT NULL,
    Subject_ varchar(255) DEFAULT NULL,
    ReduceAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    AddAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ARStatus_ int DEFAULT 0,
    TaxAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    IVAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    BankAccount_ varchar(50) DEFAULT '',
    BankNo_ varchar(50) DEFAULT '',
    BankName_ varchar(50) DEFAULT '',
    IVNo_ varchar(30) DEFAULT '',
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, TBNo_, It_)
) DEFAULT CHARSET=utf8mb4;

-- 应收对帐单头 (CRBillHEntity)
CREATE TABLE IF NOT EXISTS crbillh (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Status_ int DEFAULT NULL,
    CusCode_ varchar(50) DEFAULT NULL,
    AppUser_ varchar(50) DEFAULT NULL,
    NotAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    BillAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    TBDate_ date DEFAULT NULL,
    CorpNo_ varchar(50) NOT NULL,
    TBNo_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, TBNo_)
) DEFAULT CHARSET=utf8mb4;

-- 办公用品成本汇总 (ChargeOfficeCostCollectEntity)
CREATE TABLE IF NOT EXISTS t_office_cost_collect (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Cost_up_ decimal(18,4) NOT NULL DEFAULT 0,
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    Desc_ varchar(255) DEFAULT NULL,
    Spec_ varchar(50) DEFAULT NULL,
    CorpNo_ varchar(50) NOT NULL,
    WareName_ varchar(50) NOT NULL,
    WareSpec_ varchar(50) NOT NULL,
    Costup_ decimal(18,4) NOT NULL DEFAULT 0,
    Cost_stock_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, WareName_, WareSpec_)
) DEFAULT CHARSET=utf8mb4;

-- 办公用品成本明细 (ChargeOfficeCostDetail)
CREATE TABLE IF NOT EXISTS t_office_cost_detail (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    tb_date_ datetime DEFAULT NULL,
    tbno_ varchar(50) NOT NULL,
    it_ int NOT NULL,
    desc_ varchar(255) DEFAULT NULL,
    spec_ varchar(50) DEFAULT NULL,
    inup_ decimal(18,4) NOT NULL DEFAULT 0,
    amount_ decimal(18,4) NOT NULL DEFAULT 0,
    num_ decimal(18,4) NOT NULL DEFAULT 0,
    lastup_ decimal(18,4) NOT NULL DEFAULT 0,
    costup_ decimal(18,4) NOT NULL DEFAULT 0,
    cost_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    cost_stock_ decimal(18,4) NOT NULL DEFAULT 0,
    corp_no_ varchar(50) NOT NULL,
    cost_up_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, tbno_, it_)
) DEFAULT CHARSET=utf8mb4;

-- 办公用品期初成本 (ChargeOfficeInitCost)
CREATE TABLE IF NOT EXISTS t_office_init_cost (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Stock_ decimal(18,4) NOT NULL DEFAULT 0,
    Inup_ decimal(18,4) NOT NULL DEFAULT 0,
    CorpNo_ varchar(50) NOT NULL,
    WareName_ varchar(50) NOT NULL,
    WareSpec_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, WareName_, WareSpec_)
) DEFAULT CHARSET=utf8mb4;

-- 办公用品类别权限 (ChargeOfficePermissionEntity)
CREATE TABLE IF NOT EXISTS t_office_supply_permission (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    DeptCode_ varchar(50) DEFAULT NULL,
    ClassCode_ varchar(50) NOT NULL,
    CorpNo_ varchar(50) NOT NULL,
    UserCode_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, ClassCode_, UserCode_)
) DEFAULT CHARSET=utf8mb4;

-- 办公用品单身 (ChargeOfficeSupplyBEntity)
CREATE TABLE IF NOT EXISTS t_office_supply_b (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    BUNo_ varchar(50) DEFAULT NULL,
    BUIt_ int NOT NULL DEFAULT 0,
    TBNo_ varchar(50) NOT NULL,
    It_ int NOT NULL,
    ClassCode_ varchar(50) DEFAULT NULL,
    WareCode_ varchar(50) DEFAULT NULL,
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    CWCode_ varchar(50) DEFAULT NULL,
    WareSpec_ varchar(50) DEFAULT NULL,
    Price_ decimal(18,4) NOT NULL DEFAULT 0,
    Unit_ varchar(50) DEFAULT NULL,
    Remark_ varchar(255) DEFAULT NULL,
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    FCNo_ varchar(50) DEFAULT NULL,
    FCIt_ int NOT NULL DEFAULT 0,
    InNum_ decimal(18,4) NOT NULL DEFAULT 0,
    Desc_ varchar(255) DEFAULT NULL,
    Spec_ varchar(50) DEFAULT NULL,
    Tb_date_ date DEFAULT NULL,
    CorpNo_ varchar(50) NOT NULL,
    OutDate_ datetime DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, TBNo_, It_)
) DEFAULT CHARSET=utf8mb4;

-- 办公用品类别 (ChargeOfficeSupplyClassEntity)
CREATE TABLE IF NOT EXISTS t_office_supply_class (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    WareName_ varchar(50) DEFAULT NULL,
    ClassCode_ varchar(50) NOT NULL,
    Stock_ decimal(18,4) NOT NULL DEFAULT 0,
    UseNum_ decimal(18,4) NOT NULL DEFAULT 0,
    It_ int NOT NULL DEFAULT 0,
    ClassName_ varchar(50) DEFAULT NULL,
    Unit_ varchar(50) DEFAULT NULL,
    Disable_ tinyint(1) NOT NULL DEFAULT 0,
    IsSerialNumber_ tinyint(1) NOT NULL DEFAULT 0,
    IsVisible_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(255) DEFAULT NULL,
    CWCode_ varchar(50) DEFAULT NULL,
    CorpNo_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, ClassCode_)
) DEFAULT CHARSET=utf8mb4;

-- 办公用品单头 (ChargeOfficeSupplyHEntity)
CREATE TABLE IF NOT EXISTS t_office_supply_h (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    TBDate_ datetime DEFAULT NULL,
    Type_ int NOT NULL DEFAULT 0,
    Remark_ varchar(255) DEFAULT NULL,
    DeptCode_ varchar(50) DEFAULT NULL,
    TransferDept_ varchar(50) DEFAULT NULL,
    HCode_ varchar(50) DEFAULT NULL,
    TransferCode_ varchar(50) DEFAULT NULL,
    TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Status_ int NOT NULL DEFAULT 0,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    UpdateDate_ datetime DEFAULT NULL,
    UpdateUser_ varchar(50) DEFAULT NULL,
    TB_ varchar(50) DEFAULT NULL,
    TBNo_ varchar(50) NOT NULL,
    SupName_ varchar(50) DEFAULT NULL,
    PayType_ int NOT NULL DEFAULT 0,
    SupCode_ varchar(50) DEFAULT NULL,
    BillNo_ varchar(50) DEFAULT NULL,
    ToBill_ int DEFAULT NULL,
    CorpNo_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, TBNo_)
) DEFAULT CHARSET=utf8mb4;

-- 办公用品库存 (ChargeOfficeSupplyInfoEntity)
CREATE TABLE IF NOT EXISTS t_office_supply_info (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Stock_ decimal(18,4) NOT NULL DEFAULT 0,
    WareCode_ varchar(50) NOT NULL,
    CWCode_ varchar(50) NOT NULL,
    OutDate_ datetime DEFAULT NULL,
    HCode_ varchar(50) DEFAULT NULL,
    DeptCode_ varchar(50) DEFAULT NULL,
    CorpNo_ varchar(50) NOT NULL,
    WareSpec_ varchar(50) DEFAULT NULL,
    Price_ decimal(18,4) NOT NULL DEFAULT 0,
    Remark_ varchar(255) DEFAULT NULL,
    ScrapDate_ datetime DEFAULT NULL,
    ClassCode_ varchar(50) DEFAULT NULL,
    Unit_ varchar(50) DEFAULT NULL,
    InDate_ datetime DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, WareCode_, CWCode_)
) DEFAULT CHARSET=utf8mb4;

-- 办公用品盘点 (ChargeOfficeSupplyInventoryEntity)
CREATE TABLE IF NOT EXISTS t_office_supply_inventory (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    ClassName_ varchar(50) DEFAULT NULL,
    WareName_ varchar(50) DEFAULT NULL,
    WareSpec_ varchar(50) DEFAULT NULL,
    Unit_ varchar(50) DEFAULT NULL,
    Remark_ varchar(255) DEFAULT NULL,
    CWCode_ varchar(50) DEFAULT NULL,
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    Price_ decimal(18,4) NOT NULL DEFAULT 0,
    IsSerialNumber_ tinyint(1) NOT NULL DEFAULT 0,
    IsVisible_ tinyint(1) NOT NULL DEFAULT 0,
    SupCode_ varchar(50) DEFAULT NULL,
    SupName_ varchar(50) DEFAULT NULL,
    AUHCode_ varchar(50) DEFAULT NULL,
    AUDate_ datetime DEFAULT NULL,
    BUHCode_ varchar(50) DEFAULT NULL,
    BUDate_ datetime DEFAULT NULL,
    BUNum_ decimal(18,4) NOT NULL DEFAULT 0,
    AUNo_ varchar(50) DEFAULT NULL,
    BUNo_ varchar(50) DEFAULT NULL,
    ClassCode_ varchar(50) DEFAULT NULL,
    Stock_ decimal(18,4) NOT NULL DEFAULT 0,
    UseNum_ decimal(18,4) NOT NULL DEFAULT 0,
    CorpNo_ varchar(50) DEFAULT NULL,
    PRIMARY KEY (UID_)
) DEFAULT CHARSET=utf8mb4;

-- 费用类别权限 (ChargePermissionEntity)
CREATE TABLE IF NOT EXISTS t_charge_permission (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    UserCode_ varchar(50) NOT NULL,
    ExpenseCode_ varchar(50) NOT NULL,
    CorpNo_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, ExpenseCode_, UserCode_)
) DEFAULT CHARSET=utf8mb4;

-- 费用类别 (ChargeTypeEntity)
CREATE TABLE IF NOT EXISTS t_charge_type (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Name_ varchar(50) DEFAULT NULL,
    Code_ varchar(50) NOT NULL,
    Remark_ varchar(255) DEFAULT NULL,
    IsVisible_ tinyint(1) NOT NULL DEFAULT 0,
    IsSpecialType_ tinyint(1) NOT NULL DEFAULT 0,
    Used_ int DEFAULT NULL,
    CorpNo_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, Code_)
) DEFAULT CHARSET=utf8mb4;

-- 应付对账单类型 (CpbillTypeEntity)
CREATE TABLE IF NOT EXISTS cpbill_type (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(50) NOT NULL,
    type_code_ varchar(50) NOT NULL,
    type_name_ varchar(50) DEFAULT NULL,
    enable_init_ tinyint(1) NOT NULL DEFAULT 0,
    default_ tinyint(1) NOT NULL DEFAULT 0,
    system_ tinyint(1) NOT NULL DEFAULT 0,
    remark_ varchar(255) DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, type_code_)
) DEFAULT CHARSET=utf8mb4;

-- 应收变更单身 (CrChangeBEntity)
CREATE TABLE IF NOT EXISTS t_cr_change_b (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    subject_ varchar(255) DEFAULT NULL,
    new_value_ varchar(50) DEFAULT NULL,
    old_value_ varchar(50) DEFAULT NULL,
    final_ tinyint(1) NOT NULL DEFAULT 0,
    tb_no_ varchar(50) NOT NULL,
    it_ int NOT NULL,
    corp_no_ varchar(50) NOT NULL,
    change_field_ varchar(50) DEFAULT NULL,
    src_it_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, tb_no_, it_)
) DEFAULT CHARSET=utf8mb4;

-- 应收变更单头 (CrChangeHEntity)
CREATE TABLE IF NOT EXISTS t_cr_change_h (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    remark_ varchar(255) DEFAULT NULL,
    tb_no_ varchar(50) NOT NULL,
    tb_ varchar(50) DEFAULT NULL,
    tb_date_ date DEFAULT NULL,
    status_ int NOT NULL DEFAULT 0,
    final_ tinyint(1) NOT NULL DEFAULT 0,
    update_time_ datetime DEFAULT NULL,
    update_user_ varchar(50) DEFAULT NULL,
    corp_no_ varchar(50) NOT NULL,
    src_no_ varchar(50) DEFAULT NULL,
    src_tb_ varchar(50) DEFAULT NULL,
    type_ int NOT NULL DEFAULT 0,
    reason_ varchar(255) DEFAULT NULL,
    create_user_ varchar(50) DEFAULT NULL,
    create_time_ datetime DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, tb_no_)
) DEFAULT CHARSET=utf8mb4;

-- 应收对账单类型 (CrbillTypeEntity)
CREATE TABLE IF NOT EXISTS crbill_type (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(50) NOT NULL,
    type_code_ varchar(50) NOT NULL,
    type_name_ varchar(50) DEFAULT NULL,
    enable_init_ tinyint(1) NOT NULL DEFAULT 0,
    default_ tinyint(1) NOT NULL DEFAULT 0,
    system_ tinyint(1) NOT NULL DEFAULT 0,
    remark_ varchar(255) DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, type_code_)
) DEFAULT CHARSET=utf8mb4;

-- 客户应收对帐 (CusARBillEntity)
CREATE TABLE IF NOT EXISTS t_cus_ar_bill (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    init_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    cus_code_ varchar(50) NOT NULL,
    send_date_ datetime DEFAULT NULL,
    ym_ varchar(50) NOT NULL,
    child_corp_no_ varchar(50) DEFAULT NULL,
    out_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    in_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    reply_msg_ varchar(255) DEFAULT NULL,
    reply_type_ int DEFAULT NULL,
    reply_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    sign_ varchar(50) DEFAULT NULL,
    reply_status_ int DEFAULT NULL,
    business_sign_ varchar(50) DEFAULT NULL,
    review_user_ varchar(50) DEFAULT NULL,
    remark2_ varchar(255) DEFAULT NULL,
    remark3_ varchar(255) DEFAULT NULL,
    acc_sign_ varchar(50) DEFAULT NULL,
    remark_ varchar(255) DEFAULT NULL,
    corp_no_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, ym_, cus_code_)
) DEFAULT CHARSET=utf8mb4;

-- 进销存调整单身 (PsiAdjustBEntity)
CREATE TABLE IF NOT EXISTS t_psi_adjust_b (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    it_ int NOT NULL,
    amount_ decimal(18,4) NOT NULL DEFAULT 0,
    remark_ varchar(255) DEFAULT NULL,
    final_ tinyint(1) NOT NULL DEFAULT 0,
    src_no_ varchar(50) DEFAULT NULL,
    part_code_ varchar(50) DEFAULT NULL,
    tb_no_ varchar(50) NOT NULL,
    src_it_ varchar(50) DEFAULT NULL,
    subject_ varchar(255) DEFAULT NULL,
    corp_no_ varchar(50) NOT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, tb_no_, it_)
) DEFAULT CHARSET=utf8mb4;

-- 进销存调整单头 (PsiAdjustHEntity)
CREATE TABLE IF NOT EXISTS t_psi_adjust_h (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    remark_ varchar(255) DEFAULT NULL,
    amount_ decimal(18,4) NOT NULL DEFAULT 0,
    tax_ decimal(18,4) NOT NULL DEFAULT 0,
    tb_no_ varchar(50) NOT NULL,
    tb_ varchar(50) DEFAULT NULL,
    currency_ varchar(50) DEFAULT NULL,
    manage_no_ varchar(50) DEFAULT NULL,
    status_ int NOT NULL DEFAULT 0,
    final_ tinyint(1) NOT NULL DEFAULT 0,
    update_time_ datetime DEFAULT NULL,
    update_user_ varchar(50) DEFAULT NULL,
    to_cost_ tinyint(1) NOT NULL DEFAULT 0,
    tb_date_ date DEFAULT NULL,
    corp_no_ varchar(50) NOT NULL,
    tax_rate_ decimal(18,4) NOT NULL DEFAULT 0,
    sales_code_ varchar(50) DEFAULT NULL,
    ex_rate_ decimal(18,4) NOT NULL DEFAULT 0,
    obj_code_ varchar(50) DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, tb_no_)
) DEFAULT CHARSET=utf8mb4;

-- 对帐单转换单身 (QFConversionBEntity)
CREATE TABLE IF NOT EXISTS t_qf_conversion_b (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(50) NOT NULL,
    tb_no_ varchar(50) NOT NULL,
    change_version_ int NOT NULL,
    it_ int NOT NULL DEFAULT 0,
    src_tb_ varchar(50) DEFAULT NULL,
    src_no_ varchar(50) DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, tb_no_, change_version_)
) DEFAULT CHARSET=utf8mb4;

-- 对帐单转换明细 (QFConversionDetailEntity)
CREATE TABLE IF NOT EXISTS t_qf_conversion_detail (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(50) NOT NULL,
    tb_no_ varchar(50) NOT NULL,
    change_version_ int NOT NULL,
    execute_type_ int NOT NULL DEFAULT 0,
    state_ int DEFAULT NULL,
    remark_ varchar(255) DEFAULT NULL,
    date_ datetime DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, tb_no_, change_version_)
) DEFAULT CHARSET=utf8mb4;

-- 对帐单转换单头 (QFConversionHEntity)
CREATE TABLE IF NOT EXISTS t_qf_conversion_h (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    change_version_ int NOT NULL,
    corp_no_ varchar(50) NOT NULL,
    cus_code_ varchar(50) DEFAULT NULL,
    target_cus_code_ varchar(50) DEFAULT NULL,
    tb_no_ varchar(50) NOT NULL,
    tb_date_ date DEFAULT NULL,
    reason_ varchar(255) DEFAULT NULL,
    target_no_ varchar(50) DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, tb_no_, change_version_)
) DEFAULT CHARSET=utf8mb4;

-- 资产调整单头 (WareAjhEntity)
CREATE TABLE IF NOT EXISTS ware_ajh (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Status_ int NOT NULL DEFAULT 0,
    TBDate_ date DEFAULT NULL,
    OldDeptCode_ varchar(50) DEFAULT NULL,
    GoalDeptCode_ varchar(50) DEFAULT NULL,
    UserCode_ varchar(50) DEFAULT NULL,
    Remark_ varchar(255) DEFAULT NULL,
    CorpNo_ varchar(50) NOT NULL,
    TBNo_ varchar(50) NOT NULL,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    TB_ varchar(50) DEFAULT NULL,
    Type_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, TBNo_)
) DEFAULT CHARSET=utf8mb4;

-- 资产基础资料 (WareBasicEntity)
CREATE TABLE IF NOT EXISTS ware_basic (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Stock_ decimal(18,4) NOT NULL DEFAULT 0,
    UseNum_ decimal(18,4) NOT NULL DEFAULT 0,
    VoidNum_ decimal(18,4) NOT NULL DEFAULT 0,
    CorpNo_ varchar(50) NOT NULL,
    Code_ varchar(50) DEFAULT NULL,
    ClassCode_ varchar(50) DEFAULT NULL,
    WareCode_ varchar(50) NOT NULL,
    WareName_ varchar(50) DEFAULT NULL,
    WareSpec_ varchar(50) DEFAULT NULL,
    Unit_ varchar(50) DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, WareCode_)
) DEFAULT CHARSET=utf8mb4;

-- 资产变动单头 (WareBdhEntity)
CREATE TABLE IF NOT EXISTS ware_bdh (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Status_ int NOT NULL DEFAULT 0,
    TBDate_ date DEFAULT NULL,
    DeptCode_ varchar(50) DEFAULT NULL,
    UserCode_ varchar(50) DEFAULT NULL,
    Type_ int NOT NULL DEFAULT 0,
    Remark_ varchar(255) DEFAULT NULL,
    CorpNo_ varchar(50) NOT NULL,
    TBNo_ varchar(50) NOT NULL,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    TB_ varchar(50) DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, TBNo_)
) DEFAULT CHARSET=utf8mb4;

-- 资产盘点 (WareCheckEntity)
CREATE TABLE IF NOT EXISTS ware_check (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    Year_ varchar(50) DEFAULT NULL,
    Between_ varchar(50) DEFAULT NULL,
    ActionTime_ date DEFAULT NULL,
    AssetNo_ varchar(50) DEFAULT NULL,
    Code_ varchar(50) DEFAULT NULL,
    ClassName_ varchar(50) DEFAULT NULL,
    WareName_ varchar(50) DEFAULT NULL,
    WareSpec_ varchar(50) DEFAULT NULL,
    Unit_ varchar(50) DEFAULT NULL,
    DeptCode_ varchar(50) DEFAULT NULL,
    SupCode_ varchar(50) DEFAULT NULL,
    AssetType_ int NOT NULL DEFAULT 0,
    Action_ int NOT NULL DEFAULT 0,
    Price_ decimal(18,4) NOT NULL DEFAULT 0,
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    Producer_ varchar(50) DEFAULT NULL,
    ProducerArea_ varchar(50) DEFAULT NULL,
    Supplier_ varchar(50) DEFAULT NULL,
    DocumentStaff_ varchar(50) DEFAULT NULL,
    Verify_ varchar(50) DEFAULT NULL,
    AccessEquip_ varchar(50) DEFAULT NULL,
    WorkUnit_ varchar(50) DEFAULT NULL,
    EconomicUse_ varchar(50) DEFAULT NULL,
    Location_ varchar(50) DEFAULT NULL,
    InDate_ date DEFAULT NULL,
    Rate_ decimal(18,4) NOT NULL DEFAULT 0,
    OriginalValue_ decimal(18,4) NOT NULL DEFAULT 0,
    OriginalChange_ decimal(18,4) NOT NULL DEFAULT 0,
    ReadyDec_ decimal(18,4) NOT NULL DEFAULT 0,
    ReadyDecChange_ decimal(18,4) NOT NULL DEFAULT 0,
    DeprecationMethod_ int NOT NULL DEFAULT 0,
    UseStatus_ int NOT NULL DEFAULT 0,
    BuyDeprecationTotal_ decimal(18,4) NOT NULL DEFAULT 0,
    TotalDeprecationMonth_ decimal(18,4) NOT NULL DEFAULT 0,
    DeprecationMonth_ decimal(18,4) NOT NULL DEFAULT 0,
    NetSalvage_ decimal(18,4) NOT NULL DEFAULT 0,
    OriginalDeprecationAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    DeprecationChange_ decimal(18,4) NOT NULL DEFAULT 0,
    CrAccCode_ varchar(50) DEFAULT NULL,
    DrAccCode_ varchar(50) DEFAULT NULL,
    FAAccCode_ varchar(50) DEFAULT NULL,
    CheckDate_ date DEFAULT NULL,
    Remark_ varchar(255) DEFAULT NULL,
    CorpNo_ varchar(50) DEFAULT NULL,
    PRIMARY KEY (UID_)
) DEFAULT CHARSET=utf8mb4;

-- 资产档案 (WareClassEntity)
CREATE TABLE IF NOT EXISTS ware_class (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    WareName_ varchar(50) DEFAULT NULL,
    CrAccCode_ varchar(50) DEFAULT NULL,
    FAAccCode_ varchar(50) DEFAULT NULL,
    ClassCode_ varchar(50) NOT NULL,
    CorpNo_ varchar(50) NOT NULL,
    Code_ varchar(50) DEFAULT NULL,
    It_ int NOT NULL DEFAULT 0,
    ClassName_ varchar(50) DEFAULT NULL,
    Unit_ varchar(50) DEFAULT NULL,
    Disable_ tinyint(1) NOT NULL DEFAULT 0,
    DefaultManageDept_ varchar(50) DEFAULT NULL,
    AssetType_ int NOT NULL DEFAULT 0,
    DeprecationMethod_ int NOT NULL DEFAULT 0,
    ServiceLife_ int NOT NULL DEFAULT 0,
    SalvageValuePercent_ decimal(18,4) NOT NULL DEFAULT 0,
    Remark_ varchar(255) DEFAULT NULL,
    DrAccCode_ varchar(50) DEFAULT NULL,
    MrAccCode_ varchar(50) DEFAULT NULL,
    WorkUnit_ varchar(50) DEFAULT NULL,
    EconomicUse_ varchar(50) DEFAULT NULL,
    Location_ varchar(50) DEFAULT NULL,
    Rate_ decimal(18,4) NOT NULL DEFAULT 0,
    Producer_ varchar(50) DEFAULT NULL,
    ProducerArea_ varchar(50) DEFAULT NULL,
    Supplier_ varchar(50) DEFAULT NULL,
    DocumentStaff_ varchar(50) DEFAULT NULL,
    Verify_ varchar(50) DEFAULT NULL,
    AccessEquip_ varchar(50) DEFAULT NULL,
    OriginalDecrease_ decimal(18,4) NOT NULL DEFAULT 0,
    OriginalDeprecationAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Action_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, ClassCode_)
) DEFAULT CHARSET=utf8mb4;

-- 客户类别应收 (ObjTypeAmountBook)
CREATE TABLE IF NOT EXISTS objtypeamount (
    UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL, YM_ varchar(6) NOT NULL, ObjType_ varchar(30) NOT NULL,
    Currency_ varchar(10) NOT NULL DEFAULT '', InitAmount_ decimal(18,4) NOT NULL DEFAULT 0, AddAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    BackAmount_ decimal(18,4) NOT NULL DEFAULT 0, AdjAmount_ decimal(18,4) NOT NULL DEFAULT 0, BillAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    TaxAmount_ decimal(18,4) NOT NULL DEFAULT 0, IVAmount_ decimal(18,4) NOT NULL DEFAULT 0, AddCrCpAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    BackCrCpAmount_ decimal(18,4) NOT NULL DEFAULT 0, ActualAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    EndAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_), KEY ix_key (CorpNo_, ObjType_, YM_)) DEFAULT CHARSET=utf8mb4;

-- 客户信用额度 (CreditLineBook; AllowAmount_ = the allowed credit, 0 = no limit)
CREATE TABLE IF NOT EXISTS creditline (
    UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL, YM_ varchar(6) NOT NULL, CusCode_ varchar(30) NOT NULL,
    InitAmount_ decimal(18,4) NOT NULL DEFAULT 0, Amount_ decimal(18,4) NOT NULL DEFAULT 0, EndAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    AllowAmount_ decimal(18,4) NOT NULL DEFAULT 0, PRIMARY KEY (UID_), KEY ix_key (CorpNo_, CusCode_, YM_)) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ac_cash_flow_amount (
    UID_ bigint NOT NULL AUTO_INCREMENT, CorpNo_ varchar(10) NOT NULL, YM_ varchar(6) NOT NULL, CashCode_ varchar(30) NOT NULL,
    InitAmount_ decimal(18,4) NOT NULL DEFAULT 0, DrAmount_ decimal(18,4) NOT NULL DEFAULT 0, CrAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    EndAmount_ decimal(18,4) NOT NULL DEFAULT 0, PRIMARY KEY (UID_), KEY ix_key (CorpNo_, CashCode_, YM_)) DEFAULT CHARSET=utf8mb4;

-- 当日明细 (core.today): the document heads read
CREATE TABLE IF NOT EXISTS trana2h (UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10) NOT NULL, TBNo_ varchar(30) NOT NULL,
    TB_ varchar(4) NOT NULL, TBDate_ date DEFAULT NULL, Status_ int NOT NULL DEFAULT 0, SupCode_ varchar(30) DEFAULT NULL,
    TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0, Remark_ varchar(255) DEFAULT NULL) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tranb2h (UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10) NOT NULL, TBNo_ varchar(30) NOT NULL,
    TB_ varchar(4) NOT NULL, TBDate_ date DEFAULT NULL, Status_ int NOT NULL DEFAULT 0, CusCode_ varchar(30) DEFAULT NULL,
    TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0, Remark_ varchar(255) DEFAULT NULL) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tranc2h (UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10) NOT NULL, TBNo_ varchar(30) NOT NULL,
    TB_ varchar(4) NOT NULL, TBDate_ date DEFAULT NULL, Status_ int NOT NULL DEFAULT 0, SupCode_ varchar(30) DEFAULT NULL,
    TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0, Remark_ varchar(255) DEFAULT NULL) DEFAULT CHARSET=utf8mb4;

-- Tables of the other modules' services.
-- 用户权限 (admin.services.TAppUserAccesss): a permission ProcCode_ ("*" = all) granted to a user
CREATE TABLE IF NOT EXISTS user_access (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ varchar(10) NOT NULL,
    UserCode_ varchar(30) NOT NULL,
    ProcCode_ varchar(60) NOT NULL,
    UNIQUE KEY uk_access (CorpNo_, UserCode_, ProcCode_)
) DEFAULT CHARSET=utf8mb4;

-- 库存 (stock.services.TAppPartStock, TAppStockCW): the stock of a product in a warehouse
CREATE TABLE IF NOT EXISTS partstock (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ varchar(10) NOT NULL,
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    PartCode_ varchar(30) NOT NULL,
    Stock_ decimal(18,4) NOT NULL DEFAULT 0,
    UNIQUE KEY uk_stock (CorpNo_, CWCode_, PartCode_)
) DEFAULT CHARSET=utf8mb4;

-- 月库存 (cost.services.TAppConsignment, ProductAnalysis, SvrAcGeneralInit): the stock of a month per warehouse and part
CREATE TABLE IF NOT EXISTS StockNum (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ varchar(10) NOT NULL,
    YM_ varchar(6) NOT NULL,
    CWCode_ varchar(30) NOT NULL DEFAULT '',
    PartCode_ varchar(30) NOT NULL,
    InitStock_ decimal(18,4) NOT NULL DEFAULT 0,
    Stock_ decimal(18,4) NOT NULL DEFAULT 0,
    AvaiStock_ decimal(18,4) NOT NULL DEFAULT 0,
    UNIQUE KEY uk_stocknum (CorpNo_, YM_, CWCode_, PartCode_)
) DEFAULT CHARSET=utf8mb4;

-- 物料清单 and 标准成本 (pdm.services.TAppTaskBOM, stock.services.TAppPartStock.downProductCost)
CREATE TABLE IF NOT EXISTS bom (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ varchar(10) NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    MaterialCode_ varchar(30) NOT NULL,
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    KEY ix_part (CorpNo_, PartCode_)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS part_std_cost (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ varchar(10) NOT NULL,
    YM_ varchar(6) NOT NULL,
    PartCode_ varchar(30) NOT NULL,
    BomLevel_ int NOT NULL DEFAULT 0,
    MaterialUP_ decimal(18,4) NOT NULL DEFAULT 0,
    WorkUP_ decimal(18,4) NOT NULL DEFAULT 0,
    MakeUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OtherUP_ decimal(18,4) NOT NULL DEFAULT 0,
    TotalUP_ decimal(18,4) NOT NULL DEFAULT 0,
    LastCost_ decimal(18,4) NOT NULL DEFAULT 0,
    CostRate_ decimal(18,4) NOT NULL DEFAULT 0,
    Type_ int NOT NULL DEFAULT 0,
    IsCal_ tinyint(1) NOT NULL DEFAULT 1,
    IsAddCal_ tinyint(1) NOT NULL DEFAULT 1,
    CalType_ int NOT NULL DEFAULT 0,
    ErrorCount_ int NOT NULL DEFAULT 0,
    UNIQUE KEY uk_cost (CorpNo_, YM_, PartCode_)
) DEFAULT CHARSET=utf8mb4;

-- 返点优惠券 (trade.services.SvrCoupon): rebate earned (AddAmount_) or used (UseAmount_) by a customer's document
CREATE TABLE IF NOT EXISTS coupon_detail (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ varchar(10) NOT NULL,
    CusCode_ varchar(20) NOT NULL,
    TBNo_ varchar(30) NOT NULL DEFAULT '',
    TBDate_ date DEFAULT NULL,
    Subject_ varchar(100) NOT NULL DEFAULT '',
    AddAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    UseAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Remark_ varchar(200) NOT NULL DEFAULT '',
    KEY ix_cus (CorpNo_, CusCode_)
) DEFAULT CHARSET=utf8mb4;

-- 生产成本调整 and 制程分摊 (trade.services.SvrStockInitCost)
CREATE TABLE IF NOT EXISTS produce_cost_adjust (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ varchar(10) NOT NULL,
    ym_ varchar(6) NOT NULL,
    part_code_ varchar(30) NOT NULL,
    cw_code_ varchar(30) NOT NULL DEFAULT '',
    amount_ decimal(18,4) NOT NULL DEFAULT 0,
    remark_ varchar(200) NOT NULL DEFAULT '',
    UNIQUE KEY uk_adjust (CorpNo_, ym_, part_code_, cw_code_)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS process_detail (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ varchar(10) NOT NULL,
    ym_ varchar(6) NOT NULL,
    tb_no_ varchar(30) NOT NULL DEFAULT '',
    it_ int NOT NULL DEFAULT 0,
    ord_no_ varchar(30) NOT NULL DEFAULT '',
    ord_it_ int NOT NULL DEFAULT 0,
    op_no_ varchar(30) NOT NULL DEFAULT '',
    proc_name_ varchar(50) NOT NULL DEFAULT '',
    dept_code_ varchar(20) NOT NULL DEFAULT '',
    part_code_ varchar(30) NOT NULL DEFAULT '',
    num_ decimal(18,4) NOT NULL DEFAULT 0,
    unit_ varchar(10) NOT NULL DEFAULT '',
    share_num_ decimal(18,4) NOT NULL DEFAULT 0,
    cal_type_ int NOT NULL DEFAULT 0,
    work_up_ decimal(18,4) NOT NULL DEFAULT 0,
    work_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    make_up_ decimal(18,4) NOT NULL DEFAULT 0,
    make_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    other_up_ decimal(18,4) NOT NULL DEFAULT 0,
    other_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    KEY ix_ym (CorpNo_, ym_)
) DEFAULT CHARSET=utf8mb4;

-- 销售订单 (read by manufacture.services.TAppODToTB; later parts may add columns)
CREATE TABLE IF NOT EXISTS ordh (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(30) NOT NULL,
    KEY ix_tbno (CorpNo_, TBNo_)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ordb (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(30) NOT NULL,
    It_ int NOT NULL DEFAULT 0,
    KEY ix_tbno (CorpNo_, TBNo_)
) DEFAULT CHARSET=utf8mb4;

-- 订单成本 (manufacture.services.TAppODToTB)
CREATE TABLE IF NOT EXISTS ord_cost (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ varchar(10) NOT NULL,
    OrdNo_ varchar(30) NOT NULL,
    OrdIt_ int NOT NULL DEFAULT 0,
    PartCode_ varchar(30) NOT NULL DEFAULT '',
    Desc_ varchar(100) NOT NULL DEFAULT '',
    Spec_ varchar(100) NOT NULL DEFAULT '',
    Unit_ varchar(10) NOT NULL DEFAULT '',
    Num_ decimal(18,4) NOT NULL DEFAULT 0,
    OriUP_ decimal(18,4) NOT NULL DEFAULT 0,
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    StdAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    MatAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    LabAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    MakeAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    CostAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    CostUP_ decimal(18,4) NOT NULL DEFAULT 0,
    SaleUP_ decimal(18,4) NOT NULL DEFAULT 0,
    SaleAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ProfitAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ProfitRate_ decimal(18,4) NOT NULL DEFAULT 0,
    Remark_ varchar(200) NOT NULL DEFAULT '',
    UNIQUE KEY uk_ord (CorpNo_, OrdNo_, OrdIt_)
) DEFAULT CHARSET=utf8mb4;

-- 派车单 TC (fpl.services.SvrCPArrangeCar, SvrCRArrangeCar): carrier owed ap_amount_, customer owes ar_amount_
CREATE TABLE IF NOT EXISTS fpl_arrange_car (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ varchar(10) NOT NULL,
    tb_no_ varchar(30) NOT NULL,
    tb_date_ date DEFAULT NULL,
    status_ int NOT NULL DEFAULT 0,
    dept_code_ varchar(20) NOT NULL DEFAULT '',
    sup_code_ varchar(30) NOT NULL DEFAULT '',
    cus_code_ varchar(30) NOT NULL DEFAULT '',
    sales_code_ varchar(30) NOT NULL DEFAULT '',
    ap_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    ar_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    ap_bill_no_ varchar(30) NOT NULL DEFAULT '',
    ar_bill_no_ varchar(30) NOT NULL DEFAULT '',
    ap_is_bill_ tinyint(1) NOT NULL DEFAULT 0,
    remark_ varchar(200) NOT NULL DEFAULT '',
    UNIQUE KEY uk_tbno (CorpNo_, tb_no_)
) DEFAULT CHARSET=utf8mb4;

-- 预收款 of waybills (fpl.services.SvrTranAdvance)
CREATE TABLE IF NOT EXISTS fpl_advance (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ varchar(10) NOT NULL,
    tb_no_ varchar(30) NOT NULL DEFAULT '',
    src_no_ varchar(30) NOT NULL,
    amount_ decimal(18,4) NOT NULL DEFAULT 0,
    cr_no_ varchar(30) NOT NULL DEFAULT '',
    cr_it_ int NOT NULL DEFAULT 0,
    ar_no_ varchar(30) NOT NULL DEFAULT '',
    ar_date_ date DEFAULT NULL,
    KEY ix_src (CorpNo_, src_no_)
) DEFAULT CHARSET=utf8mb4;

-- 运单财务汇总 (fpl.services.SvrFinancialSummaryReport)
CREATE TABLE IF NOT EXISTS fpl_financial_summary (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ varchar(10) NOT NULL,
    ym_ varchar(6) NOT NULL,
    dept_code_ varchar(20) NOT NULL DEFAULT '',
    tonnage_ decimal(18,4) NOT NULL DEFAULT 0,
    income_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    cost_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    cr_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    cp_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    profit_ decimal(18,4) NOT NULL DEFAULT 0,
    KEY ix_ym (CorpNo_, ym_)
) DEFAULT CHARSET=utf8mb4;

-- 第三方余额 (fpl.services.SvrXiaoxiangAPI)
CREATE TABLE IF NOT EXISTS three_balance (
    UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CorpNo_ varchar(10) NOT NULL,
    Balance_ decimal(18,4) NOT NULL DEFAULT 0,
    SyncUser_ varchar(30) NOT NULL DEFAULT '',
    SyncDate_ datetime DEFAULT NULL,
    UNIQUE KEY uk_corp (CorpNo_)
) DEFAULT CHARSET=utf8mb4;

-- Tables of site.obvoro.finance.accounting (not reports; plus TAppBankInfo/TAppTBOptions).
-- The ALTERs below change tables created above.
-- 现金流量项目 (CashFlowEntity; SvrCashFlow, SvrCashFlowAmount)
CREATE TABLE IF NOT EXISTS t_cash_flow (
    UID_ int NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    Code_ varchar(10) NOT NULL,
    RowNo_ int NOT NULL DEFAULT 0,
    It_ int NOT NULL DEFAULT 0,
    Name_ varchar(100) NOT NULL DEFAULT '',
    CashFormula_ varchar(255) DEFAULT NULL,
    CollectBranch_ int NOT NULL DEFAULT 0,
    Level_ int NOT NULL DEFAULT 0,
    Remark_ varchar(200) DEFAULT NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_corp_code (CorpNo_, Code_)
) DEFAULT CHARSET=utf8mb4;

-- 资产负债表公式 (AssetsFormulaEntity; SvrAssetsFormula, SvrBalanceSheet)
CREATE TABLE IF NOT EXISTS t_assets_liabilities_formula (
    UID_ int NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    RowNo_ int NOT NULL DEFAULT 0,
    It_ int NOT NULL DEFAULT 0,
    AccName_ varchar(100) NOT NULL DEFAULT '',
    Type_ int NOT NULL DEFAULT 0,
    Formula_ varchar(500) DEFAULT NULL,
    Display_ tinyint(1) NOT NULL DEFAULT 0,
    Level_ int NOT NULL DEFAULT 0,
    Remark_ varchar(200) DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_corp_row (CorpNo_, RowNo_)
) DEFAULT CHARSET=utf8mb4;

-- 利润表 (ProfitStatementEntity; SvrProfitStatementMaintain, SvrProfitStatement)
CREATE TABLE IF NOT EXISTS t_profit_statement (
    UID_ int NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    RowNo_ int NOT NULL DEFAULT 0,
    It_ int NOT NULL DEFAULT 0,
    Name_ varchar(100) NOT NULL DEFAULT '',
    Formula_ varchar(255) NOT NULL DEFAULT '',
    Display_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(200) NOT NULL DEFAULT '',
    Level_ int NOT NULL DEFAULT 0,
    AppUser_ varchar(10) NOT NULL DEFAULT '',
    AppDate_ datetime DEFAULT NULL,
    UpdateUser_ varchar(10) NOT NULL DEFAULT '',
    UpdateDate_ datetime DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_corp_row (CorpNo_, RowNo_)
) DEFAULT CHARSET=utf8mb4;

-- 分类账授控设置 (SvrAcBusiness): whether a business module posts to the general ledger
CREATE TABLE IF NOT EXISTS ac_business (
    UID_ int NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    order_ int NOT NULL DEFAULT 0,
    module_code_ varchar(20) NOT NULL,
    module_name_ varchar(50) NOT NULL DEFAULT '',
    enable_ tinyint(1) NOT NULL DEFAULT 0,
    enable_ym_ varchar(6) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_corp_module (corp_no_, module_code_)
) DEFAULT CHARSET=utf8mb4;

-- 会计凭证来源明细 (SvrSourceRecords): the voucher lines a business document gives
CREATE TABLE IF NOT EXISTS ac_source_detail (
    UID_ int NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    source_class_ varchar(50) NOT NULL DEFAULT '',
    tb_ varchar(10) NOT NULL DEFAULT '',
    tb_no_ varchar(30) NOT NULL DEFAULT '',
    subject_ varchar(255) DEFAULT NULL,
    acc_code_ varchar(30) NOT NULL DEFAULT '',
    obj_code_ varchar(30) NOT NULL DEFAULT '',
    item_code_ varchar(30) NOT NULL DEFAULT '',
    dr_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    cr_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, source_class_, tb_no_)
) DEFAULT CHARSET=utf8mb4;

-- 简易记账 (SvrSimpleBookKeeping)
CREATE TABLE IF NOT EXISTS bookkeeping (
    UID_ int NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    BookNo_ varchar(30) NOT NULL,
    TBDate_ date DEFAULT NULL,
    Mobile_ varchar(30) DEFAULT NULL,
    Name_ varchar(50) DEFAULT NULL,
    Content_ varchar(255) DEFAULT NULL,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    GiveAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Integral_ decimal(18,4) NOT NULL DEFAULT 0,
    IntegralAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    PayType_ int NOT NULL DEFAULT 0,
    Status_ int NOT NULL DEFAULT 0,
    Remark_ varchar(255) DEFAULT NULL,
    AppUser_ varchar(10) NOT NULL DEFAULT '',
    AppDate_ datetime DEFAULT NULL,
    UpdateUser_ varchar(10) NOT NULL DEFAULT '',
    UpdateDate_ datetime DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (CorpNo_, BookNo_)
) DEFAULT CHARSET=utf8mb4;

-- 收款人登记 (SvrPresetFactor reads payee_name_ by payee_no_)
CREATE TABLE IF NOT EXISTS p_payee_register (
    UID_ int NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL,
    payee_no_ varchar(30) NOT NULL,
    payee_name_ varchar(50) NOT NULL DEFAULT '',
    bank_card_ varchar(30) NOT NULL DEFAULT '',
    identity_card_ varchar(30) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, payee_no_)
) DEFAULT CHARSET=utf8mb4;

-- Business documents that 生成会计凭证 (TWebTossAcc, TAppTBToACC, TAppHistoryGetEveryday, TAppAccBook) reads and marks:
-- ToAcc_ 0 待抛转, 1 已抛转, 2 不需抛转
CREATE TABLE IF NOT EXISTS tranb1h (UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(30) NOT NULL, TB_ varchar(4) NOT NULL DEFAULT 'BC', TBDate_ date DEFAULT NULL, Status_ int NOT NULL DEFAULT 0,
    CusCode_ varchar(30) DEFAULT NULL, DeptCode_ varchar(30) DEFAULT NULL, TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    CashAmount_ decimal(18,4) NOT NULL DEFAULT 0, BankAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Profit_ decimal(18,4) NOT NULL DEFAULT 0, PayType_ int NOT NULL DEFAULT 0, Remark_ varchar(255) DEFAULT NULL,
    ToAcc_ int NOT NULL DEFAULT 0, Final_ tinyint(1) NOT NULL DEFAULT 0, KEY ix_key (CorpNo_, TBNo_)) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS trand2h (UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(30) NOT NULL, TB_ varchar(4) NOT NULL DEFAULT 'AL', TBDate_ date DEFAULT NULL, Status_ int NOT NULL DEFAULT 0,
    DeptCode_ varchar(30) DEFAULT NULL, Remark_ varchar(255) DEFAULT NULL, ToAcc_ int NOT NULL DEFAULT 0,
    Final_ tinyint(1) NOT NULL DEFAULT 0, KEY ix_key (CorpNo_, TBNo_)) DEFAULT CHARSET=utf8mb4;

-- 拆装单身: Type_ 0 拆出 (out), 1 装入 (in)
CREATE TABLE IF NOT EXISTS trand2b (UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(30) NOT NULL, It_ int NOT NULL DEFAULT 0, Type_ int NOT NULL DEFAULT 0,
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0, Final_ tinyint(1) NOT NULL DEFAULT 0, KEY ix_key (CorpNo_, TBNo_)) DEFAULT CHARSET=utf8mb4;

-- 单据设置 (TAppTBOptions): a document type's name and whether drafts may be printed
CREATE TABLE IF NOT EXISTS tboptions (
    UID_ int NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TB_ varchar(4) NOT NULL,
    Name_ varchar(50) NOT NULL DEFAULT '',
    AllowDraftPrint_ tinyint(1) NOT NULL DEFAULT 1,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_corp_tb (CorpNo_, TB_)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS apdeptb (
    UID_ int NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    OriAmount_ decimal(18,4) DEFAULT 0,
    BillStatus_ int DEFAULT 0,
    Remark_ varchar(255) DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_apdeptb (CorpNo_, TBNo_, It_)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tranc2b (
    UID_ int NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    TBNo_ varchar(20) NOT NULL,
    It_ int NOT NULL,
    PartCode_ varchar(30) DEFAULT '',
    Desc_ varchar(100) DEFAULT '',
    Spec_ varchar(100) DEFAULT '',
    Unit_ varchar(10) DEFAULT '',
    Num_ decimal(18,4) DEFAULT 0,
    SpareNum_ decimal(18,4) DEFAULT 0,
    OriUP_ decimal(18,4) DEFAULT 0,
    OriAmount_ decimal(18,4) DEFAULT 0,
    Remark_ varchar(255) DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_tranc2b (CorpNo_, TBNo_, It_)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_reviewod (
    UID_ int NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL,
    ManageNo_ varchar(30) DEFAULT '',
    ConfigBZGY_ varchar(255) DEFAULT '',
    ConfigTDYQ_ varchar(255) DEFAULT '',
    PRIMARY KEY (UID_)
) DEFAULT CHARSET=utf8mb4;

-- Tables and columns of the receivables folder (finance/ar).
-- 请款单 (entity/ARCashApplyHEntity.java)
CREATE TABLE IF NOT EXISTS arcash_applyh (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL DEFAULT '',
    TB_ varchar(4) NOT NULL DEFAULT '',
    TBNo_ varchar(20) NOT NULL DEFAULT '',
    TBDate_ datetime DEFAULT NULL,
    DueDate_ datetime DEFAULT NULL,
    ObjType_ int NOT NULL DEFAULT 0,
    ObjCode_ varchar(10) NOT NULL DEFAULT '',
    ObjName_ varchar(30) DEFAULT NULL,
    CardNo_ varchar(10) DEFAULT NULL,
    SalesCode_ varchar(10) DEFAULT NULL,
    Currency_ varchar(4) NOT NULL DEFAULT '',
    ExRate_ decimal(18,4) NOT NULL DEFAULT 0,
    OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    Status_ int NOT NULL DEFAULT 0,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    Remark_ varchar(100) DEFAULT NULL,
    UpdateUser_ varchar(10) NOT NULL DEFAULT '',
    UpdateDate_ datetime DEFAULT NULL,
    AppUser_ varchar(10) NOT NULL DEFAULT '',
    AppDate_ datetime DEFAULT NULL,
    Subject_ varchar(200) DEFAULT NULL,
    IsBE_ tinyint(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_ (CorpNo_,TBNo_),
    KEY IX_ARCashH_1 (CorpNo_,ObjCode_),
    KEY IX_ARCashH_2 (CorpNo_,TBDate_)
) DEFAULT CHARSET=utf8mb4;

-- 请款单身 (entity/ARCashApplyBEntity.java)
CREATE TABLE IF NOT EXISTS arcash_applyb (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL DEFAULT '',
    TBNo_ varchar(20) NOT NULL DEFAULT '',
    It_ int NOT NULL DEFAULT 0,
    Subject_ varchar(200) NOT NULL DEFAULT '',
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    CRNo_ varchar(20) DEFAULT NULL,
    CRIt_ int DEFAULT NULL,
    SrcNo_ varchar(30) DEFAULT NULL,
    SrcTB_ varchar(4) DEFAULT NULL,
    BankAccount_ varchar(30) DEFAULT NULL,
    BankNo_ varchar(30) DEFAULT NULL,
    BankName_ varchar(30) DEFAULT NULL,
    ARNo_ varchar(20) DEFAULT NULL,
    ARStatus_ int NOT NULL DEFAULT 0,
    Final_ tinyint(1) NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY IX_ARCashB_0 (CorpNo_,TBNo_,It_)
) DEFAULT CHARSET=utf8mb4;

-- 代收登记表 (accounting/entity/CollectionRegisterEntity.java)
CREATE TABLE IF NOT EXISTS t_fast_register (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL DEFAULT '',
    TBDate_ datetime DEFAULT NULL,
    TBNo_ varchar(20) DEFAULT NULL,
    TB_ varchar(4) NOT NULL DEFAULT '',
    CusCode_ varchar(10) NOT NULL DEFAULT '',
    CardNo_ varchar(10) DEFAULT NULL,
    FastCusCode_ varchar(10) NOT NULL DEFAULT '',
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    HandlingFee_ decimal(18,4) NOT NULL DEFAULT 0,
    Status_ int NOT NULL DEFAULT 0,
    CreateType_ int NOT NULL DEFAULT 0,
    Remark_ varchar(100) DEFAULT NULL,
    RANo_ varchar(20) DEFAULT NULL,
    RBNo_ varchar(20) DEFAULT NULL,
    UpdateUser_ varchar(10) NOT NULL DEFAULT '',
    UpdateDate_ datetime DEFAULT NULL,
    AppUser_ varchar(10) NOT NULL DEFAULT '',
    AppDate_ datetime DEFAULT NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY CorpNo_SrcNo (CorpNo_,TBNo_),
    KEY IX_ObjCodeA (CorpNo_,CusCode_),
    KEY IX_ObjCodeB (CorpNo_,FastCusCode_),
    KEY IX_TBDate_ (CorpNo_,TBDate_,TB_)
) DEFAULT CHARSET=utf8mb4;

-- 应收对方科目 (ar/services/SvrAcReceivableOffset): per product class the sales revenue / sales return account
CREATE TABLE IF NOT EXISTS ac_receivable_offset (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    corp_no_ varchar(10) NOT NULL DEFAULT '',
    class1_ varchar(50) NOT NULL DEFAULT '',
    class2_ varchar(50) NOT NULL DEFAULT '',
    class3_ varchar(50) NOT NULL DEFAULT '',
    bc_code_ varchar(30) NOT NULL DEFAULT '',
    ag_code_ varchar(30) NOT NULL DEFAULT '',
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_class (corp_no_, class1_, class2_, class3_)
) DEFAULT CHARSET=utf8mb4;

-- 客户钱包 (ar/queue/QueueARWriteCusWallet): one entry per effective receipt (ARCashH)
CREATE TABLE IF NOT EXISTS ar_cus_wallet (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL DEFAULT '',
    TBNo_ varchar(20) NOT NULL DEFAULT '',
    CusCode_ varchar(10) NOT NULL DEFAULT '',
    Amount_ decimal(18,4) NOT NULL DEFAULT 0,
    UpdateDate_ datetime DEFAULT NULL,
    PRIMARY KEY (UID_),
    UNIQUE KEY uk_tbno (CorpNo_, TBNo_),
    KEY ix_cus (CorpNo_, CusCode_)
) DEFAULT CHARSET=utf8mb4;

-- 客户业务员 (TAppTranAR.sendToSalesCode: the salesmen told when a receipt of their customer becomes effective)
CREATE TABLE IF NOT EXISTS cussales (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    CorpNo_ varchar(10) NOT NULL DEFAULT '',
    CusCode_ varchar(10) NOT NULL DEFAULT '',
    SalesCode_ varchar(10) NOT NULL DEFAULT '',
    Source_ int NOT NULL DEFAULT 0,
    Level_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_cus (CorpNo_, CusCode_)
) DEFAULT CHARSET=utf8mb4;

-- Tables of the bank, cash, card folders and finance.entity.InvoiceEntityH/B
-- 发票单头 / 发票单身 (InvoiceEntityH, InvoiceEntityB)
CREATE TABLE IF NOT EXISTS t_invoice_h (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL, TBNo_ varchar(20) NOT NULL, TB_ varchar(4) NOT NULL DEFAULT '',
  TBDate_ datetime DEFAULT NULL, ObjCode_ varchar(30) NOT NULL DEFAULT '', ObjName_ varchar(100) NOT NULL DEFAULT '',
  ManageNo_ varchar(50) NOT NULL DEFAULT '', InvoiceNo_ varchar(50) NOT NULL DEFAULT '', IFNo_ varchar(20) NOT NULL DEFAULT '',
  InvoiceType_ int NOT NULL DEFAULT 0, TaxRate_ decimal(18,4) NOT NULL DEFAULT 0, Amount_ decimal(18,4) NOT NULL DEFAULT 0,
  Tax_ decimal(18,4) NOT NULL DEFAULT 0, IsRed_ tinyint(1) NOT NULL DEFAULT 0, Status_ int NOT NULL DEFAULT 0,
  Final_ tinyint(1) NOT NULL DEFAULT 0, Remark_ varchar(200) NOT NULL DEFAULT '',
  AppUser_ varchar(10) NOT NULL DEFAULT '', AppDate_ datetime DEFAULT NULL, UpdateUser_ varchar(10) NOT NULL DEFAULT '',
  UpdateDate_ datetime DEFAULT NULL, Currency_ varchar(10) NOT NULL DEFAULT 'CNY',
  UNIQUE KEY uk_corp_tb (CorpNo_, TBNo_)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_invoice_b (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL, TBNo_ varchar(20) NOT NULL, It_ int NOT NULL DEFAULT 0, Type_ int NOT NULL DEFAULT 0,
  SrcTB_ varchar(4) NOT NULL DEFAULT '', SrcNo_ varchar(30) NOT NULL DEFAULT '', SrcIt_ int NOT NULL DEFAULT 0,
  CRNo_ varchar(20) NOT NULL DEFAULT '', CRIt_ int NOT NULL DEFAULT 0, IVNo_ varchar(20) NOT NULL DEFAULT '',
  IVIt_ int NOT NULL DEFAULT 0, Subject_ varchar(200) NOT NULL DEFAULT '', PartCode_ varchar(30) NOT NULL DEFAULT '',
  Desc_ varchar(100) NOT NULL DEFAULT '', Spec_ varchar(200) NOT NULL DEFAULT '', Unit_ varchar(10) NOT NULL DEFAULT '',
  Num_ decimal(18,4) NOT NULL DEFAULT 0, OriUP_ decimal(18,4) NOT NULL DEFAULT 0, Amount_ decimal(18,4) NOT NULL DEFAULT 0,
  Tax_ decimal(18,4) NOT NULL DEFAULT 0, Tag1_ varchar(50) NOT NULL DEFAULT '', Tag2_ varchar(50) NOT NULL DEFAULT '',
  Tag3_ varchar(50) NOT NULL DEFAULT '', Final_ tinyint(1) NOT NULL DEFAULT 0, Remark_ varchar(200) NOT NULL DEFAULT '',
  UNIQUE KEY uk_corp_tb (CorpNo_, TBNo_, It_)
) DEFAULT CHARSET=utf8mb4;

-- 银行收支变更单 (SvrBankAdjust) and 转账变更单 (SvrBmChange): head and lines
CREATE TABLE IF NOT EXISTS t_bank_change_h (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  corp_no_ varchar(10) NOT NULL, tb_no_ varchar(30) NOT NULL, tb_ varchar(4) NOT NULL DEFAULT '', tb_date_ date DEFAULT NULL,
  src_tb_ varchar(4) NOT NULL DEFAULT '', src_no_ varchar(30) NOT NULL DEFAULT '', src_it_ int NOT NULL DEFAULT 0,
  type_ int NOT NULL DEFAULT 0, reason_ varchar(255) NOT NULL DEFAULT '', remark_ varchar(255) NOT NULL DEFAULT '',
  bank_name_ varchar(60) NOT NULL DEFAULT '', bank_change_ int NOT NULL DEFAULT 0,
  status_ int NOT NULL DEFAULT 0, final_ tinyint(1) NOT NULL DEFAULT 0,
  create_user_ varchar(10) NOT NULL DEFAULT '', create_time_ datetime DEFAULT NULL,
  update_user_ varchar(10) NOT NULL DEFAULT '', update_time_ datetime DEFAULT NULL,
  UNIQUE KEY uk_corp_tb (corp_no_, tb_no_)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_bank_change_b (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  corp_no_ varchar(10) NOT NULL, tb_no_ varchar(30) NOT NULL, it_ int NOT NULL DEFAULT 0, src_it_ int NOT NULL DEFAULT 0,
  change_field_ varchar(50) NOT NULL DEFAULT '', subject_ varchar(255) NOT NULL DEFAULT '',
  old_value_ varchar(255) NOT NULL DEFAULT '', new_value_ varchar(255) NOT NULL DEFAULT '',
  amount_ decimal(18,4) NOT NULL DEFAULT 0, final_ tinyint(1) NOT NULL DEFAULT 0,
  KEY ix_corp_tb (corp_no_, tb_no_, it_)
) DEFAULT CHARSET=utf8mb4;

-- 资金期初录入 (SvrAcBankInit): opening balance of each bank in the opening year-month
CREATE TABLE IF NOT EXISTS t_bank_init (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  corp_no_ varchar(10) NOT NULL, ym_ varchar(6) NOT NULL, bank_name_ varchar(60) NOT NULL,
  amount_ decimal(18,4) NOT NULL DEFAULT 0, remark_ varchar(200) NOT NULL DEFAULT '', final_ tinyint(1) NOT NULL DEFAULT 0,
  create_user_ varchar(10) NOT NULL DEFAULT '',
  UNIQUE KEY uk_corp_ym_bank (corp_no_, ym_, bank_name_)
) DEFAULT CHARSET=utf8mb4;

-- 汇差金额调整 (BankExchangeAdjustEntity, SvrBankExchangeAdjust)
CREATE TABLE IF NOT EXISTS t_bank_exchange_adjust (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL, YM_ int NOT NULL DEFAULT 0, BankCode_ varchar(60) NOT NULL DEFAULT '',
  AccCode_ varchar(30) NOT NULL DEFAULT '', ManageNo_ varchar(50) NOT NULL DEFAULT '', Subject_ varchar(200) NOT NULL DEFAULT '',
  AdjustAmount_ decimal(18,4) NOT NULL DEFAULT 0, Final_ tinyint(1) NOT NULL DEFAULT 0, Remark_ varchar(200) NOT NULL DEFAULT '',
  AppUser_ varchar(10) NOT NULL DEFAULT '', AppDate_ datetime DEFAULT NULL, UpdateUser_ varchar(10) NOT NULL DEFAULT '',
  UpdateDate_ datetime DEFAULT NULL,
  KEY t_bank_exchange_adjust (CorpNo_, YM_, BankCode_)
) DEFAULT CHARSET=utf8mb4;

-- opening balances of payables (kind_ CP), persons' payables (PER) and receivables (CR): SvrAcCpInit/SvrAcCpPerInit/SvrAcCrInit
CREATE TABLE IF NOT EXISTS t_ac_init (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  corp_no_ varchar(30) NOT NULL,
  kind_ varchar(10) NOT NULL,
  ym_ varchar(6) NOT NULL,
  obj_code_ varchar(50) NOT NULL,
  sup_code_ varchar(50) NOT NULL DEFAULT '',
  amount_ decimal(18,4) NOT NULL DEFAULT 0,
  remark_ varchar(255) DEFAULT NULL,
  final_ tinyint(1) NOT NULL DEFAULT 0,
  create_user_ varchar(50) DEFAULT NULL,
  create_time_ datetime DEFAULT NULL,
  UNIQUE KEY uk_key (corp_no_, kind_, ym_, obj_code_)
) DEFAULT CHARSET=utf8mb4;

-- 变更记录 (SvrChangeAll): head changes of effective payable/receivable statements
CREATE TABLE IF NOT EXISTS t_change_all_h (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  corp_no_ varchar(30) NOT NULL,
  tb_no_ varchar(50) NOT NULL,
  src_no_ varchar(50) NOT NULL,
  src_tb_ varchar(10) NOT NULL,
  tb_date_ date DEFAULT NULL,
  obj_name_ varchar(100) DEFAULT NULL,
  reason_ varchar(255) DEFAULT NULL,
  update_user_ varchar(50) DEFAULT NULL,
  update_time_ datetime DEFAULT NULL,
  UNIQUE KEY uk_key (corp_no_, tb_no_),
  KEY ix_src (corp_no_, src_no_)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_change_all_b (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  corp_no_ varchar(30) NOT NULL,
  tb_no_ varchar(50) NOT NULL,
  it_ int NOT NULL,
  change_field_ varchar(50) NOT NULL,
  change_name_ varchar(50) DEFAULT NULL,
  old_value_ varchar(255) DEFAULT NULL,
  new_value_ varchar(255) DEFAULT NULL,
  KEY ix_key (corp_no_, tb_no_, it_)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_cp_change_b (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    subject_ varchar(255) DEFAULT NULL,
    new_value_ varchar(50) DEFAULT NULL,
    old_value_ varchar(50) DEFAULT NULL,
    final_ tinyint(1) NOT NULL DEFAULT 0,
    tb_no_ varchar(50) NOT NULL,
    it_ int NOT NULL,
    corp_no_ varchar(50) NOT NULL,
    change_field_ varchar(50) DEFAULT NULL,
    src_it_ int NOT NULL DEFAULT 0,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, tb_no_, it_)
) DEFAULT CHARSET=utf8mb4;

-- 应付变更单头 (cp.entity.CpChangeHEntity)
CREATE TABLE IF NOT EXISTS t_cp_change_h (
    UID_ bigint NOT NULL AUTO_INCREMENT,
    remark_ varchar(255) DEFAULT NULL,
    tb_no_ varchar(50) NOT NULL,
    tb_ varchar(50) DEFAULT NULL,
    tb_date_ date DEFAULT NULL,
    status_ int NOT NULL DEFAULT 0,
    final_ tinyint(1) NOT NULL DEFAULT 0,
    update_time_ datetime DEFAULT NULL,
    update_user_ varchar(50) DEFAULT NULL,
    corp_no_ varchar(50) NOT NULL,
    src_no_ varchar(50) DEFAULT NULL,
    src_tb_ varchar(50) DEFAULT NULL,
    type_ int NOT NULL DEFAULT 0,
    reason_ varchar(255) DEFAULT NULL,
    create_user_ varchar(50) DEFAULT NULL,
    create_time_ datetime DEFAULT NULL,
    PRIMARY KEY (UID_),
    KEY ix_key (corp_no_, tb_no_)
) DEFAULT CHARSET=utf8mb4;

-- invoice applications (InvoiceApplyHEntity/BEntity), read and written by SvrCPInvoiceApply/SvrCRInvoiceApply
CREATE TABLE IF NOT EXISTS t_invoice_applyh (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(50) DEFAULT NULL,
  TBDate_ datetime DEFAULT NULL,
  TB_ varchar(50) DEFAULT NULL,
  TBNo_ varchar(50) DEFAULT NULL,
  ObjCode_ varchar(50) DEFAULT NULL,
  ManageNo_ varchar(50) DEFAULT NULL,
  InvoiceNo_ varchar(50) DEFAULT NULL,
  Amount_ decimal(18,4) NOT NULL DEFAULT 0,
  Tax_ decimal(18,4) NOT NULL DEFAULT 0,
  TaxRate_ decimal(18,4) NOT NULL DEFAULT 0,
  Status_ int NOT NULL DEFAULT 0,
  ApplyStatus_ int NOT NULL DEFAULT 0,
  Final_ tinyint(1) NOT NULL DEFAULT 0,
  Remark_ varchar(255) DEFAULT NULL,
  UpdateUser_ varchar(50) DEFAULT NULL,
  UpdateDate_ datetime DEFAULT NULL,
  AppUser_ varchar(50) DEFAULT NULL,
  AppDate_ datetime DEFAULT NULL,
  IVNo_ varchar(50) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_invoice_applyb (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(50) DEFAULT NULL,
  TBNo_ varchar(50) DEFAULT NULL,
  It_ int NOT NULL DEFAULT 0,
  SrcNo_ varchar(50) DEFAULT NULL,
  SrcTB_ varchar(50) DEFAULT NULL,
  Subject_ varchar(255) DEFAULT NULL,
  Amount_ decimal(18,4) NOT NULL DEFAULT 0,
  CPNo_ varchar(50) DEFAULT NULL,
  CPIt_ int NOT NULL DEFAULT 0,
  Tax_ decimal(18,4) NOT NULL DEFAULT 0,
  Remark_ varchar(255) DEFAULT NULL,
  Final_ tinyint(1) NOT NULL DEFAULT 0,
  SrcIt_ int NOT NULL DEFAULT 0,
  PartCode_ varchar(50) DEFAULT NULL,
  Desc_ varchar(255) DEFAULT NULL,
  Spec_ varchar(50) DEFAULT NULL,
  Unit_ varchar(50) DEFAULT NULL,
  Num_ decimal(18,4) NOT NULL DEFAULT 0,
  OriUP_ decimal(18,4) NOT NULL DEFAULT 0,
  CRNo_ varchar(50) DEFAULT NULL,
  CRIt_ int NOT NULL DEFAULT 0,
  SupSrcNo_ varchar(50) DEFAULT NULL,
  SupSrcIt_ int NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS t_expenserecord_b (
  UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  corp_no_ varchar(30) NOT NULL DEFAULT '',
  tb_no_ varchar(30) NOT NULL DEFAULT '',
  it_ int NOT NULL DEFAULT 0,
  KEY ix_key (corp_no_, tb_no_, it_)
) DEFAULT CHARSET=utf8mb4;

-- Fixed assets: asset classes (资产类别)
CREATE TABLE IF NOT EXISTS ware_class_record (
  UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  Code_ varchar(10) NOT NULL,
  ClassName_ varchar(60) NOT NULL,
  CrAccCode_ varchar(30) DEFAULT NULL,
  DrAccCode_ varchar(30) DEFAULT NULL,
  FAAccCode_ varchar(30) DEFAULT NULL,
  MrAccCode_ varchar(30) DEFAULT NULL,
  Used_ int NOT NULL DEFAULT 1,
  Remark_ varchar(255) DEFAULT NULL,
  UNIQUE KEY uk_ware_class_record (CorpNo_, Code_)
);

-- Asset reports read the yearly change figures of each asset (their disposals: the view ware_change_record)
CREATE TABLE IF NOT EXISTS ware_report_record (
  UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  AssetNo_ varchar(30) NOT NULL,
  OriginalChange_ decimal(18,4) NOT NULL DEFAULT 0,
  OriginalDec_ decimal(18,4) NOT NULL DEFAULT 0,
  ReadyInc_ decimal(18,4) NOT NULL DEFAULT 0,
  ReadyDecChange_ decimal(18,4) NOT NULL DEFAULT 0,
  BuyDeprecationTotal_ decimal(18,4) NOT NULL DEFAULT 0,
  DeprecationChange_ decimal(18,4) NOT NULL DEFAULT 0,
  AmountInc_ decimal(18,4) NOT NULL DEFAULT 0,
  AmountDec_ decimal(18,4) NOT NULL DEFAULT 0,
  AmountYear_ decimal(18,4) NOT NULL DEFAULT 0,
  EndDecrease_ decimal(18,4) NOT NULL DEFAULT 0,
  KEY ix_ware_report_record (CorpNo_, AssetNo_)
);


-- 营业统计分析: day totals per object (TAppTaskdayTotal builds them, TAppTodayTotal reads them)
CREATE TABLE IF NOT EXISTS TodayTotal (
  UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  TBDate_ date NOT NULL,
  ObjType_ int NOT NULL DEFAULT 0,
  ObjCode_ varchar(30) NOT NULL DEFAULT '',
  Subject_ varchar(100) NOT NULL DEFAULT '',
  BCAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  BEAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  RAAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  RBAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  AGAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  ARAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  ABAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  BGAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  APAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  PAAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  PBAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  FYAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  BAAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  ADAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  AppUser_ varchar(10) DEFAULT NULL,
  KEY ix_todaytotal (CorpNo_, TBDate_)
);

-- Asset card history (SvrWareInfoLogs) and the request/purchase plan changes (WarePlanLogs)
CREATE TABLE IF NOT EXISTS ware_info_logs (
  UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  DeptCode_ varchar(30) DEFAULT NULL,
  UserCode_ varchar(30) DEFAULT NULL,
  AssetNo_ varchar(30) DEFAULT NULL,
  Action_ int NOT NULL DEFAULT 0,
  ActionTime_ datetime DEFAULT NULL,
  TB_ varchar(4) NOT NULL DEFAULT '',
  TBNo_ varchar(30) DEFAULT NULL,
  It_ int NOT NULL DEFAULT 0,
  Remark_ varchar(255) DEFAULT NULL,
  IncMethod_ varchar(30) DEFAULT NULL,
  KEY ix_ware_info_logs (CorpNo_, AssetNo_)
);

CREATE TABLE IF NOT EXISTS ware_plan_logs (
  UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  TB_ varchar(4) DEFAULT NULL,
  TBNo_ varchar(30) DEFAULT NULL,
  It_ int NOT NULL DEFAULT 0,
  WareCode_ varchar(30) DEFAULT NULL,
  OldNum_ decimal(18,4) NOT NULL DEFAULT 0,
  NewNum_ decimal(18,4) NOT NULL DEFAULT 0,
  Content_ varchar(255) DEFAULT NULL,
  UpdateUser_ varchar(30) DEFAULT NULL,
  UpdateDate_ datetime DEFAULT NULL,
  KEY ix_ware_plan_logs (CorpNo_, TBNo_)
);

-- Print jobs recorded by the print-station stand-in (stubs: site.obvoro.stubs.print.FrmSendPrint)
CREATE TABLE IF NOT EXISTS print_job (
  UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CorpNo_ varchar(10) NOT NULL,
  UserCode_ varchar(10) NOT NULL,
  Command_ varchar(30) DEFAULT NULL,
  PrintClass_ varchar(60) DEFAULT NULL,
  Service_ varchar(100) DEFAULT NULL,
  ExportKey_ varchar(100) DEFAULT NULL,
  TBNo_ varchar(30) DEFAULT NULL,
  LastUrl_ varchar(200) DEFAULT NULL,
  AppDate_ datetime NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- 用户 (admin.entity.UserInfoEntity): userinfo is already in schema.sql; the entity adds SuperUser_
ALTER TABLE userinfo ADD COLUMN IF NOT EXISTS SuperUser_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE upload_template ADD COLUMN IF NOT EXISTS UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, ADD COLUMN IF NOT EXISTS corpNo_ varchar(10) NOT NULL, ADD COLUMN IF NOT EXISTS tbNo_ varchar(30) NOT NULL, ADD COLUMN IF NOT EXISTS It_ int NOT NULL, ADD COLUMN IF NOT EXISTS fileName_ varchar(200) NOT NULL, ADD COLUMN IF NOT EXISTS fileSize_ bigint NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS uploadTime_ datetime NOT NULL;
ALTER TABLE upload_template ADD COLUMN IF NOT EXISTS appUser_ varchar(30) NOT NULL DEFAULT '';
-- columns of tables created above (ourinfo, userinfo) that site.obvoro.common.core reads
ALTER TABLE IF EXISTS ourinfo ADD COLUMN IF NOT EXISTS GroupCorp_ varchar(10) NOT NULL DEFAULT '';
ALTER TABLE IF EXISTS ourinfo ADD COLUMN IF NOT EXISTS ManageUser_ varchar(30) NOT NULL DEFAULT '';
ALTER TABLE IF EXISTS userinfo ADD COLUMN IF NOT EXISTS BelongCorp_ varchar(10) NOT NULL DEFAULT '';
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS AccCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS CashCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS CashName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS CrAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS CrSum_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS Desc_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS DrAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS DrCr_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS DrSum_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS ItemCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS ItemName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS Name_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS ObjCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS ObjName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS PIt_ int NOT NULL DEFAULT 0;
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS TBDate_ datetime NULL;
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS BusNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS LeftTBNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS AccType_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS AppDate_ datetime NULL;
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS Desc_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS Pit_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0;
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS TB_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS UpdateDate_ datetime NULL;
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS UpdateKey_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS AnnexNum_ int NOT NULL DEFAULT 0;
ALTER TABLE aclockedset ADD COLUMN IF NOT EXISTS GaccLocked_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS BankTradeNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS TradeTime_ datetime NULL;
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS TradeInfo_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS TradeStatus_ int NOT NULL DEFAULT 0;
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS SrcNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS CPNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS BankNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS CPIt_ int NOT NULL DEFAULT 0;
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS DANo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS Subject_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS TBDate_ datetime NULL;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS APAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS ARAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS AddAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS BankAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS BankName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS BillAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS BillNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS CPNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS CashAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS Currency_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS CusCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS FastAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS ObjCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS ObjName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS Offset_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS PayRemark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS Profit_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS ReduceAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS RemainAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS SalesCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS SalesName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS SrcNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS Subject_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS SupCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS TBName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS TB_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS ToAccNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS ToBill_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS UpdateDate_ datetime NULL;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS Value_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS Year_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS TBDate_ datetime NULL;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS APAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS AccCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS AddAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS AppDate_ datetime NULL;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS BankName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS BillNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS CardNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS Currency_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS CusCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS DeptCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS DueDate_ datetime NULL;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS ExRate_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS FYAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS IsBE_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS ObjCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS ObjName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS ObjType_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS Offset_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS RecCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS ReduceAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS SalesCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS SalesName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS Subject_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS SupCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS SupName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS TBName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS TB_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS ToAccNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS ToBill_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS UpdateDate_ datetime NULL;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS Year_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS AGAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS ARAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS ActualAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS AddAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS AddCrCpAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS AdjAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS BackAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS BackCrCpAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS BillAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS Currency_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS CusCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS EndAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS InitAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS LastMonthAGAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS LastMonthARAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS LastMonthOutAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS LastMonthRABAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS LockOffset_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS RABAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS SalesAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS TBDate_ datetime NULL;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS TBNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS TaxAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS YearAGAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS YearARAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS YearOutAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS YearRABAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS SrcNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS ARStatus_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS BillAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS CRIt_ int NOT NULL DEFAULT 0;
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS CRNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS HandlingFee_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS ODNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS Subject_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS TBDate_ datetime NULL;
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS UpdateKey_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS TBDate_ datetime NULL;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS APAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS ARAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS AccCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS AddAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS AppDate_ datetime NULL;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS BCNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS BankName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS BillAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS BillNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS CardNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS CreateType_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS Currency_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS CusCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS DeptCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS DueDate_ datetime NULL;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS ExRate_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS IsBE_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS ObjCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS ObjName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS ObjType_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS Offset_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS RARBAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS ReduceAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS RemainAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS SalesCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS SalesName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS SrcNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS Subject_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS TB_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS ToBill_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS UpdateDate_ datetime NULL;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS Value_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS Year_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE bankamount ADD COLUMN IF NOT EXISTS InitAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE bankamount ADD COLUMN IF NOT EXISTS EndAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE bankamount ADD COLUMN IF NOT EXISTS InAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE bankamount ADD COLUMN IF NOT EXISTS OutAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE t_expenserecord_h ADD COLUMN IF NOT EXISTS bill_no_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE t_expenserecord_h ADD COLUMN IF NOT EXISTS to_bill_ int NOT NULL DEFAULT 0;
ALTER TABLE t_expenserecord_h ADD COLUMN IF NOT EXISTS amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE t_expenserecord_h ADD COLUMN IF NOT EXISTS cus_code_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE t_expenserecord_h ADD COLUMN IF NOT EXISTS cus_corp_no_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE t_expenserecord_h ADD COLUMN IF NOT EXISTS expense_project_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE t_expenserecord_h ADD COLUMN IF NOT EXISTS final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE t_expenserecord_h ADD COLUMN IF NOT EXISTS remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE t_expenserecord_h ADD COLUMN IF NOT EXISTS tb_date_ datetime NULL;
ALTER TABLE import_file ADD COLUMN IF NOT EXISTS UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY;
ALTER TABLE import_file ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE import_file ADD COLUMN IF NOT EXISTS MenuCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE import_file ADD COLUMN IF NOT EXISTS FileName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE import_file ADD COLUMN IF NOT EXISTS Total_ int NOT NULL DEFAULT 0;
ALTER TABLE import_file ADD COLUMN IF NOT EXISTS Succeed_ int NOT NULL DEFAULT 0;
ALTER TABLE import_file ADD COLUMN IF NOT EXISTS Fail_ int NOT NULL DEFAULT 0;
ALTER TABLE import_file ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE import_file ADD COLUMN IF NOT EXISTS AppDate_ datetime NULL;
ALTER TABLE objecttype ADD COLUMN IF NOT EXISTS Name_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE paidproject ADD COLUMN IF NOT EXISTS Name_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE paidproject ADD COLUMN IF NOT EXISTS Offset_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE paidproject ADD COLUMN IF NOT EXISTS IsDefault_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE paidproject ADD COLUMN IF NOT EXISTS It_ int NOT NULL DEFAULT 0;
ALTER TABLE paidproject ADD COLUMN IF NOT EXISTS System_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE paidproject ADD COLUMN IF NOT EXISTS EnableAR_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE paidproject ADD COLUMN IF NOT EXISTS EnableAP_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE paidproject ADD COLUMN IF NOT EXISTS Group_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE paidproject ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE part_cus ADD COLUMN IF NOT EXISTS CusCorpNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE part_cus ADD COLUMN IF NOT EXISTS CusPart_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purb ADD COLUMN IF NOT EXISTS ConfigBZGY_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purb ADD COLUMN IF NOT EXISTS ConfigTDYQ_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purb ADD COLUMN IF NOT EXISTS Desc_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE purb ADD COLUMN IF NOT EXISTS InNum_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE purb ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purb ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE purb ADD COLUMN IF NOT EXISTS ODManageNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purb ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE purb ADD COLUMN IF NOT EXISTS OriUP_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE purb ADD COLUMN IF NOT EXISTS PartCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purb ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE purb ADD COLUMN IF NOT EXISTS Spec_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purh ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE purh ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purh ADD COLUMN IF NOT EXISTS ConfigBZGY_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purh ADD COLUMN IF NOT EXISTS ConfigTDYQ_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purh ADD COLUMN IF NOT EXISTS Currency_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purh ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purh ADD COLUMN IF NOT EXISTS ODManageNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purh ADD COLUMN IF NOT EXISTS ObjCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purh ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE purh ADD COLUMN IF NOT EXISTS ReceiveDate_ datetime NULL;
ALTER TABLE purh ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE purh ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0;
ALTER TABLE purh ADD COLUMN IF NOT EXISTS SupCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purh ADD COLUMN IF NOT EXISTS TBDate_ datetime NULL;
ALTER TABLE purh ADD COLUMN IF NOT EXISTS TB_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE purh ADD COLUMN IF NOT EXISTS TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE reportmsg ADD COLUMN IF NOT EXISTS Data_ text;
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS SupBCNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS Desc_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS Spec_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS OriUP_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS Unit_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS PartCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS BoxOriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS BoxOriUP_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS CWCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS Discount_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS GoodUP_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS IsBill_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS Num1_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS PurIt_ int NOT NULL DEFAULT 0;
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS PurNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS Rate1_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS SpareNum_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS Unit1_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS Desc_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS Spec_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS OriUP_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS Unit_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS PartCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS BCIt_ int NOT NULL DEFAULT 0;
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS BCNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS BoxOriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS CWCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS Discount_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS GoodUP_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE tranb2b ADD COLUMN IF NOT EXISTS SpareNum_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS ClassCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS WareCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS WareSpec_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS Unit_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS AssetType_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS DeprecationMethod_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS Price_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS DCNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS DCIt_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS InDate_ datetime NULL;
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS FBIt_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS FBNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS InTBIt_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS InTBNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS IsBill_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_afb ADD COLUMN IF NOT EXISTS UseStatus_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS TB_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS TBDate_ datetime NULL;
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS DeptCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS UserCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS Type_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS SupCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS IsInit_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS AppDate_ datetime NULL;
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS BillNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS Mobile_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS SalesName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS SupName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS ToAccNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS ToBill_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS UpdateDate_ datetime NULL;
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS UserName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS WorkStatus_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_afh ADD COLUMN IF NOT EXISTS YearMonth_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_ajb ADD COLUMN IF NOT EXISTS BDIt_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_ajb ADD COLUMN IF NOT EXISTS BDNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_ajb ADD COLUMN IF NOT EXISTS ClassCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_ajb ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_ajb ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_ajb ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_ajb ADD COLUMN IF NOT EXISTS Unit_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_ajb ADD COLUMN IF NOT EXISTS WareCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_ajb ADD COLUMN IF NOT EXISTS WareSpec_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bfb ADD COLUMN IF NOT EXISTS ClassCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bfb ADD COLUMN IF NOT EXISTS WareCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bfb ADD COLUMN IF NOT EXISTS WareSpec_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bfb ADD COLUMN IF NOT EXISTS AssetNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bfb ADD COLUMN IF NOT EXISTS Unit_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bfb ADD COLUMN IF NOT EXISTS AssetType_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_bfb ADD COLUMN IF NOT EXISTS DeprecationMethod_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_bfb ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_bfb ADD COLUMN IF NOT EXISTS Price_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_bfb ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_bfb ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_bfb ADD COLUMN IF NOT EXISTS CleanInc_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_bfb ADD COLUMN IF NOT EXISTS CleanCost_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_bfb ADD COLUMN IF NOT EXISTS Tax_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_bfb ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS TB_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS TBDate_ datetime NULL;
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS Type_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS UserCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS DeptCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS DisposalMode_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS Tax_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS TaxRate_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS ToAccNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS ToAcc_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS TCleanInc_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS TCleanCost_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS TNetValue_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS CusCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS AppDate_ datetime NULL;
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS Mobile_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS SalesName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS UserName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_bfh ADD COLUMN IF NOT EXISTS WorkStatus_ varchar(50) NOT NULL DEFAULT '';
-- The disposals as the asset reports read them (固定资产清单, 处理情况表): the lines of the confirmed 资产处置单;
-- Action_ 1 出售, 2 报废 (其他减少), HandleExpense_ the cleaning cost, SalvageIn_ the cleaning income
CREATE OR REPLACE SQL SECURITY INVOKER VIEW ware_change_record AS
  SELECT b.CorpNo_, b.AssetNo_, h.TBDate_ AS ActionTime_, IF(h.DisposalMode_ = 1, 1, 2) AS Action_, b.Num_ AS ActionNum_,
    b.CleanCost_ AS HandleExpense_, b.CleanInc_ AS SalvageIn_, IF(b.Remark_ = '', h.Remark_, b.Remark_) AS Remark_
  FROM ware_bfh h INNER JOIN ware_bfb b ON b.CorpNo_ = h.CorpNo_ AND b.TBNo_ = h.TBNo_ WHERE h.Status_ = 1;
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS AJNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS AJIt_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS AssetNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS AssetType_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS BDIt_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS BDNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS ClassCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS Price_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS Unit_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS WareCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS WareSpec_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS ClassCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS WareCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS WareSpec_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS Unit_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS AssetType_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS DeprecationMethod_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS AFNum_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS Price_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS FBNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS FBIt_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS Finish_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS FinishRemark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS DCIt_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS DCNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS InTBIt_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS InTBNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_dcb ADD COLUMN IF NOT EXISTS UseStatus_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_dch ADD COLUMN IF NOT EXISTS TB_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_dch ADD COLUMN IF NOT EXISTS TBDate_ datetime NULL;
ALTER TABLE ware_dch ADD COLUMN IF NOT EXISTS SupCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_dch ADD COLUMN IF NOT EXISTS DeptCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_dch ADD COLUMN IF NOT EXISTS UserCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_dch ADD COLUMN IF NOT EXISTS Type_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_dch ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_dch ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_dch ADD COLUMN IF NOT EXISTS TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS WareSpec_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS Unit_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS Price_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS ClassCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS AssetType_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS DeprecationMethod_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS WareCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS InNum_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS FBIt_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS FBNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS FinishRemark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS Finish_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS TB_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS TBDate_ datetime NULL;
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS DeptCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS UserCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS Type_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS UpdateDate_ datetime NULL;
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS AppDate_ datetime NULL;
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS Mobile_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS SupName_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_fbh ADD COLUMN IF NOT EXISTS WorkStatus_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS DeptCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS UserCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS UseStatus_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS AssetNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS Price_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS WareSpec_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS OriginalValue_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS ChangeDate_ datetime NULL;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS ToAccNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS InDate_ datetime NULL;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS ClassCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS Unit_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS CustodyDeptCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS AccessEquip_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS Verify_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS DocumentStaff_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS Supplier_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS ProducerArea_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS Producer_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS Rate_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS Location_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS EconomicUse_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS WorkUnit_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS CheckDate_ datetime NULL;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS DeprecationMethod_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS NetSalvage_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS TotalDeprecationMonth_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS OriginalDeprecationAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS DeprecationMonth_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS DeprecationAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS SalvageValue_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS OutDate_ datetime NULL;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS OutTBNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS OutTBIt_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS RePayTBNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS RePayTBIt_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS RePayDate_ datetime NULL;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS ScrapTBNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS ScrapTBIt_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS ScrapDate_ datetime NULL;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS AssetType_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS IncMethod_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS InTBNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS ValueIncMonth_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS OriginalInc_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS OriginalDec_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS InTBIt_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS It_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS MaxAssetNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS Stock_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS TBNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_month_to_acc ADD COLUMN IF NOT EXISTS ToAcc_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_month_to_acc ADD COLUMN IF NOT EXISTS Source_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_month_to_acc ADD COLUMN IF NOT EXISTS ClassCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_month_to_acc ADD COLUMN IF NOT EXISTS DeptCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_month_to_acc ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_month_to_acc ADD COLUMN IF NOT EXISTS DrAccCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_month_to_acc ADD COLUMN IF NOT EXISTS CrAccCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_month_to_acc ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_month_to_acc ADD COLUMN IF NOT EXISTS UpdateDate_ datetime NULL;
ALTER TABLE ware_month_to_acc ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_month_to_acc ADD COLUMN IF NOT EXISTS AppDate_ datetime NULL;
ALTER TABLE ware_month_to_acc ADD COLUMN IF NOT EXISTS AccNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_pzb ADD COLUMN IF NOT EXISTS class_code_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_pzb ADD COLUMN IF NOT EXISTS ware_code_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_pzb ADD COLUMN IF NOT EXISTS ware_spec_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_pzb ADD COLUMN IF NOT EXISTS unit_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_pzb ADD COLUMN IF NOT EXISTS asset_no_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_pzb ADD COLUMN IF NOT EXISTS before_value_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_pzb ADD COLUMN IF NOT EXISTS after_value_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_pzb ADD COLUMN IF NOT EXISTS remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_pzb ADD COLUMN IF NOT EXISTS final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_pzh ADD COLUMN IF NOT EXISTS tb_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_pzh ADD COLUMN IF NOT EXISTS tb_date_ datetime NULL;
ALTER TABLE ware_pzh ADD COLUMN IF NOT EXISTS change_method_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_pzh ADD COLUMN IF NOT EXISTS change_period_final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_pzh ADD COLUMN IF NOT EXISTS status_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_pzh ADD COLUMN IF NOT EXISTS user_code_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_pzh ADD COLUMN IF NOT EXISTS dept_code_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_pzh ADD COLUMN IF NOT EXISTS final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_pzh ADD COLUMN IF NOT EXISTS t_ori_amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_pzh ADD COLUMN IF NOT EXISTS to_acc_no_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_pzh ADD COLUMN IF NOT EXISTS to_acc_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_pzh ADD COLUMN IF NOT EXISTS remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_share_detail ADD COLUMN IF NOT EXISTS DeptCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_share_detail ADD COLUMN IF NOT EXISTS CrAccCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_share_detail ADD COLUMN IF NOT EXISTS DrAccCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_share_detail ADD COLUMN IF NOT EXISTS FAAccCode_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_share_detail ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_share_detail ADD COLUMN IF NOT EXISTS AccNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_share_detail ADD COLUMN IF NOT EXISTS Trans_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_share_detail ADD COLUMN IF NOT EXISTS AssetNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_share_detail ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_share_detail ADD COLUMN IF NOT EXISTS STuid_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_share_detail ADD COLUMN IF NOT EXISTS Name_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE ware_share_detail ADD COLUMN IF NOT EXISTS Finish_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_share_total ADD COLUMN IF NOT EXISTS Finish_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_share_total ADD COLUMN IF NOT EXISTS Month_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_share_total ADD COLUMN IF NOT EXISTS FinishYM_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_share_total ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_share_total ADD COLUMN IF NOT EXISTS AssetNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_share_total ADD COLUMN IF NOT EXISTS BuyDate_ datetime NULL;
ALTER TABLE ware_share_total ADD COLUMN IF NOT EXISTS CountAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_share_total ADD COLUMN IF NOT EXISTS ShareDate_ datetime NULL;
ALTER TABLE ware_share_total ADD COLUMN IF NOT EXISTS ShareMonth_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_share_total ADD COLUMN IF NOT EXISTS Stuid_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ac_general_init ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS YM_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS AccCode_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS DrCr_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS BankObjCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CusObjCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS DeptObjCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS HrObjCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ItemObjCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS SupObjCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS ObjCode_ varchar(50) DEFAULT NULL;
ALTER TABLE ac_source_data ADD COLUMN IF NOT EXISTS data_ text DEFAULT NULL, ADD COLUMN IF NOT EXISTS state_ int DEFAULT NULL, ADD COLUMN IF NOT EXISTS acc_no_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS tb_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS tb_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS tb_date_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS tb_state_ int DEFAULT NULL, ADD COLUMN IF NOT EXISTS source_class_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS subject_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS fixed_detail_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ac_succession ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS class1_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS class2_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS class3_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS acc_code_ varchar(50) DEFAULT NULL;
ALTER TABLE ac_template ADD COLUMN IF NOT EXISTS acc_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS subject_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS dr_amount_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS cr_amount_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS cash_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS obj_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS item_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS transfer_detail_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS temp_group_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS fixed_detail_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS source_class_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS it_ int NOT NULL;
ALTER TABLE ac_tran_draft ADD COLUMN IF NOT EXISTS it_ int NOT NULL, ADD COLUMN IF NOT EXISTS source_class_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS tb_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS acc_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS dr_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS cr_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS obj_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS item_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS cash_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS subject_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS fixed_detail_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL;
ALTER TABLE ac_type ADD COLUMN IF NOT EXISTS transfer_mode_ int DEFAULT NULL, ADD COLUMN IF NOT EXISTS title_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS source_class_ varchar(50) NOT NULL;
ALTER TABLE ac_accounting_amount_cash ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS ym_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS acc_code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS end_amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ac_accounting_item ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS name_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS used_ int DEFAULT NULL;
ALTER TABLE ac_accounting_obj ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS name_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS used_ int DEFAULT NULL;
ALTER TABLE ac_accounting_amount ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS ym_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS acc_code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS init_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS dr_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS cr_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS end_amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ac_accounting_obj_amount ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS ym_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS acc_code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS init_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS dr_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS cr_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS end_amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ac_preset_factor ADD COLUMN IF NOT EXISTS preset_name_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS preset_code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS factor_tb_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS factor_class_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS factor_cus_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS factor_bank_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS factor_sup_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS factor_receive_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS factor_dept_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS factor_car_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS factor_payee_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS factor_cost_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS factor_sup_group_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS factor_charge_type_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS cost_value_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS car_value_ int NOT NULL DEFAULT 0;
ALTER TABLE ac_preset_target ADD COLUMN IF NOT EXISTS preset_code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS preset_name_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS tb_value_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS class1_value_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS class2_value_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS class3_value_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS cus_value_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS dept_value_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS bank_value_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS sup_value_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS sup_group_value_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS receive_value_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS cost_value_ int NOT NULL, ADD COLUMN IF NOT EXISTS car_value_ int NOT NULL, ADD COLUMN IF NOT EXISTS payee_value_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS charge_type_value_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS acc_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS obj_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS item_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL;
ALTER TABLE t_charge_reimbursed_b ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS KPNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS VoucherNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ExpenseCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS TaxAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Subject_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS TBNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS It_ int NOT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS APNo_ varchar(50) DEFAULT NULL;
ALTER TABLE t_charge_reimbursed_h ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS AutoGenerate_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS HCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ReceiveHCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS DeptCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS TBDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS TaxRate_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS TaxAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS TBNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS ReceiveDept_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS PayType_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS PayDate_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS SupName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS SupCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL;
ALTER TABLE t_actual_cost ADD COLUMN IF NOT EXISTS ym_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS part_cost_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS work_cost_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS charge_cost_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS other_cost_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS cost_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL;
ALTER TABLE apcash_applyb ADD COLUMN IF NOT EXISTS TBNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS It_ int NOT NULL, ADD COLUMN IF NOT EXISTS SrcNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CPIt_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Subject_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS SrcTB_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS BankAccount_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS BankNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS BankName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CPNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS APNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS APStatus_ int DEFAULT NULL, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL;
ALTER TABLE apcash_applyh ADD COLUMN IF NOT EXISTS Subject_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS PayType_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS TBDate_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS DueDate_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS ObjCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ObjName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS SalesCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Currency_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS ExRate_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS SupAccountBank_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS SupAccountNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS SupPayeeName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Status_ int DEFAULT NULL, ADD COLUMN IF NOT EXISTS TB_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS TBNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) DEFAULT NULL;
ALTER TABLE ac_amount2 ADD COLUMN IF NOT EXISTS AccCode_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS YM_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS InitAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS DrAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS CrAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS EndAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ac_init ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS YM_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS AccCode_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE acctype2 ADD COLUMN IF NOT EXISTS Code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS PCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Name_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS PName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Children_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS AssistControl_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS ObjType_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS BankCalculate_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS CusCalculate_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS DeptCalculate_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS HrCalculate_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS ItemCalculate_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS SupCalculate_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS DrCr_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Type_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS AccAttribute_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AccPageFormat_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Level_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS ObjCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL;
ALTER TABLE t_arap_offsetb ADD COLUMN IF NOT EXISTS it_ int NOT NULL, ADD COLUMN IF NOT EXISTS amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS tb_no_ varchar(50) NOT NULL;
ALTER TABLE t_arap_offseth ADD COLUMN IF NOT EXISTS amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS tb_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS tb_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS offset_type_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS tb_date_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS status_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS update_time_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS update_user_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS obj_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS offset_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS remark_ varchar(255) DEFAULT NULL;
ALTER TABLE t_ar_bill ADD COLUMN IF NOT EXISTS acc_no_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS process_mode_ int DEFAULT NULL, ADD COLUMN IF NOT EXISTS endorsee_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS process_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS tb_number_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS bill_type_ int DEFAULT NULL, ADD COLUMN IF NOT EXISTS receive_date_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS drawer_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS currency_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS begin_date_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS expire_date_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS settle_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS settle_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS exchange_rate_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS subject_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS drawee_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS endorser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS endorser_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS brokerage_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ar_no_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS interest_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS cost_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS interest_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS cost_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS process_date_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS ap_no_ varchar(50) DEFAULT NULL;
ALTER TABLE bank_config_info ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS Name_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS ConfigClass_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ConfigContent_ text DEFAULT NULL;
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS UID_ bigint NOT NULL AUTO_INCREMENT, ADD COLUMN IF NOT EXISTS Code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS Name_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Currency_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AccountNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AccountName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AccCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL;
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS Code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS Name_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Currency_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AccountNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AccountName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AccCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL;
ALTER TABLE cpbillb ADD COLUMN IF NOT EXISTS NotAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS BillAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS SrcTB_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS SrcNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS TBNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS It_ int NOT NULL, ADD COLUMN IF NOT EXISTS Subject_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ReduceAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS AddAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS APStatus_ int DEFAULT 0, ADD COLUMN IF NOT EXISTS TaxAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS OriginalAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) DEFAULT NULL;
ALTER TABLE cpbillh ADD COLUMN IF NOT EXISTS SupCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS NotAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS BillAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Status_ int DEFAULT NULL, ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS TBNo_ varchar(50) NOT NULL;
ALTER TABLE crbillb ADD COLUMN IF NOT EXISTS NotAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS BillAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS SrcTB_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS SrcNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS TBNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS It_ int NOT NULL, ADD COLUMN IF NOT EXISTS Subject_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ReduceAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS AddAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS ARStatus_ int DEFAULT 0, ADD COLUMN IF NOT EXISTS TaxAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS IVAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE crbillh ADD COLUMN IF NOT EXISTS Status_ int DEFAULT NULL, ADD COLUMN IF NOT EXISTS CusCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS NotAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS BillAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS TBDate_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS TBNo_ varchar(50) NOT NULL;
ALTER TABLE t_office_cost_collect ADD COLUMN IF NOT EXISTS Cost_up_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Desc_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Spec_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS WareName_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS WareSpec_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS Costup_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Cost_stock_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE t_office_cost_detail ADD COLUMN IF NOT EXISTS tb_date_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS tbno_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS it_ int NOT NULL, ADD COLUMN IF NOT EXISTS desc_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS spec_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS inup_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS num_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS lastup_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS costup_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS cost_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS cost_stock_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS cost_up_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE t_office_init_cost ADD COLUMN IF NOT EXISTS Stock_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Inup_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS WareName_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS WareSpec_ varchar(50) NOT NULL;
ALTER TABLE t_office_supply_permission ADD COLUMN IF NOT EXISTS DeptCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ClassCode_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS UserCode_ varchar(50) NOT NULL;
ALTER TABLE t_office_supply_b ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS BUNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS BUIt_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS TBNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS It_ int NOT NULL, ADD COLUMN IF NOT EXISTS ClassCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS WareCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS CWCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS WareSpec_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Price_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Unit_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS FCNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS FCIt_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS InNum_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Desc_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Spec_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Tb_date_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS OutDate_ datetime DEFAULT NULL;
ALTER TABLE t_office_supply_class ADD COLUMN IF NOT EXISTS WareName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ClassCode_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS Stock_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS UseNum_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS It_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS ClassName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Unit_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Disable_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS IsSerialNumber_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS IsVisible_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CWCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL;
ALTER TABLE t_office_supply_h ADD COLUMN IF NOT EXISTS TBDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS Type_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS DeptCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS TransferDept_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS HCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS TransferCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS TB_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS TBNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS SupName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS PayType_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS SupCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS BillNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ToBill_ int DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL;
ALTER TABLE t_office_supply_info ADD COLUMN IF NOT EXISTS Stock_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS WareCode_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS CWCode_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS OutDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS HCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS DeptCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS WareSpec_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Price_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ScrapDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS ClassCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Unit_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS InDate_ datetime DEFAULT NULL;
ALTER TABLE t_office_supply_inventory ADD COLUMN IF NOT EXISTS ClassName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS WareName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS WareSpec_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Unit_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CWCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Price_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS IsSerialNumber_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS IsVisible_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS SupCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS SupName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AUHCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AUDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS BUHCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS BUDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS BUNum_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS AUNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS BUNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ClassCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Stock_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS UseNum_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) DEFAULT NULL;
ALTER TABLE t_charge_permission ADD COLUMN IF NOT EXISTS UserCode_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS ExpenseCode_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL;
ALTER TABLE t_charge_type ADD COLUMN IF NOT EXISTS Name_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS IsVisible_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS IsSpecialType_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Used_ int DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL;
ALTER TABLE cpbill_type ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS type_code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS type_name_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS enable_init_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS default_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS system_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS remark_ varchar(255) DEFAULT NULL;
ALTER TABLE t_cr_change_b ADD COLUMN IF NOT EXISTS subject_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS new_value_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS old_value_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS tb_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS it_ int NOT NULL, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS change_field_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS src_it_ int NOT NULL DEFAULT 0;
ALTER TABLE t_cr_change_h ADD COLUMN IF NOT EXISTS remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS tb_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS tb_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS tb_date_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS status_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS update_time_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS update_user_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS src_no_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS src_tb_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS type_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS reason_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS create_user_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS create_time_ datetime DEFAULT NULL;
ALTER TABLE crbill_type ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS type_code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS type_name_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS enable_init_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS default_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS system_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS remark_ varchar(255) DEFAULT NULL;
ALTER TABLE t_cus_ar_bill ADD COLUMN IF NOT EXISTS init_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS cus_code_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS send_date_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS ym_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS child_corp_no_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS out_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS in_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS reply_msg_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS reply_type_ int DEFAULT NULL, ADD COLUMN IF NOT EXISTS reply_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS sign_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS reply_status_ int DEFAULT NULL, ADD COLUMN IF NOT EXISTS business_sign_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS review_user_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS remark2_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS remark3_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS acc_sign_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL;
ALTER TABLE t_psi_adjust_b ADD COLUMN IF NOT EXISTS it_ int NOT NULL, ADD COLUMN IF NOT EXISTS amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS src_no_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS part_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS tb_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS src_it_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS subject_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL;
ALTER TABLE t_psi_adjust_h ADD COLUMN IF NOT EXISTS remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS tax_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS tb_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS tb_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS currency_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS manage_no_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS status_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS update_time_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS update_user_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS to_cost_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS tb_date_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS tax_rate_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS sales_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ex_rate_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS obj_code_ varchar(50) DEFAULT NULL;
ALTER TABLE t_qf_conversion_b ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS tb_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS change_version_ int NOT NULL, ADD COLUMN IF NOT EXISTS it_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS src_tb_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS src_no_ varchar(50) DEFAULT NULL;
ALTER TABLE t_qf_conversion_detail ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS tb_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS change_version_ int NOT NULL, ADD COLUMN IF NOT EXISTS execute_type_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS state_ int DEFAULT NULL, ADD COLUMN IF NOT EXISTS remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS date_ datetime DEFAULT NULL;
ALTER TABLE t_qf_conversion_h ADD COLUMN IF NOT EXISTS change_version_ int NOT NULL, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS cus_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS target_cus_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS tb_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS tb_date_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS reason_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS target_no_ varchar(50) DEFAULT NULL;
ALTER TABLE ware_ajh ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS TBDate_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS OldDeptCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS GoalDeptCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS UserCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS TBNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS TB_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Type_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_basic ADD COLUMN IF NOT EXISTS Stock_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS UseNum_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS VoidNum_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS Code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ClassCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS WareCode_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS WareName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS WareSpec_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Unit_ varchar(50) DEFAULT NULL;
ALTER TABLE ware_bdh ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS TBDate_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS DeptCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS UserCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Type_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS TBNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS TOriAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS TB_ varchar(50) DEFAULT NULL;
ALTER TABLE ware_check ADD COLUMN IF NOT EXISTS Year_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Between_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ActionTime_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS AssetNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ClassName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS WareName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS WareSpec_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Unit_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS DeptCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS SupCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AssetType_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Action_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Price_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Producer_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ProducerArea_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Supplier_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS DocumentStaff_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Verify_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AccessEquip_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS WorkUnit_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS EconomicUse_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Location_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS InDate_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS Rate_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS OriginalValue_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS OriginalChange_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS ReadyDec_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS ReadyDecChange_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS DeprecationMethod_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS UseStatus_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS BuyDeprecationTotal_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS TotalDeprecationMonth_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS DeprecationMonth_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS NetSalvage_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS OriginalDeprecationAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS DeprecationChange_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS CrAccCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS DrAccCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS FAAccCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CheckDate_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) DEFAULT NULL;
ALTER TABLE ware_class ADD COLUMN IF NOT EXISTS WareName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CrAccCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS FAAccCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ClassCode_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS Code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS It_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS ClassName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Unit_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Disable_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS DefaultManageDept_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AssetType_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS DeprecationMethod_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS ServiceLife_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS SalvageValuePercent_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS DrAccCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS MrAccCode_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS WorkUnit_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS EconomicUse_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Location_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Rate_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Producer_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ProducerArea_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Supplier_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS DocumentStaff_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Verify_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AccessEquip_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS OriginalDecrease_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS OriginalDeprecationAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Action_ int NOT NULL DEFAULT 0;
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS UID_ int NOT NULL AUTO_INCREMENT PRIMARY KEY, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(30) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS YM_ varchar(30) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS TB_ varchar(30) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS ObjCode_ varchar(30) NOT NULL DEFAULT '';
ALTER TABLE arapamount ADD COLUMN IF NOT EXISTS Currency_ varchar(10) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS InitAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS AddAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS BackAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS AdjAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS BillAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS TaxAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS IVAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS AddCrCpAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS BackCrCpAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS ActualAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS EndAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE bankamount ADD COLUMN IF NOT EXISTS UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(10) NOT NULL, ADD COLUMN IF NOT EXISTS YM_ varchar(6) NOT NULL, ADD COLUMN IF NOT EXISTS BankCode_ varchar(60) NOT NULL;
ALTER TABLE bankamount ADD COLUMN IF NOT EXISTS InitAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS InAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS OutAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS EndAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS LocalEndAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS EndExRate_ decimal(18,6) NOT NULL DEFAULT 0;
-- 科目余额 (AccBook) and the balances by item, object and cash flow item (ItemAccBook, ObjAccBook, CashAccBook, CashFlowBook)
ALTER TABLE ac_amount2 ADD COLUMN IF NOT EXISTS InitAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS DrAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS CrAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS EndAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ac_accounting_amount ADD COLUMN IF NOT EXISTS init_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS dr_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS cr_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS end_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS corp_no_ varchar(10) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS ym_ varchar(6) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS code_ varchar(30) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS acc_code_ varchar(30) NOT NULL DEFAULT '';
ALTER TABLE ac_accounting_obj_amount ADD COLUMN IF NOT EXISTS init_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS dr_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS cr_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS end_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS corp_no_ varchar(10) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS ym_ varchar(6) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS code_ varchar(30) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS acc_code_ varchar(30) NOT NULL DEFAULT '';
ALTER TABLE ac_accounting_amount_cash ADD COLUMN IF NOT EXISTS init_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS dr_amount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS cr_amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE aclockedset ADD COLUMN IF NOT EXISTS UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(10) NOT NULL, ADD COLUMN IF NOT EXISTS YM_ varchar(6) NOT NULL;
ALTER TABLE aclockedset ADD COLUMN IF NOT EXISTS GaccLocked_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS BusLocked_ tinyint(1) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS FinLocked_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Updated_ tinyint(1) NOT NULL DEFAULT 1;
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(10) NOT NULL, ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) NOT NULL;
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS TBDate_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS TB_ varchar(4) NOT NULL DEFAULT 'AC',
    ADD COLUMN IF NOT EXISTS It_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS AccType_ int NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS BusNo_ varchar(30) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS BusTB_ varchar(4) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS BusIt_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Subject_ varchar(255) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS Desc_ varchar(255) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS Remark_ varchar(255) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS DrAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS CrAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS AppUser_ varchar(10) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS AppDate_ datetime DEFAULT NULL,
    ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(10) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL;
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(10) NOT NULL, ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) NOT NULL, ADD COLUMN IF NOT EXISTS It_ int NOT NULL DEFAULT 0;
ALTER TABLE ac_tranb ADD COLUMN IF NOT EXISTS AccCode_ varchar(30) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS DrCr_ tinyint(1) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS DrAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS CrAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Desc_ varchar(255) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS ObjCode_ varchar(30) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS ItemCode_ varchar(30) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS CashCode_ varchar(30) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
-- 凭证模板/草稿/来源 (QueueAccSource, AccTransferModeExecute, QueueHistoryTBCarry)
ALTER TABLE ac_template ADD COLUMN IF NOT EXISTS temp_group_ varchar(30) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS it_ int NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS subject_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS acc_code_ varchar(50) DEFAULT NULL,
    ADD COLUMN IF NOT EXISTS obj_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS item_code_ varchar(50) DEFAULT NULL,
    ADD COLUMN IF NOT EXISTS cash_code_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS dr_amount_ varchar(50) DEFAULT NULL,
    ADD COLUMN IF NOT EXISTS cr_amount_ varchar(50) DEFAULT NULL;
ALTER TABLE ac_tran_draft ADD COLUMN IF NOT EXISTS num_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ac_source_data MODIFY COLUMN data_ text DEFAULT NULL;
-- 应收对帐单变更 (CrChangeExecute)
ALTER TABLE t_cr_change_h ADD COLUMN IF NOT EXISTS src_no_ varchar(30) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS src_tb_ varchar(4) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS type_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS reason_ varchar(255) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS create_user_ varchar(10) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS create_time_ datetime DEFAULT NULL;
-- SvrCrChange / SvrCpChange read and filter the maker as created_user_, which the change documents are written with as create_user_
ALTER TABLE t_cr_change_h ADD COLUMN IF NOT EXISTS created_user_ varchar(50) AS (create_user_) VIRTUAL;
ALTER TABLE t_cp_change_h ADD COLUMN IF NOT EXISTS created_user_ varchar(50) AS (create_user_) VIRTUAL;
ALTER TABLE t_cr_change_b ADD COLUMN IF NOT EXISTS change_field_ varchar(50) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS src_it_ int NOT NULL DEFAULT 0;
-- 固定资产折旧明细 (CreateShareRecord; tables created by CORE)
ALTER TABLE ware_share_detail ADD COLUMN IF NOT EXISTS AssetNo_ varchar(30) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS YearMonth_ varchar(6) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS DeptCode_ varchar(30) DEFAULT NULL,
    ADD COLUMN IF NOT EXISTS ClassCode_ varchar(30) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CrAccCode_ varchar(30) DEFAULT NULL,
    ADD COLUMN IF NOT EXISTS DrAccCode_ varchar(30) DEFAULT NULL, ADD COLUMN IF NOT EXISTS FAAccCode_ varchar(30) DEFAULT NULL,
    ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Finish_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS SalvageValue_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS DeprecationMonth_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS StartShare_ varchar(6) DEFAULT NULL,
    ADD COLUMN IF NOT EXISTS InDate_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS CrAccCode_ varchar(30) DEFAULT NULL,
    ADD COLUMN IF NOT EXISTS DrAccCode_ varchar(30) DEFAULT NULL, ADD COLUMN IF NOT EXISTS FAAccCode_ varchar(30) DEFAULT NULL;
-- 客户简称 (TAppTranAR_getARInfo)
ALTER TABLE cusinfo ADD COLUMN IF NOT EXISTS ShortName_ varchar(50) DEFAULT NULL;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS UID_ bigint NOT NULL AUTO_INCREMENT PRIMARY KEY, ADD COLUMN IF NOT EXISTS CorpNo_ varchar(10) NOT NULL, ADD COLUMN IF NOT EXISTS TBNo_ varchar(30) NOT NULL, ADD COLUMN IF NOT EXISTS TB_ varchar(4) NOT NULL;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS TBDate_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS Status_ int NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS ObjCode_ varchar(30) DEFAULT NULL, ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL;
-- 会员卡 (crm.services.TAppVipCard): columns the card search shows
ALTER TABLE vipcard ADD COLUMN IF NOT EXISTS Phone_ varchar(20) DEFAULT '', ADD COLUMN IF NOT EXISTS Level_ int DEFAULT 0,
    ADD COLUMN IF NOT EXISTS Status_ int DEFAULT 0, ADD COLUMN IF NOT EXISTS Discount_ decimal(18,4) DEFAULT 1,
    ADD COLUMN IF NOT EXISTS Values_ decimal(18,4) DEFAULT 0, ADD COLUMN IF NOT EXISTS UseValues_ decimal(18,4) DEFAULT 0;
-- 客诉单 (crm.services.SvrTranKS): the product and the sale complained about
ALTER TABLE customer_complaint_h ADD COLUMN IF NOT EXISTS part_code_ varchar(30) DEFAULT '',
    ADD COLUMN IF NOT EXISTS src_no_ varchar(20) DEFAULT '';
-- 部门 (pdm.services.TAppDept): stopped departments
ALTER TABLE dept ADD COLUMN IF NOT EXISTS Disable_ tinyint(1) NOT NULL DEFAULT 0;
-- 对象类别 (pdm.services.TAppObjType): the parent class and a remark
ALTER TABLE objecttype ADD COLUMN IF NOT EXISTS PCode_ varchar(30) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS Remark_ varchar(100) NOT NULL DEFAULT '';
-- 销售单身 (trade.services.TAppTranAG): the customer's purchase return that a sales return line answers
ALTER TABLE tranb1b ADD COLUMN IF NOT EXISTS CusBGNo_ varchar(30) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS CusBGIt_ int NOT NULL DEFAULT 0;
-- 销售单头 (trade.services.TAppTranBC.Search2): who entered and changed it
ALTER TABLE tranb1h ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) DEFAULT '', ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) DEFAULT '';
ALTER TABLE trana2h ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) DEFAULT '', ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) DEFAULT '';
ALTER TABLE ordh ADD COLUMN IF NOT EXISTS TBDate_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS CusCode_ varchar(30) DEFAULT '',
    ADD COLUMN IF NOT EXISTS DeptCode_ varchar(30) DEFAULT '', ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30) DEFAULT '';
ALTER TABLE ordb ADD COLUMN IF NOT EXISTS PartCode_ varchar(30) DEFAULT '', ADD COLUMN IF NOT EXISTS Desc_ varchar(100) DEFAULT '',
    ADD COLUMN IF NOT EXISTS Spec_ varchar(100) DEFAULT '', ADD COLUMN IF NOT EXISTS Unit_ varchar(10) DEFAULT '',
    ADD COLUMN IF NOT EXISTS Num_ decimal(18,4) DEFAULT 0, ADD COLUMN IF NOT EXISTS OriUP_ decimal(18,4) DEFAULT 0,
    ADD COLUMN IF NOT EXISTS OriAmount_ decimal(18,4) DEFAULT 0, ADD COLUMN IF NOT EXISTS Remark_ varchar(200) DEFAULT '';
ALTER TABLE tranb1b ADD COLUMN IF NOT EXISTS OrdNo_ varchar(30) DEFAULT '', ADD COLUMN IF NOT EXISTS OrdIt_ int DEFAULT 0;
ALTER TABLE fpl_arrange_car ADD COLUMN IF NOT EXISTS tonnage_ decimal(18,4) NOT NULL DEFAULT 0;
-- Columns of tables created by FIN that the accounting screens write
ALTER TABLE ac_accounting_item ADD COLUMN IF NOT EXISTS remark_ varchar(200) DEFAULT NULL;
ALTER TABLE ac_accounting_obj ADD COLUMN IF NOT EXISTS obj_type_ int NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS remark_ varchar(200) DEFAULT NULL, ADD COLUMN IF NOT EXISTS src_code_ varchar(50) NOT NULL DEFAULT '';
-- 会计科目 (TAppAccType2): 损益/结转 attributes, the enabled switch, remark and who made/changed it
ALTER TABLE acctype2 ADD COLUMN IF NOT EXISTS PLAcc_ tinyint(1) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS COSub_ tinyint(1) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS Enable_ tinyint(1) NOT NULL DEFAULT 1,
    ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL,
    ADD COLUMN IF NOT EXISTS AppUser_ varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS AppDate_ datetime DEFAULT NULL,
    ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL;
-- 科目余额 (AccBook posts an account and its parents, ParentCode_ and ProfitAmount_; TAppHistoryGetEveryday copies a month)
ALTER TABLE ac_amount2 ADD COLUMN IF NOT EXISTS ParentCode_ varchar(30) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS ProfitAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL,
    ADD COLUMN IF NOT EXISTS UpdateKey_ varchar(40) NOT NULL DEFAULT '';
ALTER TABLE trana2h ADD COLUMN IF NOT EXISTS ToAcc_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS DeptCode_ varchar(30) DEFAULT NULL;
ALTER TABLE tranb2h ADD COLUMN IF NOT EXISTS ToAcc_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS DeptCode_ varchar(30) DEFAULT NULL;
ALTER TABLE tranb2h ADD COLUMN IF NOT EXISTS CashAmount_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS BankAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Profit_ decimal(18,4) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS PayType_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) DEFAULT '',
    ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) DEFAULT '';
ALTER TABLE tranc2h ADD COLUMN IF NOT EXISTS ToAcc_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS DeptCode_ varchar(30) DEFAULT NULL;
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS ToAcc_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS ToAcc_ int NOT NULL DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS ToAcc_ int NOT NULL DEFAULT 0;
-- 银行资料 (TAppBankInfo on scmbank, created by FIN): display number, kind, opening amount, account data, switches;
-- ObjCode_ is the 核算对象 (ac_accounting_obj.code_) 对象代码维护 took the bank over as
ALTER TABLE scmbank ADD COLUMN IF NOT EXISTS It_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Type_ int NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS InitAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS AccountBank_ varchar(100) DEFAULT NULL,
    ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS IsDefault_ tinyint(1) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS ShareInfo_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Disable_ tinyint(1) NOT NULL DEFAULT 0,
    ADD COLUMN IF NOT EXISTS Used_ int NOT NULL DEFAULT 1, ADD COLUMN IF NOT EXISTS AppUser_ varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS AppDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(10) NOT NULL DEFAULT '',
    ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS ObjCode_ varchar(50) DEFAULT NULL;
-- the config bean names are full class names (site.obvoro.finance.accounting.config.bank.BankConfigImpl, 57 characters)
ALTER TABLE bank_config_info MODIFY ConfigClass_ varchar(100) DEFAULT NULL;
-- ac_tranb's voucher-head link is read as Pit_ by the code (TAppAccBook.modify/copyTicket/posting read it from
-- "select *" rows; a row keyed PIt_ is not found): the column is named so.
ALTER TABLE ac_tranb CHANGE COLUMN PIt_ Pit_ int NOT NULL DEFAULT 0;
-- Accounting reports: tables/columns the report services read beyond the tables above.
-- 现金流量报表 (SvrCashFlowAmount) reads the top rows of the cash flow book by parent_code_ ('' = a first-level account's row).
ALTER TABLE ac_accounting_amount_cash ADD COLUMN IF NOT EXISTS parent_code_ varchar(50) NOT NULL DEFAULT '';
-- Payables: tables/columns read and written by site/obvoro/finance/ap and TAppCusBook.
ALTER TABLE tranb1h ADD COLUMN IF NOT EXISTS Currency_ varchar(10) DEFAULT '';
ALTER TABLE tranb1h ADD COLUMN IF NOT EXISTS ManageNo_ varchar(30) DEFAULT '';
ALTER TABLE tranb1h ADD COLUMN IF NOT EXISTS ToAccNo_ varchar(30) DEFAULT '';
ALTER TABLE tranb1h ADD COLUMN IF NOT EXISTS Tax_ decimal(18,4) DEFAULT 0;
ALTER TABLE tranb1h ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) DEFAULT '';
ALTER TABLE tranb1h ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) DEFAULT '';
ALTER TABLE tranb1b ADD COLUMN IF NOT EXISTS BillStatus_ int DEFAULT 0;
ALTER TABLE tranb1b ADD COLUMN IF NOT EXISTS IsBill_ tinyint(1) DEFAULT 0;
ALTER TABLE tranb1b ADD COLUMN IF NOT EXISTS BoxOriUP_ decimal(18,4) DEFAULT 0;
ALTER TABLE tranb1b ADD COLUMN IF NOT EXISTS Num1_ decimal(18,4) DEFAULT 0;
ALTER TABLE t_office_supply_b ADD COLUMN IF NOT EXISTS IsBill_ tinyint(1) DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS ABNo_ varchar(50) DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS AccCode_ varchar(50) DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS AppDate_ datetime DEFAULT NULL;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS CashCode_ varchar(50) DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS CostCorpNo_ varchar(50) DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS DueDate_ date DEFAULT NULL;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS ExRate_ decimal(18,4) DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS ObjType_ int DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS OffsetStatus_ tinyint(1) DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS PayType_ int DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS Source_ int DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS SupAccountBank_ varchar(50) DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS SupAccountNo_ varchar(50) DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS SupPayeeName_ varchar(50) DEFAULT '';
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS SyncStatus_ int DEFAULT 0;
ALTER TABLE apcashh ADD COLUMN IF NOT EXISTS UpdateKey_ varchar(50) DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS AccCode_ varchar(50) DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS AccName_ varchar(50) DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS BillAmount_ decimal(18,4) DEFAULT 0;
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS BillNumber_ varchar(50) DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS DrCr_ tinyint(1) DEFAULT 0;
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS ObjCode_ varchar(50) DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS ObjName_ varchar(50) DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS PFIt_ int DEFAULT 0;
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS PFNo_ varchar(50) DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS SrcTB_ varchar(50) DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS UpdateKey_ varchar(50) DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS BankAccount_ varchar(50) DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS BankName_ varchar(50) DEFAULT '';
ALTER TABLE apcashb ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) DEFAULT '';
ALTER TABLE apcash_applyh ADD COLUMN IF NOT EXISTS AppDate_ datetime DEFAULT NULL;
ALTER TABLE apcash_applyh ADD COLUMN IF NOT EXISTS BankName_ varchar(50) DEFAULT '';
ALTER TABLE trana2h ADD COLUMN IF NOT EXISTS BillNo_ varchar(50) DEFAULT '';
ALTER TABLE trana2h ADD COLUMN IF NOT EXISTS Currency_ varchar(50) DEFAULT '';
ALTER TABLE trana2h ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) DEFAULT '';
ALTER TABLE trana2h ADD COLUMN IF NOT EXISTS RecCode_ varchar(50) DEFAULT '';
ALTER TABLE trana2h ADD COLUMN IF NOT EXISTS ToAccNo_ varchar(50) DEFAULT '';
ALTER TABLE trana2h ADD COLUMN IF NOT EXISTS PayRemark_ varchar(255) DEFAULT '';
ALTER TABLE trana2h ADD COLUMN IF NOT EXISTS BoxAmount_ decimal(18,4) DEFAULT 0;
ALTER TABLE trana2h ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) DEFAULT 0;
ALTER TABLE trana2h ADD COLUMN IF NOT EXISTS PayType_ int DEFAULT 0;
ALTER TABLE trana2h ADD COLUMN IF NOT EXISTS CashAmount_ decimal(18,4) DEFAULT 0;
ALTER TABLE trana2h ADD COLUMN IF NOT EXISTS Tax_ decimal(18,4) DEFAULT 0;
ALTER TABLE tranc2h ADD COLUMN IF NOT EXISTS BillNo_ varchar(50) DEFAULT '';
ALTER TABLE tranc2h ADD COLUMN IF NOT EXISTS Currency_ varchar(50) DEFAULT '';
ALTER TABLE tranc2h ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) DEFAULT '';
ALTER TABLE tranc2h ADD COLUMN IF NOT EXISTS ToAccNo_ varchar(50) DEFAULT '';
ALTER TABLE tranc2h ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) DEFAULT '';
ALTER TABLE tranc2h ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) DEFAULT '';
ALTER TABLE t_office_supply_h ADD COLUMN IF NOT EXISTS ToAccNo_ varchar(50) DEFAULT '';
ALTER TABLE t_office_supply_h ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) DEFAULT '';
ALTER TABLE t_office_supply_h ADD COLUMN IF NOT EXISTS IsBill_ tinyint(1) DEFAULT 0;
-- A new application line is 待付款 (APApplyStatusEnum ordinal 0): SvrAPCashApply.save leaves APStatus_ unset and
-- SvrAPCashApply.search reads the line statuses (NULL lines would make the bill status 2, outside the enum).
ALTER TABLE apcash_applyb ALTER COLUMN APStatus_ SET DEFAULT 0;
-- 付款单 PDF (TFrmPaidAP.exportPdf -> TAppTranAR.GetReportData1 with TB_=AP) reads the supplier's address.
ALTER TABLE supinfo ADD COLUMN IF NOT EXISTS Address_ varchar(255) DEFAULT '';
-- 进货调整单 (SvrPsiAdjust.selectSrc/effectSrcTB): the adjustment line added to the purchase carries the sheet number
ALTER TABLE trana2b ADD COLUMN IF NOT EXISTS AdjustNo_ varchar(30) DEFAULT NULL;
-- 销项发票管理's 选择明细 (SvrTranCRInvoice.selectDetailCR) reads the same of the shipment lines
ALTER TABLE tranb1b ADD COLUMN IF NOT EXISTS AdjustNo_ varchar(30) DEFAULT NULL;
-- 应付转账作业 (SvrArApOffset.save/updateStatus/selectCP): lines of t_arap_offsetb carry the statement line they offset,
-- subject/remark, the effective flag, a version and the two expense sheets made on confirmation
ALTER TABLE t_arap_offsetb ADD COLUMN IF NOT EXISTS cr_no_ varchar(30) DEFAULT '';
ALTER TABLE t_arap_offsetb ADD COLUMN IF NOT EXISTS cr_it_ varchar(10) DEFAULT '';
-- written as text by save (getString)
ALTER TABLE t_arap_offsetb ADD COLUMN IF NOT EXISTS subject_ varchar(255) DEFAULT '';
ALTER TABLE t_arap_offsetb ADD COLUMN IF NOT EXISTS remark_ varchar(255) DEFAULT '';
ALTER TABLE t_arap_offsetb ADD COLUMN IF NOT EXISTS final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE t_arap_offsetb ADD COLUMN IF NOT EXISTS version_ int NOT NULL DEFAULT 0;
ALTER TABLE t_arap_offsetb ADD COLUMN IF NOT EXISTS out_no_ varchar(30) DEFAULT '';
ALTER TABLE t_arap_offsetb ADD COLUMN IF NOT EXISTS in_no_ varchar(30) DEFAULT '';
-- TAppTranA1H.Update_PayRemark (应收账款汇总表 明细备注)
ALTER TABLE tranb1h ADD COLUMN IF NOT EXISTS PayRemark_ varchar(200) DEFAULT NULL;
-- 应收/应付账款汇总表's 本期销售 / 本期退货 / 本期进货 (SvrTranCRBill getBCDetail, getAGDetail; SvrTranCPBill's 进货明细)
ALTER TABLE tranb1h ADD COLUMN IF NOT EXISTS SalesCode_ varchar(30) DEFAULT '', ADD COLUMN IF NOT EXISTS WHCode_ varchar(30) DEFAULT '',
    ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE tranb2h ADD COLUMN IF NOT EXISTS SalesCode_ varchar(30) DEFAULT '', ADD COLUMN IF NOT EXISTS WHCode_ varchar(30) DEFAULT '',
    ADD COLUMN IF NOT EXISTS RecCode_ varchar(30) DEFAULT '';
ALTER TABLE trana2h ADD COLUMN IF NOT EXISTS SupBCNo_ varchar(30) DEFAULT '';
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS PayRemark_ varchar(200) DEFAULT NULL;
-- 收款单 (TAppTranAR append/modify/update_status/Search, FrmAROffsetWork)
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS BillNumber_ varchar(30) DEFAULT NULL;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS CashCode_ varchar(10) DEFAULT NULL;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS CostCorpNo_ varchar(10) DEFAULT NULL;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS LockOffset_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS ODNo_ varchar(30) DEFAULT NULL;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS OffsetStatus_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS Source_ int NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS SyncStatus_ int NOT NULL DEFAULT 0;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS UpdateKey_ varchar(40) DEFAULT NULL;
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS lock_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS AccCode_ varchar(30) DEFAULT NULL;
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS DrCr_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS SrcTB_ varchar(4) DEFAULT NULL;
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS RFNo_ varchar(20) DEFAULT NULL;
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS RFIt_ int NOT NULL DEFAULT 0;
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS BankAccount_ varchar(30) DEFAULT NULL;
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS BankNo_ varchar(30) DEFAULT NULL;
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS BankName_ varchar(30) DEFAULT NULL;
-- charge, cost: columns the charge/cost jobs read that the tables above lack.
ALTER TABLE oss_link ADD COLUMN IF NOT EXISTS Remark_ varchar(200) NOT NULL DEFAULT '';
ALTER TABLE p_hr ADD COLUMN IF NOT EXISTS Position_ varchar(40) NOT NULL DEFAULT '';
ALTER TABLE p_hr ADD COLUMN IF NOT EXISTS EntryDate_ datetime NULL;
ALTER TABLE t_charge_type ALTER COLUMN Used_ SET DEFAULT 1;
-- t_office_cost_collect is keyed by Desc_/Spec_ (the article name and spec) and joined by SvrChargeTranBU as cc.corp_no_.
ALTER TABLE t_office_cost_collect MODIFY COLUMN WareName_ varchar(50) NOT NULL DEFAULT '', MODIFY COLUMN WareSpec_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE t_office_cost_collect ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) AS (CorpNo_) VIRTUAL;
-- apdepth (费用单/转帐单 head, written by TAppTranFY): document and due dates are dates; Save refuses a date text longer than 10.
ALTER TABLE apdepth MODIFY COLUMN TBDate_ date NULL, MODIFY COLUMN DueDate_ date NULL;
-- SvrChargeReimbursed.append reads the user's last confirmed slip by h.AppUser_.
ALTER TABLE t_charge_reimbursed_h ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) NOT NULL DEFAULT '';
-- Tables and columns the cp/cr folders read and write beyond the tables above.
ALTER TABLE t_qf_conversion_b ADD COLUMN IF NOT EXISTS src_fp_no_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS tgt_fp_no_ varchar(50) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS src_cp_no_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS tgt_cp_no_ varchar(50) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS src_pf_no_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS tgt_pf_no_ varchar(50) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS src_ap_no_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS tgt_ap_no_ varchar(50) DEFAULT NULL;
ALTER TABLE t_cus_ar_bill ADD COLUMN IF NOT EXISTS expire_amount_ decimal(18,4) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS not_expire_amount_ decimal(18,4) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS create_time_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS create_user_ varchar(50) DEFAULT NULL;
-- 进项发票汇总表 (SvrCheckCPInvoiceBase.endDetail) and SvrCPInvoiceApply read the invoiced amount of a payable line
ALTER TABLE cpbillb ADD COLUMN IF NOT EXISTS IVAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE t_cp_change_b ADD COLUMN IF NOT EXISTS subject_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS new_value_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS old_value_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS tb_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS it_ int NOT NULL, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS change_field_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS src_it_ int NOT NULL DEFAULT 0;
ALTER TABLE t_cp_change_h ADD COLUMN IF NOT EXISTS remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS tb_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS tb_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS tb_date_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS status_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS update_time_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS update_user_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS corp_no_ varchar(50) NOT NULL, ADD COLUMN IF NOT EXISTS src_no_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS src_tb_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS type_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS reason_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS create_user_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS create_time_ datetime DEFAULT NULL;
-- statement head/body columns the cp/cr services read and write (cpbillh/cpbillb, crbillh/crbillb)
ALTER TABLE cpbillh ADD COLUMN IF NOT EXISTS TBDate_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS Currency_ varchar(10) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS ExRate_ decimal(18,6) NOT NULL DEFAULT 1, ADD COLUMN IF NOT EXISTS CpBillType_ varchar(50) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS CreateType_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS AppDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS Tax_ decimal(18,4) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS PrintTimes_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS InvoiceStatus_ int NOT NULL DEFAULT 0;
ALTER TABLE crbillh ADD COLUMN IF NOT EXISTS Currency_ varchar(10) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS ExRate_ decimal(18,6) NOT NULL DEFAULT 1, ADD COLUMN IF NOT EXISTS CrBillType_ varchar(50) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS CreateType_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS AppDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS Tax_ decimal(18,4) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS PrintTimes_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS InvoiceStatus_ int NOT NULL DEFAULT 0;
ALTER TABLE cpbillb ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS APNo_ varchar(50) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS SrcIt_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS ObjCode_ varchar(50) DEFAULT NULL;
ALTER TABLE crbillb ADD COLUMN IF NOT EXISTS ARNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS SrcIt_ int NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ObjCode_ varchar(50) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) DEFAULT NULL;
ALTER TABLE cpbillh ADD COLUMN IF NOT EXISTS DueDate_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS InvoiceNo_ varchar(50) DEFAULT NULL;
ALTER TABLE crbillh ADD COLUMN IF NOT EXISTS DueDate_ date DEFAULT NULL, ADD COLUMN IF NOT EXISTS InvoiceNo_ varchar(50) DEFAULT NULL;
-- 进项/销项发票汇总表 read the month amounts of t_invoice_month_amount (tb_ CP/CR) that CPIVAmountBook/CRIVAmountBook post
ALTER TABLE t_invoice_month_amount ADD COLUMN IF NOT EXISTS init_amount_ decimal(18,4) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS add_amount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS finish_amount_ decimal(18,4) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS end_amount_ decimal(18,4) NOT NULL DEFAULT 0;
-- a new statement is not in effect (0): SvrTranCPBill/SvrTranCRBill.append do not set Status_ (created above NULL by default)
ALTER TABLE cpbillh MODIFY COLUMN Status_ int NOT NULL DEFAULT 0;
ALTER TABLE crbillh MODIFY COLUMN Status_ int NOT NULL DEFAULT 0;
-- source documents listed by the billSource classes (应付/应收对账作业): ToBill_ = 0 待抛转 / statement made, and the amounts they read
ALTER TABLE TranA2H ADD COLUMN IF NOT EXISTS ToBill_ int NOT NULL DEFAULT 0;
ALTER TABLE TranC2H ADD COLUMN IF NOT EXISTS ToBill_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS CashAmount_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE TranB2H ADD COLUMN IF NOT EXISTS ToBill_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Amount_ decimal(18,4) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS BankAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS BankName_ varchar(50) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS BillNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS BoxAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS CardNo_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS CashAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS Currency_ varchar(10) DEFAULT NULL, ADD COLUMN IF NOT EXISTS FastAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS FastCorpNo_ varchar(30) DEFAULT NULL, ADD COLUMN IF NOT EXISTS ManageNo_ varchar(50) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS Tax_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE TranB1H ADD COLUMN IF NOT EXISTS ToBill_ int NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS BankName_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS BillNo_ varchar(50) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS BoxAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS FastAmount_ decimal(18,4) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS FastCorpNo_ varchar(30) DEFAULT NULL;
ALTER TABLE ware_share_total ADD COLUMN IF NOT EXISTS StartShare_ varchar(10) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS It_ int NOT NULL DEFAULT 0;
ALTER TABLE ware_bdh ADD COLUMN IF NOT EXISTS SalesName_ varchar(30) DEFAULT NULL, ADD COLUMN IF NOT EXISTS GoalDeptCode_ varchar(30) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL;
ALTER TABLE ware_ajh ADD COLUMN IF NOT EXISTS SalesName_ varchar(30) DEFAULT NULL, ADD COLUMN IF NOT EXISTS GoalDeptCode_ varchar(30) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL;
ALTER TABLE ware_class ADD COLUMN IF NOT EXISTS AppDate_ datetime NOT NULL DEFAULT CURRENT_TIMESTAMP;
ALTER TABLE ware_info ADD COLUMN IF NOT EXISTS SalesName_ varchar(30) DEFAULT NULL;
ALTER TABLE ware_fbb ADD COLUMN IF NOT EXISTS BuyNum_ decimal(18,4) NOT NULL DEFAULT 0;
ALTER TABLE ware_ajb ADD COLUMN IF NOT EXISTS AssetNo_ varchar(30) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Price_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0;
ALTER TABLE ware_dch ADD COLUMN IF NOT EXISTS Remark_ varchar(255) DEFAULT NULL, ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(30) DEFAULT NULL, ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL, ADD COLUMN IF NOT EXISTS AppUser_ varchar(30) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AppDate_ datetime DEFAULT NULL;
-- depreciation: one ware_share_total row per asset (not per ware code), months as yyyyMM text, months done as a number
ALTER TABLE ware_share_total DROP INDEX IF EXISTS uk_key;
ALTER TABLE ware_share_total MODIFY ShareMonth_ int NOT NULL DEFAULT 0, MODIFY ShareDate_ varchar(10) DEFAULT NULL,
  MODIFY StartShare_ varchar(10) NOT NULL DEFAULT '', ADD KEY IF NOT EXISTS ix_share_total (CorpNo_, AssetNo_);
ALTER TABLE ware_share_detail DROP INDEX IF EXISTS uk_key;
ALTER TABLE ware_share_detail ADD KEY IF NOT EXISTS ix_share_detail (CorpNo_, AssetNo_, YearMonth_);
-- 调整单 lines (TFrmPaid -> PaidRecord -> TAppTranFY.modify copies these into APDeptB)
ALTER TABLE apdeptb ADD COLUMN IF NOT EXISTS Subject_ varchar(100) DEFAULT '', ADD COLUMN IF NOT EXISTS AccCode_ varchar(30) DEFAULT '',
  ADD COLUMN IF NOT EXISTS ObjCode_ varchar(30) DEFAULT '', ADD COLUMN IF NOT EXISTS Final_ tinyint(1) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS ODNo_ varchar(30) DEFAULT '', ADD COLUMN IF NOT EXISTS DrCr_ tinyint(1) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS BankFee_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS UpdateKey_ varchar(40) DEFAULT '';
-- voucher sources: the amount of a voucher source (SvrSourceRecords.search sums it; QueueAccSource.sendToAccQueue writes it)
ALTER TABLE ac_source_data ADD COLUMN IF NOT EXISTS amount_ decimal(18,4) NOT NULL DEFAULT 0;
-- the voucher number of a 收款单 (AccSourceAR.execute writes it; TFrmPaidAR and TFrmCheckAR read it)
ALTER TABLE arcashh ADD COLUMN IF NOT EXISTS ToAccNo_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE t_invoice_applyb ADD COLUMN IF NOT EXISTS InvoiceType_ int NOT NULL DEFAULT 0;
-- columns that the services write and read back from the same table
-- 应收对账单: the invoiced amount of the lines summed into the head (SvrTranCRBill.modify), and the tags that the invoice takes over
ALTER TABLE crbillh ADD COLUMN IF NOT EXISTS IVAmount_ decimal(18,4) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Tag1_ varchar(50) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS Tag2_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS Tag3_ varchar(50) DEFAULT NULL;
-- 红字冲销 voucher (TAppAccBook.append writes isRed_; modify and TFrmAccBook read it)
ALTER TABLE ac_tranh ADD COLUMN IF NOT EXISTS isRed_ tinyint(1) NOT NULL DEFAULT 0;
-- 费用单/调整单 head (TAppTranFY.modify writes these; download, the posting and TFrmPaid read them)
ALTER TABLE apdepth ADD COLUMN IF NOT EXISTS IsAgencyFund_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS IsArAPOffset_ tinyint(1) NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS IsCreateAcc_ tinyint(1) NOT NULL DEFAULT 0, ADD COLUMN IF NOT EXISTS Description_ varchar(200) NOT NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS Reply_ varchar(200) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS CostCorpNo_ varchar(30) NOT NULL DEFAULT '',
  ADD COLUMN IF NOT EXISTS CashCode_ varchar(50) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS ItemCode_ varchar(50) NOT NULL DEFAULT '';
-- 资产领用单 lines: the 请购单 line they come from (SvrWareTranBD.modify, SvrWareCheck)
ALTER TABLE ware_bdb ADD COLUMN IF NOT EXISTS FBNo_ varchar(50) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS FBIt_ int NOT NULL DEFAULT 0;
-- 进货调整单 lines: the item's name and spec, and the count of saves (SvrPsiAdjust.modify)
ALTER TABLE t_psi_adjust_b ADD COLUMN IF NOT EXISTS desc_ varchar(100) DEFAULT NULL, ADD COLUMN IF NOT EXISTS spec_ varchar(200) DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS version_ int NOT NULL DEFAULT 0;
-- 收款单 lines: the object of the line (TAppTranAR.modify writes it, download and TFrmPaidAR read it)
ALTER TABLE arcashb ADD COLUMN IF NOT EXISTS ObjCode_ varchar(50) NOT NULL DEFAULT '';
-- who made and changed the row, as the pages show it (TAppAccBook.import_AC_Init, TAppTranAP.paidDownload, SvrWareTranAJ/BD)
ALTER TABLE ac_init ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AppDate_ datetime DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL;
ALTER TABLE paidproject ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS AppDate_ datetime DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) NOT NULL DEFAULT '', ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL;
ALTER TABLE ware_ajh ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AppDate_ datetime DEFAULT NULL;
ALTER TABLE ware_bdh ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL,
  ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AppDate_ datetime DEFAULT NULL;

-- the settings' user is the book's administrator (app.user.permissions=*), a super user (清空开账导入数据)
INSERT IGNORE INTO userinfo (CorpNo_, Code_, Name_, SuperUser_) VALUES ('100001', '10000101', '管理员', 1);

-- The stand-in book (app.corp.no) needs its own ourinfo row: TFrmPaidAP.modify, TAppTranAP.payAP and others look the
-- signed-in corp up (OurInfoList.get(corpNo).orElseThrow(CorpNotFindException)).
INSERT INTO ourinfo (CorpNo_, ShortName_, Name_) SELECT '100001', '测试公司', '测试公司' FROM DUAL
    WHERE NOT EXISTS (SELECT 1 FROM ourinfo WHERE CorpNo_ = '100001');

CREATE TABLE IF NOT EXISTS t_bm_change_h LIKE t_bank_change_h;

CREATE TABLE IF NOT EXISTS t_bm_change_b LIKE t_bank_change_b;

-- who made the row and who changed it last, as the pages show them (建档人员, 更新人员)
ALTER TABLE t_arap_offseth ADD COLUMN IF NOT EXISTS create_user_ varchar(50) DEFAULT NULL;
ALTER TABLE t_psi_adjust_h ADD COLUMN IF NOT EXISTS create_user_ varchar(50) DEFAULT NULL;
ALTER TABLE ware_pzh ADD COLUMN IF NOT EXISTS app_user_ varchar(50) NOT NULL DEFAULT '';
ALTER TABLE ware_check ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) DEFAULT NULL;
ALTER TABLE t_qf_conversion_h ADD COLUMN IF NOT EXISTS create_user_ varchar(50) DEFAULT NULL;
ALTER TABLE ac_general_init ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AppDate_ datetime DEFAULT NULL;
ALTER TABLE t_charge_type ADD COLUMN IF NOT EXISTS AppUser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS AppDate_ datetime DEFAULT NULL;
ALTER TABLE ac_general_init ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL;
ALTER TABLE t_qf_conversion_h ADD COLUMN IF NOT EXISTS update_user_ varchar(50) DEFAULT NULL;
ALTER TABLE t_charge_type ADD COLUMN IF NOT EXISTS UpdateUser_ varchar(50) DEFAULT NULL, ADD COLUMN IF NOT EXISTS UpdateDate_ datetime DEFAULT NULL;
ALTER TABLE ware_pzh ADD COLUMN IF NOT EXISTS update_user_ varchar(50) NOT NULL DEFAULT '';
