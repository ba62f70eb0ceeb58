/*
 * Records one result for a game: the game's id, a player name and email, elapsed time, score, a
 * location count and rank. It flattens these to a Parcel as a fixed sequence of primitives and
 * strings. Creator reads the same sequence back into a default-constructed object, so the two
 * methods must stay in step field for field. There are no nested Parcelables or lists. equals,
 * hashCode and toString cover every field except email.
 */
package com.lanbetor.defisgpto.content.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelGameScore implements Parcelable, Cloneable
{
    /**
     * One string per field, spelled like it and listed in the same order as the fields below.
     */
    public static final String ID = "id";
    public static final String GAME_ID = "game_id";
    public static final String NAME = "name";
    public static final String EMAIL = "email";
    public static final String TIME_ELAPSED = "time_elapsed";
    public static final String SCORE = "score";
    public static final String LOCATIONS = "locations";
    public static final String RANK = "rank";
    
    private long id;
    private long game_id;
    private String name;
    private String email;
    private long timeElapsed;
    private int score;
    /**
     * A plain int count, not a list as in ParcelGame.
     */
    private int locations;
    private int rank;

    /**
     * Every number starts at -1 and both strings start empty, so equals and hashCode run before
     * any setter.
     */
    public ParcelGameScore()
    {
        id = -1;
        game_id = -1;
        name = "";
        email = "";
        timeElapsed = -1;
        score = -1;
        locations = -1;
        rank = -1;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Wire order is two longs, two strings, one long and three ints; Creator must read the
        // same types in exactly this order or later fields shift.
        dest.writeLong(id);
        dest.writeLong(game_id);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeLong(timeElapsed);
        dest.writeInt(score);
        dest.writeInt(locations);
        dest.writeInt(rank);
    }
    
    public static final Creator CREATOR = new Creator();

    public static class Creator implements Parcelable.Creator<ParcelGameScore>
    {
        @Override
        public ParcelGameScore createFromParcel(Parcel source) 
        {
            // No class loader is needed, since every value is a primitive or a string.
            ParcelGameScore object = new ParcelGameScore();
            object.id = source.readLong();
            object.game_id = source.readLong();
            // A string written as null reads back as null, replacing the empty default.
            object.name = source.readString();
            object.email = source.readString();
            object.timeElapsed = source.readLong();
            object.score = source.readInt();
            object.locations = source.readInt();
            object.rank = source.readInt();
            return object;
        }

        @Override
        public ParcelGameScore[] newArray(int size)
        {
            return new ParcelGameScore[size];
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
     * @param id the game_id to set
     */
    public void setGameId(long id) 
    {
        this.game_id = id;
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
     * @return the email
     */
    public String getEmail() 
    {
        return email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) 
    {
        this.email = email;
    }

    /**
     * @return the timeElapsed
     */
    public long getTimeElapsed() 
    {
        return timeElapsed;
    }

    /**
     * @param time the timeElapsed to set
     */
    public void setTimeElapsed(long time) 
    {
        this.timeElapsed = time;
    }

    /**
     * @return the score
     */
    public int getScore() 
    {
        return score;
    }

    /**
     * @param score the score to set
     */
    public void setScore(int score) 
    {
        this.score = score;
    }

    /**
     * @return the locations
     */
    public int getLocations() 
    {
        return locations;
    }

    /**
     * @param locations the locations to set
     */
    public void setLocations(int locations) 
    {
        this.locations = locations;
    }

    /**
     * @return the rank
     */
    public int getRank() 
    {
        return rank;
    }

    /**
     * @param rank the rank to set
     */
    public void setRank(int rank) 
    {
        this.rank = rank;
    }

    @Override
    public ParcelGameScore clone()
    {
        try
        {
            // The shallow copy is complete, because every field is a primitive or an immutable
            // String.
            return (ParcelGameScore)super.clone();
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

        if (!(object instanceof ParcelGameScore)) 
        {
            return false;
        }

        ParcelGameScore score = (ParcelGameScore) object;

        // Compares every field but email, so two scores that differ only in email are equal;
        // hashCode leaves email out the same way, which keeps the two consistent.
        return (   (id == score.id)
                && (game_id == score.game_id)
                && name.equals(score.name)
                && (timeElapsed == score.timeElapsed)
                && (this.score == score.score)
                && (locations == score.locations)
                && (rank == score.rank)
                );
    }
     
    @Override
    public int hashCode() 
    {
        // Base 42; each field is added after multiplying the running value by 7, and overflow
        // wraps.
        int hash = 42;

        hash = hash * 7 + (int) (id ^ (id >>> 32));
        hash = hash * 7 + (int) (game_id ^ (game_id >>> 32));
        hash = hash * 7 + name.hashCode();
        // timeElapsed is a long, so it is folded like the ids: 90000 has no high bits and stays
        // 90000, while the default -1 folds to 0.
        hash = hash * 7 + (int) (timeElapsed ^ (timeElapsed >>> 32));
        // Ints are added as they are, so the default score of -1 subtracts 1.
        hash = hash * 7 + score;
        hash = hash * 7 + locations;
        hash = hash * 7 + rank;

        return hash;
    }

    @Override
    public String toString() 
    {
        StringBuilder result = new StringBuilder();

        // Output looks like ...ParcelGameScore[id=8, game_id=12, name=Sam, timeElapsed=90000,
        // score=40, locations=5, rank=2]; email is not printed.
        result.append(this.getClass().getName());
        result.append("[");
        result.append("id=");

        result.append(id);
        result.append(", ");

        result.append("game_id=");

        result.append(game_id);
        result.append(", ");

        result.append("name=");

        result.append(name);
        result.append(", ");

        result.append("timeElapsed=");

        result.append(timeElapsed);
        result.append(", ");

        result.append("score=");

        result.append(score);
        result.append(", ");

        result.append("locations=");

        result.append(locations);
        result.append(", ");

        result.append("rank=");

        result.append(rank);
        result.append("]");

        return result.toString();
    }
}
