/*
 * Two-level region picker. The top list shows the recently chosen regions first, then range labels
 * such as "[A-C]" built over settings.regions. Choosing a range sets mode 1, and the page is shown
 * again so that getDisplayable returns that range's sub-list, which is built on first use.
 * Choosing a region there records it as recent, updates the top list, calls select and returns to
 * mode 0. rangeEnds holds the index of the last region in each range.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class RangeListScreen extends CommandScreen4 {
    public int rangeCount;
    public int mode = 0;
    public int[] rangeEnds;
    private List rangeList;
    private RingBuffer labels;
    private int selected;
    private List[] subLists;
    private int subRange = 0;
    public String title = Icons.getString((short) 16);

    public RangeListScreen() {
        // Scratch list of labels that is copied into a List and then cleared.
        labels = new RingBuffer(2);
        NamedItem[] routes;
        // Without regions, the only row is a placeholder; rangeCount stays 0, so there are no
        // sub-lists.
        if ((routes = settings.regions) == null) {
            labels.add(Icons.getString((short) 253));
        } else {
            RingBuffer recent;
            if ((recent = settings.recentRegions) != null && recent.count > 0) {
                for (int i = 0; i < recent.count; i++)
                    labels.add(((NamedItem) recent.get(i)).label);
            }
            String[] ranges = buildRanges();
            for (int i = 0; i < ranges.length; i++)
                labels.add(ranges[i]);
        }
        String[] items = new String[labels.count];
        labels.copyTo(items);
        labels.clear();
        // Implicit lists fire SELECT_COMMAND when a row is chosen.
        secondaryCommand = List.SELECT_COMMAND;
        rangeList = new List(title, List.IMPLICIT, items, null);
        subLists = new List[rangeCount];
        rangeList.addCommand(primaryCommand);
        rangeList.setCommandListener(this);
    }

    /**
     * Adds the labels from one past the previous range's end up to this range's end, inclusive;
     * with rangeEnds {4, 9}, index 1 adds regions 5 to 9.
     */
    public final void fillRangeLabels(int index) {
        NamedItem[] routes = settings.regions;
        int start;
        if (index == 0)
            start = 0;
        else
            start = rangeEnds[index - 1] + 1;
        for (int i = start; i <= rangeEnds[index]; i++)
            labels.add(routes[i].label);
    }

    public final int selectedIndex() {
        if (mode == 1) {
            if (subRange == 0) {
                selected = subLists[subRange].getSelectedIndex();
            } else {
                // Maps a sub-list row back to an absolute region index; with subRange 1,
                // rangeEnds[0] 4 and row 2, the result is 7.
                selected = rangeEnds[subRange - 1] + subLists[subRange].getSelectedIndex() + 1;
            }
        } else {
            selected = rangeList.getSelectedIndex();
        }
        return selected;
    }

    public final Displayable getDisplayable() {
        if (mode == 0) {
            return rangeList;
        }
        // The top-list row minus the number of recent rows gives the range number; with 2 recent
        // rows, row 3 is range 1.
        subRange = rangeList.getSelectedIndex() - settings.recentRegions.count;
        // Shows a busy alert while a sub-list is built for the first time; later visits reuse it.
        if (subLists[subRange] == null) {
            screenManager.showBusyAlert();
            buildSubList(subRange);
        }
        return subLists[subRange];
    }

    public final boolean canGoBack() {
        return false;
    }

    public final void buildSubList(int index) {
        labels.clear();
        fillRangeLabels(index);
        String[] items = new String[labels.count];
        labels.copyTo(items);
        subLists[index] = new List(title, List.IMPLICIT, items, null);
        labels.clear();
        subLists[index].addCommand(primaryCommand);
        subLists[index].setCommandListener(this);
    }

    public final void insertItem(String s) {
        rangeList.insert(0, s, null);
    }

    public final void removeItem(int i) {
        rangeList.delete(i);
    }

    // Splits the sorted routes into ranges by label prefix and returns labels like "[A-C]".
    public final String[] buildRanges() {
        NamedItem[] routes;
        int step = (routes = settings.regions).length / 6;
        Vector breaks = new Vector();
        int[] prefixLens = new int[10];
        int idx = step;
        int slot = 0;
        StringBuffer buffer = new StringBuffer();
        while (idx < routes.length - 1) {
            int run = 0;
            int labelCharIndex = 0;
            int compareDir = 1;
            buffer.setLength(0);
            // Walks up to 10 entries forward while the current character matches, then up to 10
            // back (never onto the first route, which has none before it to compare), then moves
            // to the next character position.
            while (routes[idx].label.charAt(labelCharIndex) == routes[idx + compareDir].label.charAt(labelCharIndex)) {
                if (run < 10 && idx + compareDir != 0) {
                    run++;
                    idx += compareDir;
                } else {
                    if (compareDir > 0) {
                        compareDir = -compareDir;
                        // After 10 matching steps forward, the walk reverses and first jumps back
                        // 10 to check the earlier entries.
                        idx -= 10;
                    } else {
                        // After the backward run, idx returns forward by the run length and the
                        // comparison moves to the next character.
                        idx += run;
                        labelCharIndex++;
                    }
                    run = 0;
                }
                if (idx == routes.length || idx == routes.length - 1) {
                    break;
                }
            }
            // A forward walk that reached the last route leaves the rest to the last range.
            if (idx == routes.length - 1) {
                break;
            }
            // When walking backward the break falls on the entry before idx, otherwise on idx
            // itself.
            if (compareDir < 0) {
                breaks.addElement(new Integer(idx + compareDir));
            } else {
                breaks.addElement(new Integer(idx));
            }
            // The number of characters compared plus one becomes the prefix length that labels
            // both sides of this break.
            prefixLens[slot] = labelCharIndex + 1;
            slot++;
            if (step == 0) {
                idx++;
            } else {
                idx += step;
            }
        }
        // The last range always ends at the last region.
        breaks.addElement(new Integer(routes.length - 1));
        rangeCount = breaks.size();
        String[] ranges = new String[rangeCount];
        rangeEnds = new int[rangeCount];
        int start = 0;
        int prefixIdx = 0;
        // Each label runs from the start of its first region to the prefix of its break. The first
        // range starts with one character and the last range ends with the first character of the
        // last region.
        for (int r = 0; r < rangeCount; r++) {
            buffer.append('[');
            if (start == 0) {
                buffer.append(routes[start].label.charAt(0));
            } else {
                buffer.append(routes[start].label.substring(0, prefixLens[prefixIdx - 1]));
            }
            buffer.append('-');
            if (r == rangeCount - 1) {
                buffer.append(routes[routes.length - 1].label.charAt(0));
            } else {
                buffer.append(routes[((Integer) breaks.elementAt(r)).intValue()].label.substring(0,
                        prefixLens[r]));
            }
            buffer.append(']');
            ranges[r] = buffer.toString();
            buffer.setLength(0);
            // The next range starts just after this break, which is also recorded as this range's
            // end.
            start = ((Integer) breaks.elementAt(r)).intValue() + 1;
            rangeEnds[r] = start - 1;
            prefixIdx++;
        }
        return ranges;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == secondaryCommand) {
            NamedItem[] routes = settings.regions;
            NamedItem route = null;
            int index = selectedIndex();
            if (mode == 1) {
                route = routes[index];
                int count = settings.recentRegions.count;
                if (settings.addRecentRegion(route)) {
                    // If the recent list held 5 entries before adding, the last recent row in the
                    // top list is deleted before the new region is inserted at the top.
                    if (count == 5) {
                        removeItem(settings.recentRegions.count - 1);
                    }
                    insertItem(route.label);
                }
                select(route);
                mode = 0;
            } else if (routes != null) {
                // Without routes the only row is the placeholder, which opens nothing.
                if (index < settings.recentRegions.count) {
                    select((NamedItem) settings.recentRegions.get(index));
                } else {
                    // Mode 1 makes getDisplayable return the chosen range's sub-list when page 10
                    // is shown again.
                    mode = 1;
                    screenManager.showPage(10, false);
                    return;
                }
            }
        } else {
            if (command == primaryCommand) {
                // Back leaves from the top list, but from a sub-list it returns to the top list.
                if (mode == 0) {
                    goBack();
                } else {
                    mode = 0;
                    screenManager.showPage(10, false);
                    return;
                }
            } else {
                return;
            }
        }
    }
}
