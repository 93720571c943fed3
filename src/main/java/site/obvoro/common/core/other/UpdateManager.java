package site.obvoro.common.core.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;

/**
 * Updates the monthly books (balances) from the changes a document makes: the service adds the
 * books it touches and one data item per change, then execute() hands every item to every book
 * that takes it, for the book month (and from the initial month on, when set).
 */
public class UpdateManager {
    private final IHandle handle;
    private final List<Book> books = new ArrayList<>();
    private final List<BookData> items = new ArrayList<>();
    /**
     * Null until set; each book gets it as it stands.
     */
    private String bookMonth;
    private String initMonth;

    /** A monthly book. */
    public interface Book {
        /** Whether the book keeps this kind of data. */
        boolean accept(BookData data);

        /** Applies the change to the book of the month; initMonth is the first month of the books (may be null). */
        void update(IHandle handle, String bookMonth, String initMonth, BookData data) throws Exception;
    }

    /** One change to the books. */
    public interface BookData {
    }

    public UpdateManager(IHandle handle) {
        this.handle = handle;
    }

    public IHandle getHandle() {
        return handle;
    }

    public void setBookMonth(String bookMonth) {
        this.bookMonth = bookMonth;
    }

    public void setInitMonth(String initMonth) {
        this.initMonth = initMonth;
    }

    public void addBook(Book book) {
        books.add(book);
    }

    /** Adds the change and gives it back, to fill it in. */
    public <T extends BookData> T add(T data) {
        // The list keeps this same object, so values filled in after add still reach the books.
        items.add(data);
        return data;
    }

    /** Applies all changes; a book that fails stops the work with its message. */
    public void execute() {
        // Items go in the order added, each through every book in the order added; an item taken
        // by several books updates each of them.
        for (BookData data : items)
            for (Book book : books)
                if (book.accept(data))
                    try {
                        book.update(handle, bookMonth, initMonth, data);
                    } catch (RuntimeException e) {
                        // Unchecked exceptions pass as they are; checked ones are wrapped, keeping
                        // their message.
                        throw e;
                    } catch (Exception e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
        // Items are cleared only after all of them succeed. After a failure they stay, so a second
        // execute applies the earlier ones again.
        items.clear();
    }
}
