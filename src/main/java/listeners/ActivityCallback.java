/*
 * Receives the taps on the rows of AppListAdapter's safe-zone list (SafeZoneClickListener): a tap
 * on the row and a tap on its action button. SafeZonesSheet passes an ItemActionListener.
 */
package listeners;

public interface ActivityCallback {
    /** The row of this zone (a models.SafeZone) was tapped. */
    void onItemClick(Object zone);

    /** The action button of this zone's row (a models.SafeZone) was tapped. */
    void onItemAction(Object zone);
}
