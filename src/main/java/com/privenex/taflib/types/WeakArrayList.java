package com.privenex.taflib.types;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list that holds its items weakly. Iterating goes over a snapshot of the items still alive, so
 * items may be added or removed while it runs; collected items are dropped on the way.
 */
public class WeakArrayList<T> implements Iterable<T> {
    private final List<WeakReference<T>> mItems = new ArrayList<>();

    /**
     * Adds the item unless this very object is already in the list.
     */
    public synchronized void addUnique(T item) {
        if (indexOf(item) < 0)
            mItems.add(new WeakReference<>(item));
    }

    public synchronized void remove(T item) {
        int index = indexOf(item);
        if (index >= 0)
            mItems.remove(index);
    }

    public synchronized void clear() {
        mItems.clear();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        List<T> live = new ArrayList<>();
        Iterator<WeakReference<T>> it = mItems.iterator();
        while (it.hasNext()) {
            T item = it.next().get();
            if (item == null)
                it.remove();
            else
                live.add(item);
        }
        return live.iterator();
    }

    private int indexOf(T item) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).get() == item)
                return i;
        }
        return -1;
    }
}
