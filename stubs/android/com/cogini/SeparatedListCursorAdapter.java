// Stand-in for the outside library's SeparatedListCursorAdapter: a list of titled sections, each a
// header row followed by the rows of its own adapter. A row of a cursor section carries the row's
// "name" column (the resource's file name) as its tag; header rows carry no tag.
package com.cogini;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SeparatedListCursorAdapter extends BaseAdapter {
    private static final int TYPE_HEADER = 0;

    private final LayoutInflater inflater;
    private final int headerLayout;
    private final List<String> titles = new ArrayList<>();
    private final List<Adapter> sections = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetChanged();
        }
    };

    /** headerLayout: a layout whose root is the TextView that shows a section's title. */
    public SeparatedListCursorAdapter(Context context, int headerLayout) {
        this.inflater = LayoutInflater.from(context);
        this.headerLayout = headerLayout;
    }

    public void addSection(String title, Adapter adapter) {
        titles.add(title);
        sections.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter section : sections) {
            count += 1 + section.getCount();
        }
        return count;
    }

    /** The section title for a header, else the section adapter's item (a Cursor at its row). */
    @Override
    public Object getItem(int position) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter section = sections.get(i);
            if (position == 0) {
                return titles.get(i);
            }
            if (position <= section.getCount()) {
                return section.getItem(position - 1);
            }
            position -= 1 + section.getCount();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int count = 1;
        for (Adapter section : sections) {
            count += section.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 1;
        for (Adapter section : sections) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            if (position <= section.getCount()) {
                int type = section.getItemViewType(position - 1);
                return type < 0 ? type : typeOffset + type;
            }
            position -= 1 + section.getCount();
            typeOffset += section.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter section = sections.get(i);
            if (position == 0) {
                TextView header = (TextView) (convertView != null ? convertView
                        : inflater.inflate(headerLayout, parent, false));
                header.setText(titles.get(i));
                return header;
            }
            if (position <= section.getCount()) {
                View row = section.getView(position - 1, convertView, parent);
                Object item = section.getItem(position - 1);
                if (item instanceof Cursor) {
                    Cursor cursor = (Cursor) item;
                    row.setTag(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                }
                return row;
            }
            position -= 1 + section.getCount();
        }
        return null;
    }
}
