// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of an entry: its selected rows, and hyperlink clicks on its cells fired to the listeners. */
public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private final Set<Integer> lockedRows = new HashSet<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** Locks (or unlocks) rows against editing. */
    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            if (lock) {
                lockedRows.add(row);
            } else {
                lockedRows.remove(row);
            }
        }
    }

    public boolean isRowLock(int row) {
        return lockedRows.contains(row);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows == null ? new int[0] : rows;
    }

    /** A user's click on the hyperlink of a field in a row. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, rowIndex));
        }
    }
}
