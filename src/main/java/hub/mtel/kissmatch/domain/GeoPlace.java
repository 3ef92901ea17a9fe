package hub.mtel.kissmatch.domain;

public class GeoPlace {

    private String division;
    private long id;
    private String name;
    private String subdivision;

    public String getDivision() {
        return division;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSubdivision() {
        return subdivision;
    }

    /**
     * Returns location string for this place.
     * Calculates location dynamically depending on the Division/SubDivision/Place combination.
     *
     * @return Place location string, or "-" if there is nothing to show
     */
    public String getLocationString() {
        // Example: name "A", division null and subdivision "B" give "A, B"; name "A", division "C"
        // and subdivision "A" give "A, C".
        final StringBuilder stringBuilder = new StringBuilder();

        if (name != null) {
            stringBuilder.append(name);
        }

        if (division != null) {
            appendValueWithComma(stringBuilder, division);
        }

        // Use subdivision only if it is different than place name
        if (subdivision != null && !subdivision.equals(name)) {
            appendValueWithComma(stringBuilder, subdivision);
        }

        // Reached when all three parts are null or empty.
        if (stringBuilder.length() == 0) {
            return "-";
        }

        return stringBuilder.toString();
    }

    /**
     * Appends given value to string builder with comma (if it is not first value)
     */
    private void appendValueWithComma(StringBuilder stringBuilder, String value) {
        // A comma is added only after a non-empty prefix, so a null or empty name never leaves a
        // leading comma.
        if (stringBuilder.length() > 0) {
            stringBuilder.append(", ");
        }

        stringBuilder.append(value);
    }

    public void setDivision(String division) {
        this.division = division;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubdivision(String subdivision) {
        this.subdivision = subdivision;
    }
}
