/*
 * A file's metadata row, sharing its primary key with a ChatMessageEntity. The declared foreign
 * key cascades deletes and key changes from the message to this row, and it ties every file row to
 * an existing message id.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * File data of a ChatMessageEntity with the same id. An unknown size is stored as 0.
 */
@Entity(foreignKeys = @ForeignKey(entity = ChatMessageEntity.class, parentColumns = "id", childColumns = "id",
        onDelete = ForeignKey.CASCADE, onUpdate = ForeignKey.CASCADE))
public class ChatFileEntity {
    @PrimaryKey
    @NonNull
    private String id;
    private String filename;
    private String key;
    @ColumnInfo(name = "contenttype")
    private String contentType;
    /**
     * A primitive, so never null; 0 is what the full constructor stores for a missing size.
     */
    private long size;
    @ColumnInfo(name = "haspreview")
    private boolean hasPreview;

    /**
     * The constructor Room uses when reading rows; id starts as "" to keep the NonNull key set.
     */
    public ChatFileEntity() {
        this.id = "";
    }

    @Ignore
    public ChatFileEntity(String _id, String _filename, String _key, String _contentType, Long _size, boolean _hasPreview) {
        this.id = _id;
        this.filename = _filename;
        this.key = _key;
        this.contentType = _contentType;
        // E.g. a null size gives getSize() of 0, the same value as an empty file.
        this.size = _size == null ? 0 : _size;
        this.hasPreview = _hasPreview;
    }

    public String getId() {
        return id;
    }
    public void  setId(String value) {
        id = value;
    }
    public String getFilename() {
        return filename;
    }
    public void  setFilename(String value) {
        filename = value;
    }
    public String getKey() {
        return key;
    }
    public void  setKey(String value) {
        key = value;
    }
    public String getContentType() {
        return contentType;
    }
    public void  setContentType(String value) {
        contentType = value;
    }
    public long getSize() {
        return size;
    }
    public void  setSize(long value) {
        size = value;
    }
    public boolean hasPreview() {
        return hasPreview;
    }
    public void  setHasPreview(boolean value) {
        hasPreview = value;
    }
}
