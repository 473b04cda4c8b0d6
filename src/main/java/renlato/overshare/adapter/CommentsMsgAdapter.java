/*
 * Renders live-stream comments as rows of the form "name : text", tinted with each comment's
 * colour code. Comments whose type is "gift" show only "name : " followed by an icon, which
 * getGiftId picks from the gift name held in the message field. Rows are recycled through a Holder
 * kept in the view tag.
 */
package renlato.overshare.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.om.html.htmlimage.HtmlImage;

import java.util.ArrayList;
import java.util.Random;

import renlato.overshare.R;
import renlato.overshare.model.CommentMeassage;
import renlato.overshare.view.Label;

public class CommentsMsgAdapter extends ArrayAdapter<CommentMeassage> {

    Context context;
    LayoutInflater layoutInflater;

    public CommentsMsgAdapter(Context context, int resource, ArrayList<CommentMeassage> objects) {
        super(context, resource, objects);
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.comment_list_item, parent, false);
            Holder h = new Holder();
            h.tv_Msg = (Label) convertView.findViewById(R.id.tv_userMsg);
            h.iv_giftImg = (HtmlImage) convertView.findViewById(R.id.iv_giftImg);
            convertView.setTag(h);
        }
        Holder h = (Holder) convertView.getTag();
        CommentMeassage comment = getItem(position);

        // The gift icon is hidden before each bind so that a recycled row which showed a gift does
        // not keep it for a plain comment.
        h.iv_giftImg.setVisibility(View.GONE);

        // equals is called on the comment's own type, so every comment needs a non-null type; any
        // type other than "gift" is drawn as plain text.
        if (comment.getMsgType().equals("gift")) {
            h.tv_Msg.setText(comment.getUserName() + " : ");
            // The colour string is "#ff" plus the code, so a six-digit hex code such as "3a7bd5"
            // becomes the opaque colour #ff3a7bd5. Color.parseColor throws
            // IllegalArgumentException for anything it cannot parse.
            h.tv_Msg.setTextColor(Color.parseColor("#ff" + comment.getColorCode()));
            h.iv_giftImg.setVisibility(View.VISIBLE);
            // For a gift, the message field carries the gift name rather than text, and the
            // matching icon takes the text's place in the row.
            h.iv_giftImg.setImageResource(getGiftId(comment.getMsg()));
        } else {
            h.tv_Msg.setText(comment.getUserName() + " : " + comment.getMsg());
            h.tv_Msg.setTextColor(Color.parseColor("#ff" + comment.getColorCode()));
        }
        return convertView;
    }

    class Holder {
        HtmlImage iv_giftImg;
        Label tv_Msg;
    }

    // maps a gift name to its drawable, -1 when unknown
    private int getGiftId(String giftName) {
        int imgId = -1;
        // Names must match exactly, including case: "Sports car" maps to the car icon, but "sports
        // car" falls to default. A null name makes the string switch throw NullPointerException.
        switch (giftName) {
            case "Tip":
                imgId = R.drawable.gift_tip_icon;
                break;
            case "Cash":
                imgId = R.drawable.gift_cash_icon;
                break;
            case "Megaphone":
                imgId = R.drawable.gift_megaphone_icon;
                break;
            case "Ticket Booth":
                imgId = R.drawable.gift_tiicket_booth;
                break;
            case "500 Thumbs Up":
                imgId = R.drawable.up_thumb_icon;
                break;
            case "Puppy":
                imgId = R.drawable.gift_puppy_icon;
                break;
            case "Sun":
                imgId = R.drawable.gift_sun_icon;
                break;
            case "Yatch":
                imgId = R.drawable.gift_yatch_icon;
                break;
            case "Sports car":
                imgId = R.drawable.gift_car_icon;
                break;
            case "Roses":
                imgId = R.drawable.gift_roses_icon;
                break;
            case "Cup cake":
                imgId = R.drawable.gift_cup_cake_icon;
                break;
            case "Mansion":
                imgId = R.drawable.gift_home_icon;
                break;
            case "Fireworks":
                imgId = R.drawable.gift_fireworkers_icon;
                break;
            case "Luxury jet":
                imgId = R.drawable.gift_laxury_jet_icon;
                break;
            case "Wedding bells":
                imgId = R.drawable.gift_wedding_bell_icon;
                break;
            default:
                break;
        }
        return imgId;
    }

    /**
     * Builds a four-character string in which each character is drawn independently from the
     * sixteen lowercase hex digits, for example "a3f0".
     */
    private static String getRandomAlphaDigitString() {
        String base = "abcdef0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

}
