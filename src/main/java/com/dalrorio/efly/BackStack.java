/*
 * Static helpers over a caller-owned list of BackEntry items: adding without duplicates, removing,
 * and checking whether every entry reports ready.
 */
package com.dalrorio.efly;

import java.util.List;

public class BackStack {

    /**
     * Duplicates are judged by equals in a linear scan; entries that don't override equals are
     * compared by identity.
     */
    public static void addIfAbsent(BackEntry entry, List<BackEntry> stack) {
        boolean absent = true;

        for (BackEntry item : stack) {
            if (item.equals(entry)) {
                absent = false;
                break;
            }
        }

        if (absent) {
            stack.add(entry);
        }
    }

    public static void removeItem(BackEntry entry, List<BackEntry> stack) {
        // Removes the first equal entry; an absent entry leaves the list unchanged.
        stack.remove(entry);
    }

    public static boolean allReady(List<BackEntry> stack) {
        // An empty list counts as not ready, so at least one entry is required.
        if (stack.size() == 0)
            return false;
        for (BackEntry entry : stack) {
            if (!entry.isReady()) {
                return false;
            }
        }
        return true;
    }

    public interface BackEntry {
        boolean isReady();
    }

    public interface BackStackListener {
        void addBackEntry(BackStack.BackEntry entry);

        void removeBackEntry(BackStack.BackEntry entry);
    }
}
