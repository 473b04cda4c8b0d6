package renlato.overshare.model;

/**
 * A message under "message_chat/<a>_<b>": the sender's uid and the text. me is set by the reader
 * when the sender is the signed-in user.
 */
public class Chatmessage {

    private String uId, msg;
    private boolean me;

    public Chatmessage() {
    }

    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isMe() {
        return me;
    }

    public void setMe(boolean me) {
        this.me = me;
    }
}
