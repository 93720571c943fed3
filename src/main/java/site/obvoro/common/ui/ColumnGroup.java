package site.obvoro.common.ui;

import cn.cerc.ui.core.UIComponent;

/**
 * Columns of a grid that belong together under a caption: the fields added to the group are
 * columns of the grid, in the group's place. (The grid writes one header row, so the caption and
 * width of the group are not shown.)
 */
public class ColumnGroup extends UIComponent {

    /**
     * The caption and width are not kept; the group is only a child of the grid.
     */
    public ColumnGroup(UIComponent grid, String caption, int width) {
        super(grid);
    }
}
