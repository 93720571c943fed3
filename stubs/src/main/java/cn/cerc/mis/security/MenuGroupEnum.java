// Replacement for the outside framework's cn.cerc.mis.security.MenuGroupEnum: the menu group of a form.
package cn.cerc.mis.security;

public enum MenuGroupEnum {
    日常操作,
    管理报表,
    基本设置,
    选购菜单,
    管理模组,
    定制菜单,
    其它工具
}
