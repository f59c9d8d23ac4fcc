/*
 * Groups records by the part of their path before the last backslash, keeping for each group the
 * lowest rank and lowest length among its records, and returns the groups sorted by rank and then
 * length, both ascending.
 */
package net.drarefen.transaction.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SymbolGroup {
    public String path;
    public ArrayList<SymbolRecord> records;
    public int rank;
    /**
     * Like rank, taken from the first record and lowered by each later one; stays 0 while the
     * group is empty.
     */
    public int length;

    public SymbolGroup(String path) {
        this.path = path;
        this.records = new ArrayList<>();
        this.rank = 0;
    }

    public static List<SymbolGroup> groupByPath(List<SymbolRecord> records) {
        Map<String, SymbolGroup> groups = new HashMap<>();
        for (SymbolRecord record : records) {
            // For example "a\b\c" goes to group "a\b"; a path with no backslash is its own group
            // key.
            String path = parentPath(record.path);
            if (!groups.containsKey(path)) {
                groups.put(path, new SymbolGroup(path));
            }
            SymbolGroup group = groups.get(path);
            if (group != null) {
                group.addRecord(record);
            }
        }
        // Groups come out of a HashMap, so groups with equal rank and length end up in no fixed
        // order.
        List<SymbolGroup> sorted = new ArrayList<>(groups.values());
        Collections.sort(sorted, new Comparator<SymbolGroup>() {
            @Override
            public int compare(SymbolGroup g1, SymbolGroup g2) {
                if (g1.rank < g2.rank) {
                    return -1;
                }
                if (g1.rank > g2.rank) {
                    return 1;
                }
                if (g1.length < g2.length) {
                    return -1;
                }
                if (g1.length > g2.length) {
                    return 1;
                }
                return 0;
            }
        });
        return sorted;
    }

    private static String parentPath(String path) {
        int slash = path.lastIndexOf("\\");
        if (slash == -1) {
            return path;
        }
        return path.substring(0, slash);
    }

    public void addRecord(SymbolRecord record) {
        if (this.records.isEmpty()) {
            this.rank = record.rank;
            this.length = record.length;
        } else {
            this.rank  = Math.min(this.rank, record.rank);
            this.length = Math.min(this.length, record.length);
        }
        this.records.add(record);
    }
}
