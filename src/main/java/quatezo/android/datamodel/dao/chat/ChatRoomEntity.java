/*
 * Room entity for a chat room row keyed by a non-null jabberId, holding a name, a creation Date, a
 * password and a meetingId. The class-level TypeConverters annotation lets Room store the Date
 * field through Converters.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import java.util.Date;

import quatezo.android.datamodel.dao.Converters;

@Entity
@TypeConverters({Converters.class})
public class ChatRoomEntity {
    @PrimaryKey
    @NonNull
    private String jabberId;
    private String name;
    private Date created;
    private String password;
    private String meetingId;

    // Room uses this constructor in getAll and then calls the setters; jabberId defaults to an
    // empty string so it is non-null before setJabberId runs.
    public ChatRoomEntity() {
        this.jabberId = "";
    }

    // @Ignore keeps Room from choosing this constructor; it stores the arguments as given, and a
    // null jabberId passed here is bound as NULL by the DAO.
    @Ignore
    public ChatRoomEntity(String jabberId, String _name, Date _created, String _password, String _meetingId) {
        this.jabberId = jabberId;
        this.name = _name;
        this.created = _created;
        this.password = _password;
        this.meetingId = _meetingId;
    }

    public String getJabberId() {
        return jabberId;
    }
    public void  setJabberId(String value) {
        jabberId = value;
    }
    public String getName() {
        return name;
    }
    public void  setName(String value) {
        name = value;
    }
    public Date getCreated() {
        return created;
    }
    public void  setCreated(Date value) {
        created = value;
    }
    public void setPassword(String value) { password = value; }
    public String getPassword() { return  password; }
    public void setMeetingId(String value) { meetingId = value; }
    public String getMeetingId() { return  meetingId; }
}
