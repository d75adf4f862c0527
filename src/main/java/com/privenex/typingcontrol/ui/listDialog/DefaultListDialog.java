/*
 * Shows a list of entries in an AlertDialog and reports picks to registered listeners. Mode and
 * theme are read when the dialog is created, so set them before showing it; the entries are
 * rebuilt from the factory at that point too. In single mode a click on a row tells each listener
 * onItemSelected and then dismisses. In multiple mode the ListView keeps the checks, and OK tells
 * onItemsSelected with the checked entries in list order. The inner adapter draws entries without
 * an id as bold, disabled headers and asks the factory for each row's start and end icons.
 */
package com.privenex.typingcontrol.ui.listDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.privenex.taflib.helpers.DisplayHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing the entries of an EntryFactory. In single mode a click selects an entry; in
 * multiple mode entries are checked and OK selects them all. Headers are not selectable.
 */
public class DefaultListDialog extends DialogFragment {
    public static String TAG = DefaultListDialog.class.getSimpleName();

    public static final int SELECTION_MODE_SINGLE = 0;
    public static final int SELECTION_MODE_MULTIPLE = 1;

    public interface EntryFactory {
        List<Entry> buildEntries();
        Drawable buildIcon(Entry entry);
        Drawable buildEndIcon(Entry entry);
    }

    public interface ItemSelectionListener {
        void onItemSelected(Entry entry);
        void onItemsSelected(List<Entry> list);
    }

    private String mTitle;
    private EntryFactory mFactory;
    private int mSelectionMode = SELECTION_MODE_SINGLE;
    /**
     * 0 lets the AlertDialog builder take the dialog theme from the activity's theme.
     */
    private int mTheme = 0;
    private List<Entry> mEntries = new ArrayList<>();
    private List<ItemSelectionListener> mListeners = new ArrayList<>();
    private ListView mListView;

    public DefaultListDialog(String title, EntryFactory factory) {
        mTitle = title;
        mFactory = factory;
    }

    public void setSelectionMode(int selectionMode) {
        mSelectionMode = selectionMode;
    }

    public void setTheme(int theme) {
        mTheme = theme;
    }

    /**
     * A listener already registered (by equals) is not added twice, so it is told once per
     * selection.
     */
    public void addItemSelectionListener(ItemSelectionListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<Entry> entries = mFactory.buildEntries();
        // A null list from the factory is treated as an empty one, so the adapter never sees null.
        mEntries = entries != null ? entries : new ArrayList<Entry>();

        final boolean multiple = mSelectionMode == SELECTION_MODE_MULTIPLE;
        mListView = new ListView(getActivity());
        // CHOICE_MODE_NONE keeps no checked state; the click listener below does the work instead.
        mListView.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        mListView.setAdapter(new EntryAdapter());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (multiple) return;
                // Iterates a copy, so a listener may register another listener while being told.
                for (ItemSelectionListener listener : new ArrayList<>(mListeners)) {
                    listener.onItemSelected(mEntries.get(position));
                }
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), mTheme)
                .setTitle(mTitle)
                .setView(mListView);
        // Only multiple mode gets buttons; Cancel with a null listener just closes without telling
        // anyone.
        if (multiple) {
            builder.setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyCheckedEntries();
                        }
                    });
        }
        return builder.create();
    }

    private void notifyCheckedEntries() {
        List<Entry> selected = new ArrayList<>();
        // Checked positions match indexes in mEntries. For example, entries [header, A, B] with B
        // checked give checked {2: true}, so listeners get [B]. Headers are disabled and never
        // checked. With nothing checked, listeners still get an empty list.
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mEntries.size(); i++) {
            if (checked.get(i)) {
                selected.add(mEntries.get(i));
            }
        }
        for (ItemSelectionListener listener : new ArrayList<>(mListeners)) {
            listener.onItemsSelected(selected);
        }
    }

    private class EntryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Entry getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep header views and row views in separate recycle pools, which the
            // convertView casts and reuse in getView rely on.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isEnabled(position) ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // An entry with a null id is a header: disabled, so it takes no clicks and no checks.
            return getItem(position).getId() != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Entry entry = getItem(position);
            if (!isEnabled(position)) {
                TextView header = convertView != null ? (TextView) convertView
                        : (TextView) LayoutInflater.from(parent.getContext())
                                .inflate(android.R.layout.simple_list_item_1, parent, false);
                header.setText(entry.getTitle());
                header.setTypeface(Typeface.DEFAULT_BOLD);
                return header;
            }

            int layout = mSelectionMode == SELECTION_MODE_MULTIPLE
                    ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1;
            TextView row = convertView != null ? (TextView) convertView
                    : (TextView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            row.setText(entry.getTitle());

            // 32 dp in pixels; at density 2 the icons are 64 px square with 32 px padding.
            // setCompoundDrawables needs the bounds set here, and passing null clears an icon left
            // on a recycled row.
            int iconSize = (int) DisplayHelper.dpToPx(parent.getContext(), 32);
            Drawable icon = mFactory.buildIcon(entry);
            Drawable endIcon = mFactory.buildEndIcon(entry);
            if (icon != null) icon.setBounds(0, 0, iconSize, iconSize);
            if (endIcon != null) endIcon.setBounds(0, 0, iconSize, iconSize);
            row.setCompoundDrawables(icon, null, endIcon, null);
            row.setCompoundDrawablePadding(iconSize / 2);
            return row;
        }
    }
}
