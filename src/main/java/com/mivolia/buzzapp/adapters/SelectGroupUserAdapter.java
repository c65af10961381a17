/*
 * Shows a checkable list of users that can be narrowed by a text filter. mainlist holds every
 * user, and list holds the filtered subset that rows are drawn from. Selection is stored on each
 * Users object's isSelected flag, so a choice survives filtering and can be read from the caller's
 * list.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.mivolia.buzzapp.models.Users;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectGroupUserAdapter extends BaseAdapter {

    /**
     * The visible subset, rebuilt by filter. It starts as a copy of mainlist.
     */
    private List<Users> list = new ArrayList<Users>();
    private List<Users> mainlist = new ArrayList<Users>();
    private LayoutInflater inflater;
    private int resource;

    public SelectGroupUserAdapter(Context context, int resource, List<Users> objects) {

        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        mainlist = objects;

        // Copies the entries so filter can clear this list without emptying the caller's list.
        for (Users u : this.mainlist) {
            this.list.add(u);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            // The listener is attached once per inflated row. It reads the Users from the tag set
            // on each bind, so a recycled row toggles the user it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    CheckedTextView ctv = (CheckedTextView) v;
                    Users user = (Users) ctv.getTag();
                    user.isSelected = !user.isSelected;

                    notifyDataSetChanged();

                }
            });
        }

        // The inflated layout's root must itself be a CheckedTextView.
        CheckedTextView titleView = (CheckedTextView) convertView;
        Users user = list.get(position);
        titleView.setChecked(user.isSelected);
        titleView.setText(user.fullName);
        titleView.setTag(user);

        return convertView;
    }

    /**
     * Matches case-insensitively as a substring of username, while rows display fullName. For
     * example, "AN" becomes "an" and matches username "dan". An empty string restores every user.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        list.clear();
        if (charText.length() == 0) {
            list.addAll(mainlist);
        } else {
            for (Users u : mainlist) {
                if (u.username.toLowerCase(Locale.getDefault()).contains(
                        charText)) {
                    list.add(u);
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the filter matched nobody.
        return list.size() > 0 ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
