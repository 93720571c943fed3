// Replacement for the outside framework's cn.cerc.ui.core.ViewDisplay: whether a block of a form or grid is shown.
package cn.cerc.ui.core;

/** Used by its ordinal in display(int); a block whose display is never set is shown. */
public enum ViewDisplay {
    /** Always shown (ordinal 0). */
    强制显示,
    /** Shown; the user may choose to hide it. */
    选择显示,
    /** Hidden; the user may choose to show it. A hidden form field is still posted. */
    默认隐藏
}
