/*
 * Holds one game record (id, owner id, name, int type code) with its lists of ParcelGameLocation
 * and ParcelGameParam entries, and flattens it into an Android Parcel. writeToParcel writes the
 * scalar fields, then each list as a count followed by its elements. Creator.createFromParcel
 * reads them back in exactly that order into a fresh default-constructed object. The two count
 * fields only frame the parcel, and equals, hashCode and toString use just the four scalar fields,
 * never the lists.
 */
package com.lanbetor.defisgpto.content.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParcelGame implements Parcelable, Cloneable
{
    public static class TrackMode
    {
        public static final int TRACK = 1;
        public static final int HARVEST = 2;
    }

    public static class DifficultyMode
    {
        public static final int EASY = 1;
        public static final int NORMAL = 2;
    }
    
    /**
     * Codes start at 1, so the constructor's default type of -1 matches none of them until setType
     * runs; setType stores any int without checking it against these values.
     */
    public static class GameType
    {
        public static final int MISSION = 1;
        public static final int PENDU = 2;
        public static final int BALANCE = 3;
        public static final int COMPASS = 4;
        public static final int HOTCOLD = 5;
        public static final int ORIENTATION = 6;
        public static final int PHOTO_HUNT = 7;
        public static final int QRCODE_PHOTO_HUNT = 8;
    }
    
    private long                      id;
    private long                      user_id;
    private String                    name;
    private int                       type;
    /**
     * The getter hands out this list itself, and its order is the order its elements go into and
     * come out of a parcel.
     */
    private ArrayList<ParcelGameLocation> locations;
    private ArrayList<ParcelGameParam> params;
    /**
     * A framing count only: writeToParcel and setLocations refresh it from the list size,
     * createFromParcel reads it to know how many elements follow, and nothing else reads it.
     */
    private int                       numberOfLocations = 0;
    private int                       numberOfParams = 0;

    /**
     * A new game has -1 in id, user_id and type, an empty name and empty lists. This lets equals
     * and hashCode run before any setter.
     */
    public ParcelGame()
    {
        id = -1;
        user_id = -1;
        name = "";
        type = -1;
        locations = new ArrayList<ParcelGameLocation>();
        params = new ArrayList<ParcelGameParam>();
    }

    @Override
    public int describeContents()
    {
        // 0 means no file descriptors are flagged among the written contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The field order here is the wire format: createFromParcel must read the same types in
        // the same sequence, or every later value is read from the wrong offset.
        dest.writeLong(id);
        dest.writeLong(user_id);
        dest.writeString(name);
        dest.writeInt(type);
        // The counts are taken from the lists now, so what was added through the getters is
        // written too.
        numberOfLocations = locations.size();
        dest.writeInt(numberOfLocations);
        for (int i = 0; i < numberOfLocations; i++)
        {
            // writeParcelable records each element's class name before its fields, which is how
            // readParcelable later finds that class's CREATOR; flags 0 ask for no special write
            // mode.
            dest.writeParcelable(locations.get(i), 0);
        }
        numberOfParams = params.size();
        dest.writeInt(numberOfParams);
        for (int i = 0; i < numberOfParams; i++)
        {
            dest.writeParcelable(params.get(i), 0);
        }
    }
    
    /**
     * Parcelable needs a public static field named exactly CREATOR, which the framework looks up
     * to rebuild objects.
     */
    public static final Creator CREATOR = new Creator();

    public static class Creator implements Parcelable.Creator<ParcelGame>
    {
        @Override
        public ParcelGame createFromParcel(Parcel source) 
        {
            // Passed to readParcelable to load the element classes named in the parcel.
            ClassLoader classLoader = getClass().getClassLoader();
            // The default constructor supplies the empty lists that the loops below append to; its
            // scalar defaults are all overwritten.
            ParcelGame object = new ParcelGame();
            object.id = source.readLong();
            object.user_id = source.readLong();
            object.name = source.readString();
            object.type = source.readInt();
            // The count written by writeToParcel; for example, 3 here makes the loop read exactly
            // three locations before the params count is read.
            object.numberOfLocations = source.readInt();
            for (int i = 0; i < object.numberOfLocations; i++)
            {
                ParcelGameLocation location = source.readParcelable(classLoader);
                object.locations.add(location);
            }
            object.numberOfParams = source.readInt();
            for (int i = 0; i < object.numberOfParams; i++)
            {
                ParcelGameParam param = source.readParcelable(classLoader);
                object.params.add(param);
            }
            return object;
        }

        @Override
        public ParcelGame[] newArray(int size)
        {
            // Lets the framework allocate typed arrays of games; every slot starts null.
            return new ParcelGame[size];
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
     * @return the user_id
     */
    public long getUserId() 
    {
        return user_id;
    }

    /**
     * @param id the user_id to set
     */
    public void setUserId(long id) 
    {
        this.user_id = id;
    }
    
    /**
     * @return the name
     */
    public String getName() 
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) 
    {
        this.name = name;
    }

    /**
     * @return the type
     */
    public int getType() 
    {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) 
    {
        this.type = type;
    }

    /**
     * @return the locations
     */
    public ArrayList<ParcelGameLocation> getLocations() 
    {
        // Returns the field itself, not a copy, so elements added through it are included in the
        // next writeToParcel.
        return locations;
    }

    /**
     * @param locations the locations to set
     */
    public void setLocations(ArrayList<ParcelGameLocation> locations) 
    {
        // Keeps the caller's list by reference, so the caller's later changes to it stay visible
        // here.
        this.locations = locations;
        this.numberOfLocations = locations.size();
    }

    /**
     * @return the params
     */
    public ArrayList<ParcelGameParam> getParams()
    {
        return params;
    }

    /**
     * @param params the params to set
     */
    public void setParams(ArrayList<ParcelGameParam> params) 
    {
        this.params = params;
        numberOfParams = params.size();
    }

    @Override
    public ParcelGame clone()
    {
        try
        {
            // Object.clone copies fields shallowly, so the copy shares the same locations and
            // params lists, and adding to one game's list also adds to the clone's. The exception
            // cannot occur because the class implements Cloneable; the wrap only satisfies the
            // checked signature.
            return (ParcelGame)super.clone();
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

        if (!(object instanceof ParcelGame)) 
        {
            return false;
        }

        ParcelGame game = (ParcelGame) object;

        // Only id, user_id, name and type decide equality, so games differing only in their lists
        // are equal; hashCode uses the same four fields, keeping the two consistent.
        return (   (id == game.id)
                && (user_id == game.user_id)
                && name.equals(game.name)
                && (type == game.type));
    }
     
    @Override
    public int hashCode() 
    {
        // Starts at 42, then for each field multiplies by 7 and adds that field's int hash, so
        // field order changes the result; int overflow simply wraps.
        int hash = 42;

        // Folds the 64-bit id into an int by XOR of its high and low halves: id 5 gives 5, and the
        // default -1 gives 0xFFFFFFFF ^ 0xFFFFFFFF, which is 0.
        hash = hash * 7 + (int) (id ^ (id >>> 32));
        hash = hash * 7 + (int) (user_id ^ (user_id >>> 32));
        hash = hash * 7 + name.hashCode();
        hash = hash * 7 + type;

        return hash;
    }

    @Override
    public String toString() 
    {
        StringBuilder result = new StringBuilder();

        // getName gives the fully qualified class name, e.g.
        // com.lanbetor.defisgpto.content.parcel.ParcelGame[id=3, user_id=7, name=Trail, type=1];
        // the lists are not printed.
        result.append(this.getClass().getName());
        result.append("[");
        result.append("id=");

        result.append(id);
        result.append(", ");

        result.append("user_id=");

        result.append(user_id);
        result.append(", ");

        result.append("name=");

        result.append(name);
        result.append(", ");

        result.append("type=");

        result.append(type);
        result.append("]");

        return result.toString();
    }
}
