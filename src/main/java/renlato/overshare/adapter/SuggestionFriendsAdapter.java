/*
 * Binds SuggestionsFriends items to suggestion_list_layout rows with a name, a bio, a token, a
 * selection mark and a picture. Selection is shown only through the tint of iv_selected, taken
 * from the item's selected flag on each draw.
 */
package renlato.overshare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.om.html.htmlimage.HtmlImage;

import java.util.ArrayList;

import renlato.overshare.R;
import renlato.overshare.model.SuggestionsFriends;
import renlato.overshare.view.Label;

public class SuggestionFriendsAdapter extends ArrayAdapter<SuggestionsFriends> {

    private static final String TAG = "OFriendsAdapter";
    private Context mContext;
    private LayoutInflater inflater;
    private HtmlImage iv_back_profile;

    public SuggestionFriendsAdapter(Context context, int resource, ArrayList<SuggestionsFriends> objects) {
        super(context, resource, objects);
        mContext = context;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iv_back_profile = new HtmlImage(mContext);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when none is recycled; the five looked-up views are kept in a
        // Holder set as the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.suggestion_list_layout, parent, false);
            Holder h = new Holder();
            h.tv_user_name = (Label) convertView.findViewById(R.id.tv_user_name);
            h.iv_user_pic = (HtmlImage) convertView.findViewById(R.id.iv_friends_pic);
            h.iv_selected = (ImageView) convertView.findViewById(R.id.iv_selected);
            h.tv_user_bio = (Label) convertView.findViewById(R.id.tv_user_bio);
            h.tv_token = (Label) convertView.findViewById(R.id.tv_token);
            convertView.setTag(h);
        }

        Holder h = (Holder) convertView.getTag();

        // Each field is set on every call, so a recycled row never keeps another item's text or
        // tint.
        SuggestionsFriends u = getItem(position);
        h.tv_user_name.setText(u.getName());
        h.tv_user_bio.setText(u.getBio());
        // Concatenating with "" makes setText receive the token's string form.
        h.tv_token.setText(""+u.getToken());
        // An unselected item is tinted with hint_color and a selected one with button_color.
        if (!u.isSelected()){
            h.iv_selected.setColorFilter(mContext.getResources().getColor(R.color.hint_color));
        }else {
            h.iv_selected.setColorFilter(mContext.getResources().getColor(R.color.button_color));
        }
        // A picture is set only for a non-empty profile; otherwise the row's image view is left as
        // it was.
        if (!u.getProfile().equals("")) {
            h.iv_user_pic.setSrcUrl(u.getProfile());
        }
        return convertView;
    }

    private class Holder {
        Label tv_user_name, tv_user_bio, tv_token;
        HtmlImage iv_user_pic;
        ImageView iv_selected;
    }
}
