// Replacement for the outside framework's cn.cerc.ui.ssr.form.DatetimeKindEnum: what part of a date a form field edits.
package cn.cerc.ui.ssr.form;

public enum DatetimeKindEnum {
    /** yyyyMM */
    YearMonth
}
