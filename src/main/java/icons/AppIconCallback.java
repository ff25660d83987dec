/*
 * Picasso callback for one app row's icon: a loaded icon needs nothing more, and a failed load
 * puts the letter avatar in the icon's place through AppListAdapter.bindPlaceholder.
 */
package icons;

import com.jalrenix.app.models.App;
import com.squareup.picasso.Callback;

import app.ui.adapters.AppListAdapter;
import app.ui.adapters.AppViewHolder;

public final class AppIconCallback implements Callback {
    public final AppListAdapter adapter;
    public final App app;
    public final AppViewHolder holder;

    public AppIconCallback(AppListAdapter adapter, App app, AppViewHolder holder) {
        this.adapter = adapter;
        this.app = app;
        this.holder = holder;
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onError(Exception e) {
        adapter.bindPlaceholder(holder, app);
    }
}
