/*
 * Room entity for one row of the ChatGroupStatusEntity table: a non-null String key id plus four
 * nullable strings that the DAO maps one-to-one to columns with the same names.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity
public class ChatGroupStatusEntity {
    @PrimaryKey
    @NonNull
    private String id;
    private String jid;
    private String mode;
    private String name;
    private String nick;

    /**
     * Room builds rows through this no-argument constructor and then calls the setters; id starts
     * as an empty string so it is non-null before setId runs.
     */
    public ChatGroupStatusEntity() {
        this.id = "";
    }

    @Ignore
    public ChatGroupStatusEntity(String _id, String _jid, String _mode, String _name, String _nick) {
        this.id = _id;
        this.jid = _jid;
        this.mode = _mode;
        this.name = _name;
        this.nick = _nick;
    }

    public String getId() {
        return id;
    }
    public void  setId(String value) {
        id = value;
    }
    public String getJid() {
        return jid;
    }
    public void  setJid(String value) {
        jid = value;
    }
    public String getMode() {
        return mode;
    }
    public void  setMode(String value) {
        mode = value;
    }
    public String getName() {
        return name;
    }
    public void  setName(String value) {
        name = value;
    }
    public String getNick() {
        return nick;
    }
    public void  setNick(String value) {
        nick = value;
    }
}
