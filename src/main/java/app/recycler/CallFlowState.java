/*
 * Picks the views for one layout pass, either straight from a RecyclerPool in adapter order or
 * from a list of scrap holders. getNextView hands out the view at position and then advances it.
 * With a scrap list, findNextPosition does the advancing by jumping to the nearest remaining scrap
 * position instead of stepping by direction.
 */
package app.recycler;

import android.view.View;

import java.util.List;

/**
 * State of the current layout pass: the next adapter position, the step between positions
 * and an optional list of scrap holders to take views from.
 */
public final class CallFlowState {

    public boolean enabled = true;

    /** Step added to {@link #position} after each view; also the search direction in the scrap list. */
    public int direction;

    /** Adapter position of the next view to lay out; -1 when no scrap view is left. */
    public int position;

    public int startOffset;

    public int endOffset;

    public int lastPosition;

    public boolean reverse;

    public int visible;

    public int childCount;

    public int pendingOffset = 0;

    public int pendingScroll = 0;

    /** Scrap view holders to lay out from; {@code null} when views come from the recycler. */
    public List views = null;

    /** Moves {@link #position} to the closest scrap view ahead in {@link #direction}, skipping {@code view}. */
    public final void findNextPosition(View view) {
        View selected = null;
        int distance, candidate = Integer.MAX_VALUE;
        // views must be non-null here, as it is when getNextView's scrap branch makes the call.
        int count = views.size();

        for (int i = 0; i < count; i++) {

            View check = ((BaseViewHolder) views.get(i)).itemView;
            RecyclerLayoutParams params = (RecyclerLayoutParams) check.getLayoutParams();

            if (check != view && ! params.isItemRemoved()) {

                // This is a signed distance ahead of position. With position 5 and direction 1,
                // views at 3, 7 and 9 give -2, 2 and 4, so 7 wins; with direction -1 the same
                // views give 2, -2 and -4, so 3 wins.
                distance = (params.getViewLayoutPosition() - position) * direction;

                if (distance >= 0 && distance < candidate) {
                    candidate = distance;
                    selected = check;
                    // A distance of 0 is another view at the same position, which nothing can
                    // beat, so the scan stops early.
                    if (candidate == 0) {
                        break;
                    }
                }

            }

        }

        // No view lies ahead, or the list is empty, so position becomes -1.
        if (selected == null) {
            position = -1;
        }
        else {
            RecyclerLayoutParams params = (RecyclerLayoutParams) selected.getLayoutParams();
            position = params.getViewLayoutPosition();
        }
    }

    /**
     * Returns the view for {@link #position}: from the scrap list when there is one (or
     * {@code null} if it holds no such view), else from the recycler, then steps the position.
     */
    public final View getNextView(RecyclerPool recycler) {
        View result;

        if (views == null) {
            result = recycler.getViewForPosition(position);
            // The recycler path just steps by direction and does not look at the scrap list.
            position += direction;
        }
        else {

            int count = views.size();
            result = null;

            for (int i = 0; i < count; i++) {

                View check = ((BaseViewHolder) views.get(i)).itemView;
                RecyclerLayoutParams params = (RecyclerLayoutParams) check.getLayoutParams();

                // Removed items are skipped, as in findNextPosition; if nothing matches, result
                // stays null and position is left unchanged.
                if (! params.isItemRemoved() && position == params.getViewLayoutPosition()) {
                    result = check;
                    // Passing the chosen view leaves it out of the search, so position moves on to
                    // another scrap view instead of staying put.
                    findNextPosition(check);
                    break;
                }

            }

        }

        return result;
    }
}
