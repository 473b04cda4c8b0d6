/*
 * Builds the catalogue of live-screen gifts as a fresh list on each call, fifteen entries in
 * ascending price order from 10 to 2000, each pairing a drawable resource, a display name and a
 * price.
 */
package renlato.overshare.util;

import java.util.ArrayList;

import renlato.overshare.R;
import renlato.overshare.model.GiftModel;

/**
 * The gifts of the live screen, in the order and with the names and icons CommentsMsgAdapter
 * knows, each with its price in diamonds.
 */
public class Gifts {

    /**
     * Each call returns a new ArrayList, so a caller that sorts or removes entries does not change
     * what later callers get.
     */
    public static ArrayList<GiftModel> getGiftList() {
        ArrayList<GiftModel> gifts = new ArrayList<>();
        // Prices are stored as strings, so any comparison or sum against a diamond balance must
        // parse them first; as strings, "1000" sorts before "200".
        gifts.add(new GiftModel(R.drawable.gift_tip_icon, "Tip", "10"));
        gifts.add(new GiftModel(R.drawable.gift_cash_icon, "Cash", "20"));
        gifts.add(new GiftModel(R.drawable.gift_megaphone_icon, "Megaphone", "30"));
        gifts.add(new GiftModel(R.drawable.gift_tiicket_booth, "Ticket Booth", "50"));
        gifts.add(new GiftModel(R.drawable.up_thumb_icon, "500 Thumbs Up", "75"));
        gifts.add(new GiftModel(R.drawable.gift_puppy_icon, "Puppy", "100"));
        gifts.add(new GiftModel(R.drawable.gift_sun_icon, "Sun", "150"));
        gifts.add(new GiftModel(R.drawable.gift_yatch_icon, "Yatch", "200"));
        gifts.add(new GiftModel(R.drawable.gift_car_icon, "Sports car", "300"));
        gifts.add(new GiftModel(R.drawable.gift_roses_icon, "Roses", "400"));
        gifts.add(new GiftModel(R.drawable.gift_cup_cake_icon, "Cup cake", "500"));
        gifts.add(new GiftModel(R.drawable.gift_home_icon, "Mansion", "750"));
        gifts.add(new GiftModel(R.drawable.gift_fireworkers_icon, "Fireworks", "1000"));
        gifts.add(new GiftModel(R.drawable.gift_laxury_jet_icon, "Luxury jet", "1500"));
        gifts.add(new GiftModel(R.drawable.gift_wedding_bell_icon, "Wedding bells", "2000"));
        return gifts;
    }
}
