package com.lornevex.NatureActivities.DynamicGridView;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter for DynamicGridView over the caller's own list: changes made to that list show on the
 * next refresh. The column count is set on the grid itself (numColumns).
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {

    private final Context context;
    private final List<?> items;

    public BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.context = context;
        this.items = items;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
