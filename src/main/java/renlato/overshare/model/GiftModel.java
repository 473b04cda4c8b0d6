package renlato.overshare.model;

/**
 * A gift of the live screen's gift grid: its icon as a drawable resource id, its name (the text
 * CommentsMsgAdapter matches) and its price in diamonds as text.
 */
public class GiftModel {

    private int id;
    private String name, diamond;

    public GiftModel(int id, String name, String diamond) {
        this.id = id;
        this.name = name;
        this.diamond = diamond;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDiamond() {
        return diamond;
    }
}
