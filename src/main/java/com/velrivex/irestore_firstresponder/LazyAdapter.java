/*
 * Feeds the list of utilities. data holds logo URLs, and names holds the caption at the same
 * index. getView inflates a tenant_row or reuses one, gives it the height in
 * Utils.menuItemsHeight, and asks ImageLoader to fill it. The row count comes from data, so names
 * must be at least as long.
 */
package com.velrivex.irestore_firstresponder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row a utility: its logo, loaded by ImageLoader, and its name.
 */
public class LazyAdapter extends BaseAdapter {

    private Activity activity;
    private String[] data;
    private String[] names;
    private LayoutInflater inflater;
    public ImageLoader imageLoader;

    public LazyAdapter(Activity a, String[] d, String[] names) {
        activity = a;
        data = d;
        this.names = names;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return data.length;
    }

    public Object getItem(int position) {
        // Both getItem and getItemId return the position itself, so callers get an index into data
        // and names.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.tenant_row, null);
        // The layout params are set on every call, not only on inflation, so a reused row also
        // gets the current height.
        vi.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.menuItemsHeight));
        ImageView image = (ImageView) vi.findViewById(R.id.logo);
        TextView text = (TextView) vi.findViewById(R.id.tenantName);
        imageLoader.DisplayImage(data[position], names[position], image, text);
        return vi;
    }
}
