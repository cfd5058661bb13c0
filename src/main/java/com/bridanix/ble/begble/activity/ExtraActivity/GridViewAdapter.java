/*
 * Serves a grid of 16 fixed cells, each labelled with its own position. Callers edit
 * selectedPositions and then refresh the grid to change which cells are marked.
 */
package com.bridanix.ble.begble.activity.ExtraActivity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The 16 DALI groups (0..15) as grid cells; a cell is marked when its position is in selectedPositions.
 */
public class GridViewAdapter extends BaseAdapter {
    private Context context;
    /**
     * Positions are boxed Integers, and contains() compares them by value, so a position listed
     * twice still marks its cell only once.
     */
    public List<Integer> selectedPositions = new ArrayList<>();

    public GridViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return 16;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused only when it is a GridItemView; otherwise a new cell is built.
        GridItemView view = convertView instanceof GridItemView ? (GridItemView) convertView : new GridItemView(context);
        view.display(String.valueOf(position), selectedPositions.contains(position));
        return view;
    }
}
