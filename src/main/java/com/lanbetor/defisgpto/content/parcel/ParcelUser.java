package com.lanbetor.defisgpto.content.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A client with its games, passed between Android components as a Parcel. Splashscreen and theme
 * hold the server's URLs after a parse and the local paths once stored.
 */
public class ParcelUser implements Parcelable
{
    private long                      id;
    private String                    firstname;
    private String                    lastname;
    private String                    company;
    private String                    splashscreen;
    private String                    theme;
    private ArrayList<ParcelGame>     games;

    /**
     * A new user has -1 as id, which marks it as not stored, empty strings and no games. The
     * setters keep the strings non-null, so callers can compare them with "" at once.
     */
    public ParcelUser()
    {
        id = -1;
        firstname = "";
        lastname = "";
        company = "";
        splashscreen = "";
        theme = "";
        games = new ArrayList<ParcelGame>();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * createFromParcel reads the same fields in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(id);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(company);
        dest.writeString(splashscreen);
        dest.writeString(theme);
        dest.writeInt(games.size());
        for (ParcelGame game : games)
        {
            dest.writeParcelable(game, 0);
        }
    }

    public static final Creator CREATOR = new Creator();

    public static class Creator implements Parcelable.Creator<ParcelUser>
    {
        @Override
        public ParcelUser createFromParcel(Parcel source)
        {
            ClassLoader classLoader = getClass().getClassLoader();
            ParcelUser object = new ParcelUser();
            object.id = source.readLong();
            object.firstname = source.readString();
            object.lastname = source.readString();
            object.company = source.readString();
            object.splashscreen = source.readString();
            object.theme = source.readString();
            int numberOfGames = source.readInt();
            for (int i = 0; i < numberOfGames; i++)
            {
                ParcelGame game = source.readParcelable(classLoader);
                object.games.add(game);
            }
            return object;
        }

        @Override
        public ParcelUser[] newArray(int size)
        {
            return new ParcelUser[size];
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
     * @return the first name
     */
    public String getFirstName()
    {
        return firstname;
    }

    /**
     * @param firstname the first name to set, null giving ""
     */
    public void setFirstName(String firstname)
    {
        this.firstname = firstname != null ? firstname : "";
    }

    /**
     * @return the last name
     */
    public String getLastName()
    {
        return lastname;
    }

    /**
     * @param lastname the last name to set, null giving ""
     */
    public void setLastName(String lastname)
    {
        this.lastname = lastname != null ? lastname : "";
    }

    /**
     * @return the company
     */
    public String getCompany()
    {
        return company;
    }

    /**
     * @param company the company to set, null giving ""
     */
    public void setCompany(String company)
    {
        this.company = company != null ? company : "";
    }

    /**
     * @return the splashscreen URL or local file path
     */
    public String getSplashscreen()
    {
        return splashscreen;
    }

    /**
     * @param splashscreen the splashscreen to set, null giving ""
     */
    public void setSplashscreen(String splashscreen)
    {
        this.splashscreen = splashscreen != null ? splashscreen : "";
    }

    /**
     * @return the theme zip URL or local theme folder
     */
    public String getTheme()
    {
        return theme;
    }

    /**
     * @param theme the theme to set, null giving ""
     */
    public void setTheme(String theme)
    {
        this.theme = theme != null ? theme : "";
    }

    /**
     * @return the games
     */
    public ArrayList<ParcelGame> getGames()
    {
        return games;
    }

    /**
     * @param games the games to set
     */
    public void setGames(ArrayList<ParcelGame> games)
    {
        this.games = games;
    }

    @Override
    public String toString()
    {
        // The games are left out, as ParcelGame leaves out its lists.
        return getClass().getName() + "[id=" + id + ", firstname=" + firstname + ", lastname="
                + lastname + ", company=" + company + ", splashscreen=" + splashscreen
                + ", theme=" + theme + "]";
    }
}
