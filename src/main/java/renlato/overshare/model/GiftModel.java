package renlato.overshare.model;

/**
 * A gift of the live screen's gift grid: its icon as a drawable resource id, its name (the text
 * CommentsMsgAdapter matches) and its price in diamonds as text.
 */
public class GiftModel {

    private int id;
    private String name, diamond;

    public GiftModel() {
    }

    public GiftModel(int id, String name, String diamond) {
        this.id = id;
        this.name = name;
        this.diamond = diamond;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDiamond() {
        return diamond;
    }

    public void setDiamond(String diamond) {
        this.diamond = diamond;
    }
}
