// Part of the replacement for the outside framework: the paging of a DataGrid.
package cn.cerc.ui.grid;

/** How many records a grid shows (its first page; there is no page navigation). */
public class GridPages {
    private int pageSize = 100;

    public int getPageSize() {
        return pageSize;
    }

    public GridPages setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }
}
