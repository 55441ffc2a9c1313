/*
 * Base for lists that show total entries ten at a time, starting at pageOffset. reloadPage
 * rebuilds the visible rows through the subclass. It adds a previous label when past the first
 * page and a next label when more entries follow. onSelect handles those two labels by moving
 * pageOffset by ten and returns false for any other row, so the subclass can act on it.
 */
package unnamed;

public abstract class PagedList extends BasePage {

    private static final String prevLabel;
    private static final String nextLabel;
    public int pageOffset;
    public int cursor;
    public int total;
    public boolean jumped;
    public boolean emptyPage;
    public String items[];

    public PagedList() {
        pageOffset = 0;
        cursor = 0;
        total = 0;
        items = new String[10];
    }

    public final void reloadPage() {
        clearItems();
        emptyPage = false;
        if (pageOffset > 0) {
            addItem(prevLabel);
        }
        fillItems();
        if (pageOffset + 10 < total) {
            addItem(nextLabel);
        }
    }

    public abstract void fillItems();

    public boolean onSelect() {
        String label = currentItem();
        int nextOffset = pageOffset + 10;
        if (label.equals(prevLabel)) {
            pageOffset -= 10;
            reloadPage();
        } else if (label.equals(nextLabel)) {
            // With pageOffset 0 and cursor 13, nextOffset is 10 and 13 - 3 = 10. If total is above
            // 13, this sets pageSize to 17, moves to offset 10 and opens page 13 instead of
            // reloading.
            if (cursor - cursor % 10 == nextOffset && total > cursor) {
                settings.menuIndex = 2;
                settings.pageSize = 20 - cursor % 10;
                pageOffset += 10;
                jumped = true;
                screenManager.showPage(13, true);
            } else if (cursor > nextOffset) {
                pageOffset += 10;
                reloadPage();
            }
        } else {
            return false;
        }
        return true;
    }

    public final boolean hasItems() {
        int index = absoluteIndex();
        if (index == 0 && emptyPage) {
            return false;
        } else {
            return true;
        }
    }

    public final int absoluteIndex() {
        int index = itemCount();
        if (pageOffset > 0) {
            // With pageOffset 10 and 4 rows, the index is 13.
            index += pageOffset - 1;
        }
        return index;
    }

    public abstract String currentItem();

    public abstract int itemCount();

    public abstract void clearItems();

    public abstract void addItem(String text);

    public abstract void showHeader(String s);

    static {
        // The labels are read when the class initializes, so BasePage.init must have set Icons
        // before PagedList is first used.
        prevLabel = Icons.getString((short) 55);
        nextLabel = Icons.getString((short) 56);
    }
}
