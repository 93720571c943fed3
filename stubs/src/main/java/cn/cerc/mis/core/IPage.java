// Replacement for the outside framework's cn.cerc.mis.core.IPage: what a form's action hands back to be written out.
package cn.cerc.mis.core;

import java.io.IOException;

import javax.servlet.ServletException;

public interface IPage {

    /** Writes the page to the form's response; a returned text names a page to forward to (null for none). */
    String execute() throws ServletException, IOException;
}
