/*
 * Shows the gift catalogue as a grid of icon, name and diamond price, one cell per GiftModel,
 * recycling cells through a Holder kept in the view tag.
 */
package renlato.overshare.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import renlato.overshare.R;
import renlato.overshare.model.GiftModel;
import renlato.overshare.view.Label;

public class GiftsAdapter extends ArrayAdapter<GiftModel> {

    Context context;
    LayoutInflater layoutInflater;

    public GiftsAdapter(Context context, int resource, ArrayList<GiftModel> objects) {
        super(context, resource, objects);
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation and the child lookups happen only for a new cell; recycled cells reuse the
        // tagged Holder.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.grid_view_item_layout, parent, false);
            Holder h = new Holder();
            h.iv_gift_icon = (ImageView) convertView.findViewById(R.id.iv_gift_icon);
            h.tv_gift_name = (Label) convertView.findViewById(R.id.tv_gift_name);
            h.tv_gift_diamond = (Label) convertView.findViewById(R.id.tv_gift_diamond);
            convertView.setTag(h);
        }
        Holder h = (Holder) convertView.getTag();
        GiftModel gift = getItem(position);

        // getId is used as a drawable resource id, so each GiftModel must carry a valid one.
        h.iv_gift_icon.setImageResource(gift.getId());
        h.tv_gift_name.setText(gift.getName());
        // The price is passed to setText exactly as getDiamond returns it, with no formatting
        // added.
        h.tv_gift_diamond.setText(gift.getDiamond());


        return convertView;
    }

    class Holder {
        ImageView iv_gift_icon;
        Label tv_gift_name, tv_gift_diamond;
    }
}
