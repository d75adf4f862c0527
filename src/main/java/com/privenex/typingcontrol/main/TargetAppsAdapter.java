/*
 * Shows target apps in a RecyclerView, one row per entry with its icon, title and a state button
 * tinted by the current mode. The list is supplied through setData. Tapping a row opens
 * PerAppSettingsActivity for that package. Tapping the state button flips the enabled or the
 * excluded flag and saves it through TargetAppDB.update. The row's context menu can remove the app
 * from both the database and the list. The activity is held weakly, and the holders reach the
 * adapter through a weak reference, so each callback first checks that its target is still alive.
 */
package com.privenex.typingcontrol.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.typingcontrol.R;
import com.privenex.typingcontrol.db.TargetAppDB;
import com.privenex.typingcontrol.db.TargetAppEntity;
import com.privenex.typingcontrol.model.TargetAppEntry;
import com.privenex.typingcontrol.perapp.PerAppSettingsActivity;
import com.privenex.typingcontrol.server.ServerManager;
import com.privenex.typingcontrol.utils.UiUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TargetAppsAdapter extends RecyclerView.Adapter<TargetAppsAdapter.RecyclerViewHolder> {
    public static String TAG = "TargetAppsAdapter";
    /**
     * After setData this is the caller's own list object, so deleteItem removes entries from that
     * same list.
     */
    private List<TargetAppEntry> mData;
    private Context mContext;
    /**
     * Held weakly so the adapter does not keep a finished activity alive; binding and menu
     * creation skip their work when it has been cleared.
     */
    private WeakReference<Activity> mActivityPtr;
    public TargetAppsAdapter(Activity activity) {
        mActivityPtr = new WeakReference<>(activity);
        mContext = activity.getApplicationContext();
        mData = new ArrayList<>();
    }

    /**
     * An out-of-range position, such as -1 for an unbound holder, makes getItem return null, so
     * nothing is deleted.
     */
    private void deleteItem(int position){
        TargetAppEntry entry = getItem(position);
        if ( entry != null){
            TargetAppDB.delete(entry.getEntity());
            mData.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * The entity is changed in place, written back, and then every row is rebound so the state
     * icon picks up the new flag.
     */
    private void toggleEnableItem(int position){
        TargetAppEntry entry = getItem(position);
        if (entry == null)
            return;

        TargetAppEntity entity = entry.getEntity();
        // Which flag flips follows the same global-activation test that onBindViewHolder uses to
        // choose the icon, so the button always changes the state it shows.
        if (ServerManager.isGloballyActivated())
            entity.setExcluded(!entity.getExcluded());
        else
            entity.setEnabled(!entity.getEnabled());

        TargetAppDB.update(entity);
        notifyDataSetChanged();

    }

    public TargetAppEntry getItem(int position) {
        // Bounds-checked, returning null instead of throwing for -1 or for positions past the end.
        return(position >= 0 && position < mData.size()) ? mData.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, final int position) {
        // If the activity is gone, the holder keeps whatever it showed before.
        Activity activity = mActivityPtr.get();
        if (activity == null)
            return;

        TargetAppEntry entry = mData.get(position);

        // The bind-time position is stored on the button so that its click listener can read it
        // back and know which row to toggle.
        holder.stateIcon.setTag(position);
        holder.appName.setText(entry.getAppTitle());
        holder.appIcon.setImageDrawable(entry.getAppIcon());

        Drawable d = null;
        int enabledColor = ThemeHelper.getColor(activity, R.attr.tintAppEnabled);
        int disabledColor = ThemeHelper.getColor(activity, R.attr.tintAppDisabled);
        int excludedColor = ThemeHelper.getColor(activity, R.attr.tintAppExcluded);

        // In globally activated mode rows show the exclude icon for the exception list; otherwise
        // they show the enable icon for the activation list. The off state uses the disabled tint
        // in both modes.
        int listType = ServerManager.isGloballyActivated() ? TargetAppEntity.LIST_TYPE_EXCEPTION : TargetAppEntity.LIST_TYPE_ACTIVATION;

        if (listType == TargetAppEntity.LIST_TYPE_ACTIVATION) {
            if (entry.getEntity().getEnabled())
                d = UiUtil.tintIcon(activity, R.drawable.ic_enable_app, enabledColor);
            else
                d = UiUtil.tintIcon(activity, R.drawable.ic_enable_app, disabledColor);

        } else if (listType == TargetAppEntity.LIST_TYPE_EXCEPTION) {
            if (entry.getEntity().getExcluded())
                d = UiUtil.tintIcon(activity,R.drawable.ic_exclude_app, excludedColor);
            else
                d = UiUtil.tintIcon(activity,R.drawable.ic_exclude_app, disabledColor);
        }
        else {
            return;
        }

        holder.stateIcon.setImageDrawable(d);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated from the activity so theme attributes resolve. The parent supplies
        // layout params, while attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(mActivityPtr.get()).inflate(R.layout.row_target_app, parent, false);
        return new RecyclerViewHolder(view, this);
    }

    public void setData(List<TargetAppEntry> data) {
        // The old list is emptied before the reference is replaced; a null argument leaves the
        // adapter showing an empty list without a refresh call.
        mData.clear();
        if (data != null) {
            mData = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Each holder wires three inputs: a row click that opens settings, the state button that
     * toggles, and a context menu that offers removal.
     */
    static class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener  {
        public static String TAG = "TargetAppsAdapter$RecyclerViewHolder";

        private WeakReference<TargetAppsAdapter> mAdapterPtr;
        private Context mContext;
        public ImageView appIcon;
        public TextView appName;
        public ImageButton stateIcon;

        public RecyclerViewHolder(View itemView, TargetAppsAdapter adapter) {
            super(itemView);
            mAdapterPtr = new WeakReference<>(adapter);
            // An application context is kept, so starting an activity from it needs the new-task
            // flag added in onClick.
            mContext = adapter.mContext.getApplicationContext();

            // The theme's selectable background gives the row visible press feedback.
            itemView.setBackgroundResource(ThemeHelper.getResourceId(adapter.mActivityPtr.get(),
                    android.R.attr.selectableItemBackground));

            itemView.setClickable(true);
            itemView.setOnCreateContextMenuListener(this);

            itemView.setOnClickListener(this);

            appIcon = itemView.findViewById(R.id.app_icon);
            appName = itemView.findViewById(R.id.app_name);
            stateIcon = itemView.findViewById(R.id.state_icon);
            stateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TargetAppsAdapter adapter = mAdapterPtr.get();
                    if (adapter == null)
                        return;

                    // The tag is the position from the last bind and is set in onBindViewHolder.
                    int pos = (Integer) v.getTag();
                    adapter.toggleEnableItem(pos);
                }
            });
        }

        @Override
        public void onClick(View view) {
            TargetAppsAdapter adapter = mAdapterPtr.get();
            if (adapter == null)
                return;

            // getAdapterPosition is -1 when the holder is not bound, which getItem turns into
            // null, so no activity is started.
            TargetAppEntry entry = adapter.getItem(getAdapterPosition());

            if (entry != null) {
                Intent intent = new Intent(mContext, PerAppSettingsActivity.class);
                intent.putExtra(PerAppSettingsActivity.KEY_TARGET_APP, entry.getEntity().getPackage());
                // FLAG_ACTIVITY_NEW_TASK is required because mContext is the application context
                // rather than an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            TargetAppsAdapter adapter = mAdapterPtr.get();
            if (adapter == null)
                return;

            if ( adapter.mActivityPtr.get() != null ) {
                MenuInflater inflater = adapter.mActivityPtr.get().getMenuInflater();
                inflater.inflate(R.menu.context_menu_target_apps, menu);
                // Every inflated item gets the same listener; only action_remove is handled, and
                // the others return false so normal menu handling goes on.
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem action = menu.getItem(i);
                    action.setOnMenuItemClickListener(mOnMyActionClickListener);
                }
            }

        }

        private final MenuItem.OnMenuItemClickListener mOnMyActionClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                TargetAppsAdapter adapter = mAdapterPtr.get();
                if (adapter == null)
                    return false;

                // The position is read when the item is clicked rather than when the menu was
                // built.
                int pos = getAdapterPosition();
                switch (item.getItemId()) {
                    case R.id.action_remove:
                        adapter.deleteItem(pos);
                        return true;
                }
                return false;
            }
        };
    }
}
