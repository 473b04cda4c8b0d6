/*
 * Renders chat messages in a list, putting each message's text into one of two labels of a shared
 * row layout depending on whether isMe() is true. Rows are inflated once and then recycled, with a
 * Holder stored in the view tag so the labels are looked up only once per row.
 */
package renlato.overshare.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import renlato.overshare.R;
import renlato.overshare.model.Chatmessage;
import renlato.overshare.view.Label;

public class ChatMsgAdapter extends ArrayAdapter<Chatmessage> {

    Context context;
    LayoutInflater layoutInflater;

    public ChatMsgAdapter(Context context, int resource, ArrayList<Chatmessage> objects) {
        super(context, resource, objects);
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {
        // The Holder is created and tagged only when a row is inflated; a recycled convertView
        // already carries one.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.chat_msg_layout, parent, false);
            Holder h = new Holder();
            h.tv_my = (Label) convertView.findViewById(R.id.tv_my);
            h.tv_sender = (Label) convertView.findViewById(R.id.tv_sender);
            convertView.setTag(h);
        }
        Holder h = (Holder) convertView.getTag();
        Chatmessage chat = getItem(position);

        // Both labels are hidden first because a recycled row may still show the label of its
        // previous message.
        h.tv_my.setVisibility(View.GONE);
        h.tv_sender.setVisibility(View.GONE);

        if (chat.isMe()) {
            h.tv_my.setVisibility(View.VISIBLE);
            h.tv_my.setText(chat.getMsg());
        } else {
            h.tv_sender.setVisibility(View.VISIBLE);
            h.tv_sender.setText(chat.getMsg());
        }
        return convertView;
    }

    class Holder {
        Label tv_my, tv_sender;
    }
}
