/*
 * Puts four unrelated orderings behind one Comparator, chosen by the kind given at construction:
 * map entries through LocalAIManager, install requests newest first, snapshots by their timestamp
 * child newest first, and strings by numeric value.
 * Each branch casts without checking, so elements must be of the type that kind expects.
 */
package app.font;

import com.google.firebase.database.DataSnapshot;
import com.jalrenix.app.ai.LocalAIManager;
import com.jalrenix.app.models.AppInstallRequest;
import com.jalrenix.app.services.MainForegroundService;

import java.util.Comparator;
import java.util.Map;

public final class MultiComparator implements Comparator {

    /**
     * Any value outside 1 to 3 selects the numeric-string ordering.
     */
    public final int kind;

    public MultiComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (this.kind) {
            case 1:
                int size = LocalAIManager.compareEntries((Map.Entry) a, (Map.Entry) b);
                return size;
            case 2:
                AppInstallRequest requestA = (AppInstallRequest) a;
                // The arguments are swapped so the later installedAt sorts first: 200 comes before
                // 100.
                return Long.compare(((AppInstallRequest) b).getInstalledAt(), requestA.getInstalledAt());
            case 3:
                DataSnapshot snapA = (DataSnapshot) a;
                DataSnapshot snapB = (DataSnapshot) b;
                Long tsA = snapA.child("timestamp").getValue(Long.class);
                Long tsB = snapB.child("timestamp").getValue(Long.class);
                // A missing timestamp counts as 0, so it sorts after every positive timestamp.
                return Long.compare(tsB != null ? tsB.longValue() : 0L, tsA != null ? tsA.longValue() : 0L);
            default:
                // Numeric strings sort by value; null or non-numeric ones sort last
                String strA = (String) a;
                String strB = (String) b;
                String tag = MainForegroundService.TAG;
                // Long.MAX_VALUE marks a null or unparseable string and places it after every real
                // number; a string that really holds that value ties with them and falls to the
                // tie-break.
                long longA = Long.MAX_VALUE;
                if (strA != null) {
                    try {
                        longA = Long.parseLong(strA.trim());
                    } catch (NumberFormatException e) {
                        longA = Long.MAX_VALUE;
                    }
                }
                long longB = Long.MAX_VALUE;
                if (strB != null) {
                    try {
                        longB = Long.parseLong(strB.trim());
                    } catch (NumberFormatException e) {
                        longB = Long.MAX_VALUE;
                    }
                }
                // Equal numbers, or two unparseable strings, are split by raw text, so "07" comes
                // before "7"; a null sorts after a non-null, and two nulls are equal.
                return longA != longB ? longA < longB ? -1 : 1
                        : strA == null ? (strB == null ? 0 : 1) : strB == null ? -1 : strA.compareTo(strB);
        }
    }
}
