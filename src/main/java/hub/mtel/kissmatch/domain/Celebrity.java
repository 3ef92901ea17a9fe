/*
 * Describes a celebrity by ID, name, country and sun sign, with birth data split across a date
 * string, a Date birth time, a time zone name and latitude/longitude. Its ID matches the long
 * taken by AstroComparePerson's celebrity constructor.
 */
package hub.mtel.kissmatch.domain;

import java.util.Date;

public class Celebrity {

    private AstroSign astrologicalSign;
    private String birthDate;
    /**
     * Latitude and longitude are ints, so a fractional part of a coordinate cannot be kept here.
     */
    private int birthLatitude;
    private int birthLongitude;
    /**
     * The birth date is a String and the birth time a java.util.Date, with the zone held
     * separately in birthTimeZone.
     */
    private Date birthTime;
    private String birthTimeZone;
    private String country;
    private long id;
    private String name;

    public AstroSign getAstrologicalSign() {
        return astrologicalSign;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public int getBirthLatitude() {
        return birthLatitude;
    }

    public int getBirthLongitude() {
        return birthLongitude;
    }

    public Date getBirthTime() {
        return birthTime;
    }

    public String getBirthTimeZone() {
        return birthTimeZone;
    }

    public String getCountry() {
        return country;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setAstrologicalSign(AstroSign astrologicalSign) {
        this.astrologicalSign = astrologicalSign;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setBirthLatitude(int birthLatitude) {
        this.birthLatitude = birthLatitude;
    }

    public void setBirthLongitude(int birthLongitude) {
        this.birthLongitude = birthLongitude;
    }

    public void setBirthTime(Date birthTime) {
        this.birthTime = birthTime;
    }

    public void setBirthTimeZone(String birthTimeZone) {
        this.birthTimeZone = birthTimeZone;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
