/*
 * Describes one place in a game: its own id, the owning game's id, a name, an
 * android.location.Location, an int radius and a list of ParcelGameLocationParam entries. It is
 * parcelled as an element of ParcelGame's locations list, or on its own. writeToParcel writes the
 * scalars, a presence byte and the Location, the radius, and then the params as a count plus
 * elements. Creator reads these back in the same order. Equality and hashing cover the scalars and
 * the Location but not the params list.
 */
package com.lanbetor.defisgpto.content.parcel;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParcelGameLocation implements Parcelable, Cloneable
{
    private long                      id;
    private long                      gameId;
    private String                    name;
    private Location                  location;
    private int                       radius;
    /**
     * The getter returns this list itself, and its order is the parcel order.
     */
    private ArrayList<ParcelGameLocationParam> params;
    /**
     * A framing count, refreshed from params.size() before writing and read back to size the read
     * loop.
     */
    private int                       numberOfParams = 0;

    public ParcelGameLocation()
    {
        id = -1;
        gameId = -1;
        name = "";
        // The constructor always gives a non-null GPS Location, so equals, hashCode and toString
        // can read it before setLocation runs.
        location = new Location(LocationManager.GPS_PROVIDER);
        radius = 0;
        params = new ArrayList<ParcelGameLocationParam>();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(id);
        dest.writeLong(gameId);
        dest.writeString(name);
        // One byte marks whether a Location follows, 0 for null and 1 otherwise; the reader must
        // check it before calling readParcelable, since nothing else in the stream says whether a
        // Location is there.
        dest.writeByte((byte) (location == null ? 0 : 1));
        if (location != null) 
        {
            // Location is itself Parcelable, so it is written with its class name, like the
            // params.
            dest.writeParcelable(location, 0);
        }
        // Radius comes after the optional Location, so where it sits in the stream depends on that
        // byte.
        dest.writeInt(radius);
        // The count is taken from the list now, so params added through getParams are written too.
        numberOfParams = params.size();
        dest.writeInt(numberOfParams);
        for (int i = 0; i < numberOfParams; i++)
        {
            dest.writeParcelable(params.get(i), 0);
        }
    }
    
    public static final Creator CREATOR = new Creator();

    public static class Creator implements Parcelable.Creator<ParcelGameLocation>
    {
        @Override
        public ParcelGameLocation createFromParcel(Parcel source) 
        {
            // Passed to readParcelable to load both Location and ParcelGameLocationParam classes
            // named in the parcel.
            ClassLoader classLoader = getClass().getClassLoader();
            ParcelGameLocation object = new ParcelGameLocation();
            object.id = source.readLong();
            object.gameId = source.readLong();
            object.name = source.readString();
            byte haveLocation = source.readByte();
            // Any value above 0 means present. When the byte is 0, the field keeps the
            // constructor's GPS Location rather than becoming null, so a null Location written on
            // one side reads back as that default on the other.
            if (haveLocation > 0) 
            {
                object.location = source.readParcelable(classLoader);
            }
            object.radius = source.readInt();
            object.numberOfParams = source.readInt();
            for (int i = 0; i < object.numberOfParams; i++)
            {
                ParcelGameLocationParam param = source.readParcelable(classLoader);
                object.params.add(param);
            }
            return object;
        }

        @Override
        public ParcelGameLocation[] newArray(int size)
        {
            return new ParcelGameLocation[size];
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
     * @return the gameId
     */
    public long getGameId() 
    {
        return gameId;
    }

    /**
     * @param id the gameId to set
     */
    public void setGameId(long id) 
    {
        this.gameId = id;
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
     * @return the location
     */
    public Location getLocation() 
    {
        return location;
    }

    /**
     * @param location the location to set
     */
    public void setLocation(Location location) 
    {
        // Kept by reference, so later changes to the passed Location object show here. Null is
        // accepted, and writeToParcel marks it with the presence byte.
        this.location = location;
    }

    /**
     * @return the radius
     */
    public int getRadius() 
    {
        return radius;
    }

    /**
     * @param radius the radius to set
     */
    public void setRadius(int radius) 
    {
        this.radius = radius;
    }
    
    /**
     * @return the params
     */
    public ArrayList<ParcelGameLocationParam> getParams()
    {
        return params;
    }

    /**
     * @param params the params to set
     */
    public void setParams(ArrayList<ParcelGameLocationParam> params) 
    {
        // Keeps the caller's list by reference and refreshes the framing count from its size.
        this.params = params;
        numberOfParams = params.size();
    }

    @Override
    public ParcelGameLocation clone()
    {
        try
        {
            // Shallow copy: the clone shares this Location object and the params list, so calling
            // setLatitude on the Location from one object's getLocation also changes the other.
            return (ParcelGameLocation)super.clone();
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

        if (!(object instanceof ParcelGameLocation)) 
        {
            return false;
        }

        ParcelGameLocation location = (ParcelGameLocation) object;

        // id, gameId, name, Location and radius decide equality; the params list does not, and
        // hashCode mixes in the same five fields.
        return (   (id == location.id)
                && (gameId == location.gameId)
                && name.equals(location.name)
                && this.location.equals(location.location)
                && (radius == location.radius)
                );
    }
     
    @Override
    public int hashCode() 
    {
        // Starts at 42, and for each field multiplies by 7 and adds that field's hash, wrapping on
        // overflow.
        int hash = 42;

        // Long ids fold by XOR of their halves, e.g. gameId 9 gives 9 and the default -1 gives 0.
        hash = hash * 7 + (int) (id ^ (id >>> 32));
        hash = hash * 7 + (int) (gameId ^ (gameId >>> 32));
        hash = hash * 7 + name.hashCode();
        hash = hash * 7 + location.hashCode();
        hash = hash * 7 + radius;

        return hash;
    }

    @Override
    public String toString() 
    {
        StringBuilder result = new StringBuilder();

        result.append(this.getClass().getName());
        result.append("[");
        result.append("id=");

        result.append(id);
        result.append(", ");

        result.append("gameId=");

        result.append(gameId);
        result.append(", ");

        result.append("name=");

        result.append(name);
        result.append(", ");

        result.append("longitude=");

        // Only the coordinates are printed, not the whole Location, e.g.
        // ...ParcelGameLocation[id=2, gameId=9, name=Gate, longitude=1.5, latitude=43.6,
        // radius=30]; the params are left out.
        result.append(location.getLongitude());
        result.append(", ");

        result.append("latitude=");

        result.append(location.getLatitude());
        result.append(", ");

        result.append("radius=");

        result.append(radius);
        result.append("]");

        return result.toString();
    }
}
