package com.dalvavan.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/** The channel grid's cells: a name from listName and an icon from listImage at each position. */
public class GridviewAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> listName;
    private final ArrayList<String> listImage;
    private final ImageLoader imageLoader;

    public GridviewAdapter(Context context, ArrayList<String> listName, ArrayList<String> listImage) {
        this.context = context;
        this.listName = listName;
        this.listImage = listImage;
        imageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        // The lists grow on the loading thread; a position counts once its icon is there too.
        return Math.min(listName.size(), listImage.size());
    }

    @Override
    public Object getItem(int position) {
        return listName.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.gridview_row, parent, false);
        ((TextView) convertView.findViewById(R.id.grid_name)).setText(listName.get(position));
        imageLoader.DisplayImage(listImage.get(position), (ImageView) convertView.findViewById(R.id.grid_icon));
        return convertView;
    }
}
