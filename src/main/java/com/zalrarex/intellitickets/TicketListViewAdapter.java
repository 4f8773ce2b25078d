/*
 * Supplies tickets to a list view in reverse order, so the last element of the list appears at the
 * top. Each row shows the ticket code with a red text colour, arrow and remove icon when the
 * ticket is unpunched, or green ones when it is punched. The adapter keeps the caller's own list
 * object, so entries added to that list appear once the view is refreshed.
 */
package com.zalrarex.intellitickets;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class TicketListViewAdapter extends BaseAdapter {

    Context context;
    /**
     * Replaced by the list passed to the constructor.
     */
    ArrayList<Ticket> items = new ArrayList<Ticket>();
    private String TAG = "Intellitickets";


    TicketListViewAdapter(Context context, ArrayList<Ticket> listItems) {
        this.context = context;
        this.items = listItems;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Reverses the index: with 5 items, position 0 returns index 4 and position 4 returns
        // index 0. getView uses the same mapping.
        return items.get(items.size() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, so the recycled convertView passed in is
            // replaced rather than reused.
            convertView = inflater.inflate(R.layout.ticket_adapter_list, null);

            TextView textCode = (TextView) convertView.findViewById(R.id.textCode);
            textCode.setText(items.get(items.size() - 1 - position).code);

            // isPunched is unboxed here and in the two checks below, so a null value throws and
            // ends up in the catch.
            if (!items.get(items.size() - 1 - position).isPunched) {
                textCode.setTextColor(context.getResources().getColor(R.color.red));
            } else {
                textCode.setTextColor(context.getResources().getColor(R.color.greenDark));
            }

            ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
            if (!items.get(items.size() - 1 - position).isPunched) {
                arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_red_48dp));
            } else {
                arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_green_48dp));
            }

            ImageView iconCode = (ImageView) convertView.findViewById(R.id.iconCode);
            if (!items.get(items.size() - 1 - position).isPunched) {
                iconCode.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_remove_circle_red_48dp));
            } else {
                iconCode.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_circle_green_48dp));
            }


        } catch (Exception e) {
            // After a failure, the row is returned as far as it was filled, or the incoming view
            // if inflation itself failed.
            Log.d(TAG, "Error " + e);
        }
        return convertView;
    }


}
