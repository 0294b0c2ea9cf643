/*
 * Holds scored entries keyed by string and hands them out as unsorted lists, score-sorted lists,
 * or a copy of the map with new entry objects.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ScoredEntries {

    /**
     * The constructor stores the caller's map without copying it, so changes the caller makes to
     * that map show here.
     */
    private final Map<String, ScoredEntry> entries;

    @Nullable
    ScoredEntry getEntry(String key) {
        return entries.get(key);
    }

    /**
     * Returns the entries sorted by descending score, then by key.
     *
     * @return sorted entries
     */
    List<ScoredEntry> getSortedEntries() {
        ArrayList<ScoredEntry> sortedArray = new ArrayList(entries.values());
        // Sorting uses ScoredEntry.compareTo, which delegates to compareRank.
        Collections.sort(sortedArray);
        return sortedArray;
    }

    ScoredEntries(Map<String, ScoredEntry> entries) {
        this.entries = entries;
    }

    List<ScoredEntry> getEntries() {
        return new ArrayList(entries.values());
    }

    @NonNull
    Map<String, ScoredEntry> copyEntries() {
        Map<String, ScoredEntry> newEntries = new HashMap(entries.size());
        for (Map.Entry<String, ScoredEntry> entry : entries.entrySet()) {
            // Each value is rebuilt through the copy constructor, so later score changes on the
            // copies leave the originals unchanged.
            newEntries.put(entry.getKey(), new ScoredEntry(entry.getValue()));
        }
        return newEntries;
    }
}
