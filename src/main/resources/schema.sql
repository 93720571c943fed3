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
INSERT IGNORE INTO userinfo (CorpNo_, Code_, Name_) VALUES ('100001', '10000101', '管理员');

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
