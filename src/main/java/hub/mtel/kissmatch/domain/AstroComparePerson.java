/*
 * Describes one side of an astrological comparison request, either by celebrity ID alone or by
 * name, birth date, birth time and birth place ID. Each constructor fills one set of fields and
 * leaves the other set null.
 */
package hub.mtel.kissmatch.domain;

/**
 * Class used when making request for astrological compare.
 */
public class AstroComparePerson {

    /**
     * Boxed, so it stays null unless the celebrity constructor or setCelebrityId is used, rather
     * than defaulting to zero.
     */
    private Long celebrityId;

    private String name;
    private String birthDate;
    private String birthTime;
    private Long birthPlace;

    public AstroComparePerson() {}

    public AstroComparePerson(String name, String birthDate, String birthTime, Long birthPlace) {
        this.name = name;
        this.birthDate = birthDate;
        this.birthTime = birthTime;
        this.birthPlace = birthPlace;
    }

    /**
     * The long argument is autoboxed into celebrityId, and every birth field is left null.
     */
    public AstroComparePerson(long celebrityId) {
        this.celebrityId = celebrityId;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public Long getBirthPlace() {
        return birthPlace;
    }

    public String getBirthTime() {
        return birthTime;
    }

    public Long getCelebrityId() {
        return celebrityId;
    }

    public String getName() {
        return name;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setBirthPlace(Long birthPlace) {
        this.birthPlace = birthPlace;
    }

    public void setBirthTime(String birthTime) {
        this.birthTime = birthTime;
    }

    public void setCelebrityId(Long celebrityId) {
        this.celebrityId = celebrityId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
