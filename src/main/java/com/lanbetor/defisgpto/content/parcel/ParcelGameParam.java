/*
 * Stores one game-level setting as a key/value string pair, with the setting's own id and the
 * owning game's id, and carries it across Parcel boundaries. It is written as an element of
 * ParcelGame's params list. writeToParcel writes id, game_id, key and value, and Creator reads
 * them back in that order into a default-constructed object. The value is always a String whatever
 * the key, so callers parse any number themselves.
 */
package com.lanbetor.defisgpto.content.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelGameParam implements Parcelable, Cloneable
{
    /**
     * Keys defined for the key field; this class neither checks a key against them nor stops two
     * params in one list from sharing a key.
     */
    public static class ParamKey
    {
        public static final String RANDOMIZE_LOCATIONS = "randomize_locations";
        public static final String LOCATION_LIMIT = "location_limit";
        public static final String LOCK_LOCATIONS = "lock_locations";
        public static final String TRACK_MODE = "track_mode";
        public static final String TIME_LIMIT = "time_limit";
        public static final String DIFFICULTY_MODE = "difficulty_mode";
        public static final String WORD = "word";
        public static final String WORD_LENGTH = "word_length";
    }
    
    private long id;
    private long game_id;
    private String key;
    private String value;

    /**
     * Non-null empty strings let equals and hashCode run before any setter.
     */
    public ParcelGameParam()
    {
        id = -1;
        game_id = -1;
        key = "";
        value = "";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Wire format of two longs then two strings; Creator reads the same types in the same
        // order, and a change on one side must be mirrored on the other.
        dest.writeLong(id);
        dest.writeLong(game_id);
        dest.writeString(key);
        dest.writeString(value);
    }
    
    public static final Creator CREATOR = new Creator();

    public static class Creator implements Parcelable.Creator<ParcelGameParam>
    {
        @Override
        public ParcelGameParam createFromParcel(Parcel source) 
        {
            // Only primitives and strings follow, so no class loader is passed.
            ParcelGameParam object = new ParcelGameParam();
            object.id = source.readLong();
            object.game_id = source.readLong();
            // A string written as null reads back as null here, replacing the empty default.
            object.key = source.readString();
            object.value = source.readString();
            return object;
        }

        @Override
        public ParcelGameParam[] newArray(int size)
        {
            return new ParcelGameParam[size];
        }
        
    }
    
    /**
     * @return the id
     */
    public long getId() 
    {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) 
    {
        this.id = id;
    }

    /**
     * @return the game_id
     */
    public long getGameId() 
    {
        return game_id;
    }

    /**
     * @param game_id the game_id to set
     */
    public void setGameId(long game_id) 
    {
        this.game_id = game_id;
    }

    /**
     * @return the key
     */
    public String getKey() 
    {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) 
    {
        this.key = key;
    }
    
    /**
     * @return the value
     */
    public String getValue() 
    {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) 
    {
        this.value = value;
    }

    @Override
    public ParcelGameParam clone()
    {
        try
        {
            // The shallow copy is complete, because every field is a primitive or an immutable
            // String.
            return (ParcelGameParam)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }
  
    @Override
    public boolean equals(Object object) 
    {
        if (this == object) 
        {
            return true;
        }

        if (!(object instanceof ParcelGameParam)) 
        {
            return false;
        }

        ParcelGameParam param = (ParcelGameParam) object;

        // Equality needs all four fields to match; hashCode uses the same four, so equal params
        // hash alike.
        return (   (id == param.id)
                && (game_id == param.game_id)
                && key.equals(param.key)
                && value.equals(param.value)
                );
    }
     
    @Override
    public int hashCode() 
    {
        int hash = 42;

        // Starting from 42, each step multiplies by 7 and adds a field hash; game_id folds by XOR
        // of its high and low halves, e.g. 12 stays 12 and the default -1 becomes 0.
        hash = hash * 7 + (int) (id ^ (id >>> 32));
        hash = hash * 7 + (int) (game_id ^ (game_id >>> 32));
        hash = hash * 7 + key.hashCode();
        hash = hash * 7 + value.hashCode();

        return hash;
    }

    @Override
    public String toString() 
    {
        StringBuilder result = new StringBuilder();

        // Output looks like ...ParcelGameParam[id=1, game_id=12, key=time_limit, value=600].
        result.append(this.getClass().getName());
        result.append("[");
        result.append("id=");

        result.append(id);
        result.append(", ");

        result.append("game_id=");

        result.append(game_id);
        result.append(", ");

        result.append("key=");

        result.append(key);
        result.append(", ");

        result.append("value=");

        result.append(value);
        result.append("]");

        return result.toString();
    }
}
