/*
 * Pairs a UserSettings object with a list of integer radius options so both can be passed around
 * as one value. The constructor and setters keep the references they are given without copying
 * them, so a caller's later change to the list shows up here.
 */
package hub.mtel.kissmatch.domain;

import java.util.List;

public class UserSettingsWrapper {
    private UserSettings userSettings;
    private List<Integer> radiusList;

    public UserSettingsWrapper(UserSettings userSettings, List<Integer> radiusList) {
        this.userSettings = userSettings;
        this.radiusList = radiusList;
    }

    public List<Integer> getRadiusList() {
        return radiusList;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setRadiusList(List<Integer> radiusList) {
        this.radiusList = radiusList;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }
}
