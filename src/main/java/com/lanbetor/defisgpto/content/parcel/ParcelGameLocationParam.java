/*
 * Carries one key/value string pair attached to a game location, with its own id and the owning
 * location's id, and flattens it to a Parcel as two longs followed by two strings. It travels as
 * an element of ParcelGameLocation's params list. Creator rebuilds it by reading the same four
 * values in the same order. ParamKey holds the key strings the code defines, though setKey accepts
 * any string.
 */
package com.lanbetor.defisgpto.content.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelGameLocationParam implements Parcelable, Cloneable
{
    /**
     * Key strings for the key field; nothing in this class checks a key against them.
     */
    public static class ParamKey
    {
        public static final String DESCRIPTION = "description";
        public static final String CLUE = "clue";
        public static final String PICTURE = "picture";
        public static final String SECOND_CLUE = "second_clue";
    }
    
    private long id;
    private long location_id;
    private String key;
    private String value;

    /**
     * Non-null empty strings let equals and hashCode run before any setter.
     */
    public ParcelGameLocationParam()
    {
        id = -1;
        location_id = -1;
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
        // Wire order is id, location_id, key, value. The Creator reads them in this order, so a
        // new field must go in at the same position on both sides.
        dest.writeLong(id);
        dest.writeLong(location_id);
        dest.writeString(key);
        dest.writeString(value);
    }
    
    public static final Creator CREATOR = new Creator();

    public static class Creator implements Parcelable.Creator<ParcelGameLocationParam>
    {
        @Override
        public ParcelGameLocationParam createFromParcel(Parcel source) 
        {
            // No class loader is needed, since only longs and strings are read.
            ParcelGameLocationParam object = new ParcelGameLocationParam();
            object.id = source.readLong();
            object.location_id = source.readLong();
            // readString gives back null for a string written as null, replacing the empty
            // default, so a null key or value survives the round trip.
            object.key = source.readString();
            object.value = source.readString();
            return object;
        }

        @Override
        public ParcelGameLocationParam[] newArray(int size)
        {
            return new ParcelGameLocationParam[size];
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
     * @return the location_id
     */
    public long getGameLocationId() 
    {
        return location_id;
    }

    /**
     * @param id the location_id to set
     */
    public void setGameLocationId(long id) 
    {
        this.location_id = id;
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
    public ParcelGameLocationParam clone()
    {
        try
        {
            // A shallow copy is complete here, because every field is a primitive or an immutable
            // String.
            return (ParcelGameLocationParam)super.clone();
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

        if (!(object instanceof ParcelGameLocationParam)) 
        {
            return false;
        }

        ParcelGameLocationParam param = (ParcelGameLocationParam) object;

        // All four fields decide equality, the same four that hashCode mixes in.
        return (   (id == param.id)
                && (location_id == param.location_id)
                && key.equals(param.key)
                && value.equals(param.value)
                );
    }
     
    @Override
    public int hashCode() 
    {
        int hash = 42;

        // After the base of 42, each field is added after a multiply by 7; the longs fold by XOR
        // of their halves, so location_id 5 gives 5, while both 0 and the default -1 give 0.
        hash = hash * 7 + (int) (id ^ (id >>> 32));
        hash = hash * 7 + (int) (location_id ^ (location_id >>> 32));
        hash = hash * 7 + key.hashCode();
        hash = hash * 7 + value.hashCode();

        return hash;
    }

    @Override
    public String toString() 
    {
        StringBuilder result = new StringBuilder();

        // Output looks like ...ParcelGameLocationParam[id=4, location_id=2, key=clue, value=Under
        // the bench].
        result.append(this.getClass().getName());
        result.append("[");
        result.append("id=");

        result.append(id);
        result.append(", ");

        result.append("location_id=");

        result.append(location_id);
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
