/*
 * Room entity for one chat message row, keyed by a string id, with sender and recipient stored in
 * columns named _from and _to, a Date timestamp that Converters turn into a number, state and type
 * enums, and a body. Room reads rows through the no-argument constructor and the setters. The
 * @Ignore constructor is for code that creates messages and leaves the body unset.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import java.util.Date;

import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.dao.Converters;

/**
 * One chat message. State and type are stored by their names.
 */
@Entity
@TypeConverters({Converters.class})
public class ChatMessageEntity {
    // This is the non-null primary key, and through the REPLACE strategy of ChatMessageDao.insert
    // a second message with the same id overwrites the stored row.
    @PrimaryKey
    @NonNull
    private String id;
    // The column names _from and _to are the ones the DAO SQL strings use, so renaming them means
    // changing those strings too.
    @ColumnInfo(name = "_from")
    private String from;
    @ColumnInfo(name = "_to")
    private String to;
    private Date timestamp;
    private ChatMessage.State state;
    private ChatMessage.Type type;
    private String body;

    // Room uses this constructor when reading rows; the id starts as an empty string, so the
    // non-null key holds a value until setId overwrites it.
    public ChatMessageEntity() {
        this.id = "";
    }

    @Ignore
    public ChatMessageEntity(String _id, String _from, String _to, Date _timestamp, ChatMessage.State _state, ChatMessage.Type _type) {
        this.id = _id;
        this.from = _from;
        this.to = _to;
        this.timestamp = _timestamp;
        this.state = _state;
        this.type = _type;
    }

    public String getId() {
        return id;
    }
    public void  setId(String value) {
        id = value;
    }
    public String getFrom() {
        return from;
    }
    public void  setFrom(String value) {
        from = value;
    }
    public String getTo() {
        return to;
    }
    public void  setTo(String value) {
        to = value;
    }
    public Date getTimestamp() {
        return timestamp;
    }
    public void  setTimestamp(Date value) {
        timestamp = value;
    }
    public ChatMessage.State getState() {
        return state;
    }
    public void  setState(ChatMessage.State value) {
        state = value;
    }
    public ChatMessage.Type getType() {
        return type;
    }
    public void  setType(ChatMessage.Type value) {
        type = value;
    }
    public String getBody() {
        return body;
    }
    public void  setBody(String value) {
        body = value;
    }
}
