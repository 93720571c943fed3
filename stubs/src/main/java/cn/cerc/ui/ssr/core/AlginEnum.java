// Replacement for the outside framework's cn.cerc.ui.ssr.core.AlginEnum: the text alignment of a block.
package cn.cerc.ui.ssr.core;

public enum AlginEnum {
    left,
    center,
    right
}
