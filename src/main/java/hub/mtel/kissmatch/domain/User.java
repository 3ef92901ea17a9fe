/*
 * Carries one user's profile, relationship state, astrological signs, matching scores and token
 * counters, and moves it between Android components as a Parcel. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so any field added to one must go in at
 * the same position and with the same type in the other. The album image list is neither written
 * nor read, so a copy rebuilt from a parcel has it null. Equality and hashing rest only on id, and
 * several helpers turn the string-coded gender, gender preference and relationship status into
 * booleans or string resource ids.
 */
package hub.mtel.kissmatch.domain;

import android.os.Parcel;
import android.os.Parcelable;

import hub.mtel.kissmatch.R;

import java.util.List;

public class User implements Parcelable {
    /**
     * Android looks up this static CREATOR field by name to rebuild User objects and arrays from a
     * Parcel, and createFromParcel hands the work to the protected Parcel constructor.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
    /**
     * Sole key for equals and hashCode, so two User objects with the same id are equal even if
     * every other field differs.
     */
    private long id;
    private String username;
    private String name;
    private String city;
    private String country;
    private String gender;
    private String genderPreference;
    private String publicAvatarUrl;
    /**
     * Compared against "BARE" by isBareStatus.
     */
    private String status;
    /**
     * String code checked by isBlocked, isConnected, isIgnored and isRequested, and a null value
     * matches none of them.
     */
    private String relationshipStatus;
    private int age;
    private int connectedUsers;
    private int kissMatching;
    private int astroMatching;
    /**
     * Marked transient and left out of writeToParcel, so it is null after a parcel round trip
     * until setAlbumImages is called again.
     */
    private transient List<AlbumImage> albumImages;
    private String ethnicity;
    private String language;
    private String music;
    private String sports;
    private String employmentStatus;
    private String lookingFor;
    private String chatSuggestionLanguage;
    private String privateAvatarUrl;
    private String sexualOrientation;
    /**
     * Both bounds are stored as given by their setters, with no check on how min and max relate.
     */
    private int agePreferenceMin;
    private int agePreferenceMax;
    /**
     * The four signs are parcelled by enum constant name, and a null sign is written as a null
     * string.
     */
    private AstroSign astrologicalSunSign;
    private AstroSign astrologicalMoonSign;
    private AstroSign astrologicalVenusSign;
    private AstroSign astrologicalAscendantSign;
    private int primaryTokens;
    private int secondaryTokens;
    private int secondaryTokensActionCount;
    private int secondaryTokensActionThreshold;
    private int recommendationsRadius;
    private String birthDate;
    private String birthTime;
    private String smoking;
    private String alcohol;
    private String tattoos;

    /**
     * Reads in the same sequence writeToParcel writes: a long id, four ints, twenty-one strings,
     * four sign names, seven ints, then two strings. A change in order or type in either method
     * shifts every later read and corrupts the fields after it.
     */
    protected User(Parcel in) {
        id = in.readLong();
        age = in.readInt();
        connectedUsers = in.readInt();
        kissMatching = in.readInt();
        astroMatching = in.readInt();
        name = in.readString();
        status = in.readString();
        city = in.readString();
        country = in.readString();
        gender = in.readString();
        genderPreference = in.readString();
        relationshipStatus = in.readString();
        publicAvatarUrl = in.readString();
        privateAvatarUrl = in.readString();
        username = in.readString();
        ethnicity = in.readString();
        language = in.readString();
        chatSuggestionLanguage = in.readString();
        music = in.readString();
        sports = in.readString();
        employmentStatus = in.readString();
        sexualOrientation = in.readString();
        smoking = in.readString();
        alcohol = in.readString();
        tattoos = in.readString();
        lookingFor = in.readString();
        // Read in the order sun, moon, Venus, ascendant, the same order in which writeToParcel
        // writes them.
        astrologicalSunSign = signFromParcel(in);
        astrologicalMoonSign = signFromParcel(in);
        astrologicalVenusSign = signFromParcel(in);
        astrologicalAscendantSign = signFromParcel(in);
        agePreferenceMin = in.readInt();
        agePreferenceMax = in.readInt();
        primaryTokens = in.readInt();
        secondaryTokens = in.readInt();
        secondaryTokensActionCount = in.readInt();
        secondaryTokensActionThreshold = in.readInt();
        recommendationsRadius = in.readInt();
        birthDate = in.readString();
        birthTime = in.readString();
    }

    /**
     * Reverses the name() encoding used when writing: a null string gives a null sign, and any
     * other string is looked up with valueOf, which throws IllegalArgumentException if it is not a
     * constant of AstroSign.
     */
    private AstroSign signFromParcel(Parcel in) {
        String signName = in.readString();
        return signName == null ? null : AstroSign.valueOf(signName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
     * User, even with the same id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        User user = (User) o;
        return id == user.id;
    }

    public int getAge() {
        return age;
    }

    public int getAgePreferenceMax() {
        return agePreferenceMax;
    }

    public int getAgePreferenceMin() {
        return agePreferenceMin;
    }

    public List<AlbumImage> getAlbumImages() {
        return albumImages;
    }

    public String getAlcohol() {
        return alcohol;
    }

    public int getAstroMatching() {
        return astroMatching;
    }

    public AstroSign getAstrologicalAscendantSign() {
        return astrologicalAscendantSign;
    }

    public AstroSign getAstrologicalMoonSign() {
        return astrologicalMoonSign;
    }

    public AstroSign getAstrologicalSunSign() {
        return astrologicalSunSign;
    }

    public AstroSign getAstrologicalVenusSign() {
        return astrologicalVenusSign;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getBirthTime() {
        return birthTime;
    }

    public String getChatSuggestionLanguage() {
        return chatSuggestionLanguage;
    }

    public String getCity() {
        return city;
    }

    public int getConnectedUsers() {
        return connectedUsers;
    }

    public String getCountry() {
        return country;
    }

    public String getEmploymentStatus() {
        return employmentStatus;
    }

    public String getEthnicity() {
        return ethnicity;
    }

    /**
     * Adds the comma only when both parts are present; for example city "Paris" and country
     * "France" give "Paris, France", a null city gives "France", and both null give null. Empty
     * strings count as present.
     */
    public String getFullCity() {
        if (city != null && country != null) {
            return city + ", " + country;
        }

        if (city != null) {
            return city;
        }

        return country;
    }

    public String getGender() {
        return gender;
    }

    public String getGenderPreference() {
        return genderPreference;
    }

    /**
     * Any value other than exactly "MALE" or "FEMALE", including null or a lowercase spelling,
     * maps to the both-genders resource.
     */
    public int getGenderPrefsStringRes() {
        if ("MALE".equals(genderPreference)) {
            return R.string.user_interested_in_men;
        }

        if ("FEMALE".equals(genderPreference)) {
            return R.string.user_interested_in_women;
        }

        return R.string.user_interested_in_both;
    }

    /**
     * Null or any unrecognised gender code falls through to the other-gender resource.
     */
    public int getGenderStringRes() {
        if (isMaleGender()) {
            return R.string.user_gender_male;
        } else if (isFemaleGender()) {
            return R.string.user_gender_female;
        } else {
            return R.string.user_gender_other;
        }
    }

    public long getId() {
        return id;
    }

    public int getKissMatching() {
        return kissMatching;
    }

    public String getLanguage() {
        return language;
    }

    public String getLookingFor() {
        return lookingFor;
    }

    public String getMusic() {
        return music;
    }

    public String getName() {
        return name;
    }

    public int getPrimaryTokens() {
        return primaryTokens;
    }

    public String getPrivateAvatarUrl() {
        return privateAvatarUrl;
    }

    public String getPublicAvatarUrl() {
        return publicAvatarUrl;
    }

    public int getRecommendationsRadius() {
        return recommendationsRadius;
    }

    public String getRelationshipStatus() {
        return relationshipStatus;
    }

    public int getSecondaryTokens() {
        return secondaryTokens;
    }

    public int getSecondaryTokensActionCount() {
        return secondaryTokensActionCount;
    }

    public int getSecondaryTokensActionThreshold() {
        return secondaryTokensActionThreshold;
    }

    public String getSexualOrientation() {
        return sexualOrientation;
    }

    public String getSmoking() {
        return smoking;
    }

    public String getSports() {
        return sports;
    }

    public String getStatus() {
        return status;
    }

    public String getTattoos() {
        return tattoos;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Agrees with equals because both depend only on id; Long.hashCode folds the high and low 32
     * bits of the id together.
     */
    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    /**
     * Null-safe because the literal is the receiver of equals, so a null status simply gives
     * false.
     */
    public boolean isBareStatus() {
        return "BARE".equals(status);
    }

    public boolean isBlocked() {
        return "BLOCKED".equals(relationshipStatus);
    }

    public boolean isConnected() {
        return "CONNECTED".equals(relationshipStatus);
    }

    public boolean isFemaleGender() {
        return "FEMALE".equals(gender);
    }

    public boolean isIgnored() {
        return "IGNORED".equals(relationshipStatus);
    }

    public boolean isMaleGender() {
        return "MALE".equals(gender);
    }

    public boolean isRequested() {
        return "REQUESTED".equals(relationshipStatus);
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setAgePreferenceMax(int agePreferenceMax) {
        this.agePreferenceMax = agePreferenceMax;
    }

    public void setAgePreferenceMin(int agePreferenceMin) {
        this.agePreferenceMin = agePreferenceMin;
    }

    public void setAlbumImages(List<AlbumImage> albumImages) {
        this.albumImages = albumImages;
    }

    public void setAlcohol(String alcohol) {
        this.alcohol = alcohol;
    }

    public void setAstroMatching(int astroMatching) {
        this.astroMatching = astroMatching;
    }

    public void setAstrologicalAscendantSign(AstroSign astrologicalAscendantSign) {
        this.astrologicalAscendantSign = astrologicalAscendantSign;
    }

    public void setAstrologicalMoonSign(AstroSign astrologicalMoonSign) {
        this.astrologicalMoonSign = astrologicalMoonSign;
    }

    public void setAstrologicalSunSign(AstroSign astrologicalSunSign) {
        this.astrologicalSunSign = astrologicalSunSign;
    }

    public void setAstrologicalVenusSign(AstroSign astrologicalVenusSign) {
        this.astrologicalVenusSign = astrologicalVenusSign;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setBirthTime(String birthTime) {
        this.birthTime = birthTime;
    }

    /**
     * Clearing the flag sets relationshipStatus to null rather than restoring the earlier value,
     * so a user that was CONNECTED, then blocked and unblocked, no longer reports as connected.
     */
    public void setBlocked(boolean blocked) {
        this.relationshipStatus = blocked ? "BLOCKED" : null;
    }

    public void setChatSuggestionLanguage(String chatSuggestionLanguage) {
        this.chatSuggestionLanguage = chatSuggestionLanguage;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setConnectedUsers(int connectedUsers) {
        this.connectedUsers = connectedUsers;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmploymentStatus(String employmentStatus) {
        this.employmentStatus = employmentStatus;
    }

    public void setEthnicity(String ethnicity) {
        this.ethnicity = ethnicity;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGenderPreference(String genderPreference) {
        this.genderPreference = genderPreference;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setKissMatching(int kissMatching) {
        this.kissMatching = kissMatching;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLookingFor(String lookingFor) {
        this.lookingFor = lookingFor;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrimaryTokens(int primaryTokens) {
        this.primaryTokens = primaryTokens;
    }

    public void setPrivateAvatarUrl(String privateAvatarUrl) {
        this.privateAvatarUrl = privateAvatarUrl;
    }

    public void setPublicAvatarUrl(String publicAvatarUrl) {
        this.publicAvatarUrl = publicAvatarUrl;
    }

    public void setRecommendationsRadius(int recommendationsRadius) {
        this.recommendationsRadius = recommendationsRadius;
    }

    public void setRelationshipStatus(String relationshipStatus) {
        this.relationshipStatus = relationshipStatus;
    }

    public void setSecondaryTokens(int secondaryTokens) {
        this.secondaryTokens = secondaryTokens;
    }

    public void setSecondaryTokensActionCount(int secondaryTokensActionCount) {
        this.secondaryTokensActionCount = secondaryTokensActionCount;
    }

    public void setSecondaryTokensActionThreshold(int secondaryTokensActionThreshold) {
        this.secondaryTokensActionThreshold = secondaryTokensActionThreshold;
    }

    public void setSexualOrientation(String sexualOrientation) {
        this.sexualOrientation = sexualOrientation;
    }

    public void setSmoking(String smoking) {
        this.smoking = smoking;
    }

    public void setSports(String sports) {
        this.sports = sports;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTattoos(String tattoos) {
        this.tattoos = tattoos;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * flags is ignored. Enum signs go out as name() strings so that signFromParcel can map them
     * back with valueOf.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(age);
        dest.writeInt(connectedUsers);
        dest.writeInt(kissMatching);
        dest.writeInt(astroMatching);
        dest.writeString(name);
        dest.writeString(status);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(gender);
        dest.writeString(genderPreference);
        dest.writeString(relationshipStatus);
        dest.writeString(publicAvatarUrl);
        dest.writeString(privateAvatarUrl);
        dest.writeString(username);
        dest.writeString(ethnicity);
        dest.writeString(language);
        dest.writeString(chatSuggestionLanguage);
        dest.writeString(music);
        dest.writeString(sports);
        dest.writeString(employmentStatus);
        dest.writeString(sexualOrientation);
        dest.writeString(smoking);
        dest.writeString(alcohol);
        dest.writeString(tattoos);
        dest.writeString(lookingFor);
        // A null sign is written as a null string, which signFromParcel turns back into a null
        // sign.
        dest.writeString(astrologicalSunSign == null ? null : astrologicalSunSign.name());
        dest.writeString(astrologicalMoonSign == null ? null : astrologicalMoonSign.name());
        dest.writeString(astrologicalVenusSign == null ? null : astrologicalVenusSign.name());
        dest.writeString(astrologicalAscendantSign == null ? null : astrologicalAscendantSign.name());
        dest.writeInt(agePreferenceMin);
        dest.writeInt(agePreferenceMax);
        dest.writeInt(primaryTokens);
        dest.writeInt(secondaryTokens);
        dest.writeInt(secondaryTokensActionCount);
        dest.writeInt(secondaryTokensActionThreshold);
        dest.writeInt(recommendationsRadius);
        // Birth date and time are kept and parcelled as raw strings, and this class never parses
        // them.
        dest.writeString(birthDate);
        dest.writeString(birthTime);
    }
}
