package unnamed;

import java.util.List;

/** Reorders the main screen's tab lists, newest first. */
public final class StackListUtils {
    /** Moves the tab from wherever it is to the front; adds it there if it is missing. */
    public static void moveToFront(List list, String tab) {
        // remove(Object) drops only the first equal entry, so a later duplicate stays.
        list.remove(tab);
        list.add(0, tab);
    }

    /** Moves the tab from wherever it is to the end. */
    public static void moveToEnd(List list, String tab) {
        list.remove(tab);
        list.add(tab);
    }

    /** Adds the tab as the newest entry, unless it already is the newest. */
    public static void pushFront(List list, String tab) {
        // Only the front is compared: an equal entry further back is kept, giving a duplicate.
        if (list.isEmpty() || !tab.equals(list.get(0))) list.add(0, tab);
    }
}
