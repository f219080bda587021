/*
 * Array adapter that shows each MenuItem's title and image in a drawer_menu_item row, reusing
 * recycled rows through a holder kept in the view's tag.
 */
package com.jalveza.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalveza.R;
import com.jalveza.object.MenuItem;

import java.util.List;

public class DrawerMenuAdapter extends ArrayAdapter<MenuItem>{

    /**
     * Caches the two child views so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder{
        public TextView text;
        public ImageView image;
    }

    public DrawerMenuAdapter(Context context, int resource, List<MenuItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View v = convertView;
        ViewHolder holder;
        if(v == null){
            // Always inflates drawer_menu_item; the resource id given to the constructor is only
            // handed to ArrayAdapter.
            v = LayoutInflater.from(getContext()).inflate(R.layout.drawer_menu_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView)v.findViewById(R.id.social_logo);
            holder.text =  (TextView)v.findViewById(R.id.social_title);
            v.setTag(holder);
        }
        else{
            holder = (ViewHolder) v.getTag();
        }
        MenuItem item = getItem(position);
        holder.text.setText(item.getTitle());
        holder.image.setImageDrawable(item.getImage());
        return v;
    }
}
