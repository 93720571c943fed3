// Replacement for the outside framework's cn.cerc.mis.core.HtmlWriter: collects the text of a page.
package cn.cerc.mis.core;

public class HtmlWriter {
    private final StringBuilder builder = new StringBuilder();

    /** Prints the text; with arguments it is a String.format pattern. */
    public HtmlWriter print(String text, Object... args) {
        builder.append(args.length == 0 ? text : String.format(text, args));
        return this;
    }

    public HtmlWriter println(String text, Object... args) {
        print(text, args);
        builder.append("\n");
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
