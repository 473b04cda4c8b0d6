package renlato.overshare.model;

/**
 * A comment under "stream_chat/<liveUid>". msgType "gift" marks a gift, whose msg is the gift
 * name; colorCode is six hex digits that CommentsMsgAdapter prefixes with "ff". A new comment is
 * a plain message in a readable colour until set otherwise.
 */
public class CommentMeassage {

    private static final String TYPE_MSG = "msg";
    private static final String DEFAULT_COLOR = "1e88e5";

    private String msg, userName;
    private String msgType = TYPE_MSG;
    private String colorCode = DEFAULT_COLOR;

    public CommentMeassage() {
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }
}
