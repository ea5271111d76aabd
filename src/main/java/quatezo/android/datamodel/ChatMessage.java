/*
 * Holds one chat entry (plain text, group notice, file or subscription notice) with its sender,
 * recipient, timestamp, delivery state and kind, and saves it through the chat database. The
 * constructors set the state from whether the recipient is the signed-in user. Subclasses override
 * getBody, canBeUnread, copyContent and write to add their own fields. write and delete run
 * synchronously against Data.getChatDatabase(), while writeAsync and deleteAsync wrap them in an
 * AsyncTask so the database work runs off the calling thread. copyContent lets one instance take
 * over another's fields while keeping its own id.
 */
package quatezo.android.datamodel;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatMessageEntity;

/**
 * ChatMessage
 */
public class ChatMessage
{
    private String mToJabberId;
    private String mFromJabberId;

    private Type mType;


    /**
     * Kind of entry; subclasses set it through setType after the base constructor has defaulted it
     * to MESSAGE.
     */
    public static enum Type { MESSAGE, GROUP_MESSAGE, GROUP_STATUS,
            FILE, GROUP_FILE,
            SUBSCRIBE_SENT, SUBSCRIBE_RECEIVED,
    ;
        /**
         * Matches the constant name ignoring case, so "group_file" yields GROUP_FILE; any
         * unrecognised name yields MESSAGE, and name must be non-null.
         */
        public static Type fromString(String name)
        {
            for (Type m : Type.values())
            {
                if (name.equalsIgnoreCase(m.toString()))
                {
                    return m;
                }
            }
            return Type.MESSAGE; // default value
        }
    };

    public static enum State {
        LOCAL,      // message cannot be sent
        SENT,       // first state for all msg sent to JabberId
        SEND_FAILED,// transportation failed
        RECEIVED;

        /**
         * Same lookup as Type.fromString, but unknown names fall back to LOCAL.
         */
        public static State fromString(String name)
        {
            for (State status : State.values())
            {
                if (name.equalsIgnoreCase(status.toString()))
                {
                    return status;
                }
            }
            return State.LOCAL; // default value
        }
    }
    private State mState;

    /**
     * Starts empty so getBody and toString see a non-null string unless setBody passes null.
     */
    private String mBody = "";
    /**
     * Package-visible so subclasses' write methods can key their extra rows by it; it may stay
     * null, which getId reports as an empty string.
     */
    String mId;
    /**
     * Milliseconds since the epoch, as returned by Date.getTime().
     */
    private long mTimestamp;

    private static final String LOG_TAG = ChatMessage.class.getSimpleName();


    /**
     * constructor
     * @param id message id
     * @param fromJabberId domain part without resource
     * @param toJabberId my jabber id or group id ("name#jid")
     */
    public ChatMessage(String id, String fromJabberId, String toJabberId)
    {
        mId = id;

        mFromJabberId=fromJabberId;
        mToJabberId=toJabberId;
        mTimestamp = new Date().getTime();
        mType = Type.MESSAGE;
        // A message addressed to the signed-in user's own jid counts as RECEIVED, and anything
        // else is treated as outgoing SENT; toJabberId must be non-null.
        mState= toJabberId.equals(UserInfo.getJabberId())? State.RECEIVED : State.SENT;  // Message received or send?
    }

    public ChatMessage(String id, String fromJabberId, String toJabberId, String body)
    {
        this(id, fromJabberId, toJabberId);
        mBody = body;
    }


    /**
     * Builds a placeholder with empty jids and the given state; id and type are left null here, so
     * getType returns null until setType is called.
     */
    public ChatMessage(State state)
    {
        mFromJabberId="";
        mToJabberId="";
        mState=state;
        mTimestamp = new Date().getTime();
    }

    public String getBody()
    {
        return mBody;
    }

    public void setBody(String body)
    {
        mBody=body;
    }

    /**
     * setTimestamp
     * @param timestamp
     */
    public void setTimestamp(Date timestamp)
    {
        mTimestamp=timestamp.getTime();
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    /**
     * setJabberId
     * @param toJabberId jid of friend or group
     */
    public void setToJabberId(String toJabberId)
    {
        mToJabberId=toJabberId;
    }

    /**
     * getJabberId of theFriend or groupID or jabberId of owner
     * @return String
     */
    public String getToJabberId()
    {
        return mToJabberId;
    }

    public void setFromJabberId(String jid)
    {
        mFromJabberId=jid;
    }

    public String getFromJabberId()
    {
        return mFromJabberId;
    }

    /**
     * getFromNickname
     * @return String
     */
    public String getFromNickname()
    {
        // group member have a Jid like groupid#username
        int pos= mFromJabberId.indexOf('#');
        // Only ids containing '#' yield a nickname: the text after the first '#' is URL-decoded as
        // UTF-8, so "grp#anna%20b" gives "anna b". Ids without '#' give an empty string, and a
        // decoding failure returns the raw text.
        if (pos>=0)
        {
            String nick = mFromJabberId.substring(pos+1);
            try
            {
                nick = URLDecoder.decode(nick, StandardCharsets.UTF_8.toString());
                return nick;
            }
            catch(UnsupportedEncodingException uee)
            {
                ClientLog.e(LOG_TAG, "cannot decode "+nick);
                return nick;
            }
        }
        return "";
    }

    public boolean isReceived()
    {
        return mState==State.RECEIVED;
    }

    public boolean isSent()
    {
        // Anything not RECEIVED counts as sent, including LOCAL and SEND_FAILED.
        return !isReceived();
    }

    public boolean isSendFailed()
    {
        return mState==State.SEND_FAILED;
    }

    public boolean canBeUnread()
    {
        // Group status notices never count toward unread, even when received.
        return isReceived() && mType != Type.GROUP_STATUS;
    }

    /**
     * isSubscripeStatus
     * @return true if status for MSG_TYPE values SUBSCRIBE_SENT and SUBSCRIBE_RECEIVED
     */
    public boolean isSubscripeStatus()
    {
        return mType==Type.SUBSCRIBE_RECEIVED || mType == Type.SUBSCRIBE_SENT;
    }

    public boolean isLocal()
    {
        return mState==State.LOCAL;
    }

    public void setId(String id)
    {
        mId = id;
    }

    public String getId()
    {
        return (mId==null)?"":mId;
    }

    public void setState(State state)
    {
        mState=state;
    }

    public void setType(Type type)
    {
        mType=type;
    }

    public Type getType()
    {
        return mType;
    }

    @Override
    public String toString()
    {
        // The regex keeps at most the first two characters and replaces the rest with asterisks,
        // so a body "hello" appears in logs as "he" followed by asterisks.
        String body = mBody.replaceAll("(.{0,2}).*", "$1*****");
        return "id="+mId+" body="+body+" time="+mTimestamp+" state="+mState;
    }


    /**
     * copyContent
     * @param m ChatMessage
     */
    protected void copyContent(ChatMessage m)
    {
        // Copies every field except mId, so the receiver keeps its own id; subclasses call this
        // before copying their own fields.
        mToJabberId=m.getToJabberId();
        mFromJabberId=m.getFromJabberId();
        mBody = m.getBody();
        mState= m.mState;
        mTimestamp = m.getTimestamp();
        mType=m.mType;
    }


    public void writeAsync()
    {
        // Runs write() on an AsyncTask; the caller does not wait for it, and its outcome is not
        // reported back.
        new WriteChatAsyncTask(this, false).execute();
    }

    public void deleteAsync()
    {
        new WriteChatAsyncTask(this, true).execute();
    }

    /**
     * Holds only the message reference and the write-or-delete choice; being static, it has no
     * enclosing instance.
     */
    private static class WriteChatAsyncTask extends AsyncTask<Void, Void, Boolean>
    {
        ChatMessage chatMessage;
        boolean isDelete;

        WriteChatAsyncTask(ChatMessage chatMessage, boolean isDelete)
        {
            this.chatMessage = chatMessage;
            this.isDelete=isDelete;
        }

        @Override
        protected synchronized Boolean doInBackground(Void... voids)
        {
            if (isDelete)
            {
                chatMessage.delete();
            }
            else
            {
                chatMessage.write();
            }
            // Always reports success; write and delete only log when the database is missing or
            // closed.
            return true;
        }
    }

    public void write()
    {
        ChatDatabase chatDatabase=Data.getChatDatabase();
        // When the database has not been obtained or is closed, the insert is skipped and only an
        // error is logged.
        if (chatDatabase!=null && chatDatabase.isOpen())
        {
            // The body is set separately because the entity constructor takes no body argument.
            ChatMessageEntity entity = new ChatMessageEntity(mId, mFromJabberId, mToJabberId, new Date(mTimestamp), mState, mType);
            entity.setBody(mBody);
            chatDatabase.chatMessageDao().insert(entity);
        }
        else
        {
            ClientLog.e(LOG_TAG,"write: db null or not open");
        }

    }

    public void delete()
    {
        ChatDatabase chatDatabase=Data.getChatDatabase();
        if (chatDatabase!=null && chatDatabase.isOpen())
        {
            // Builds an entity from the same fields as write, minus the body, and hands it to the
            // DAO's delete.
            ChatMessageEntity entity = new ChatMessageEntity(mId, mFromJabberId, mToJabberId, new Date(mTimestamp), mState, mType);
            chatDatabase.chatMessageDao().delete(entity);
        }
        else
        {
            ClientLog.e(LOG_TAG,"delete: db null or not open");
        }
    }
}
