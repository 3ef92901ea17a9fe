/*
 * Holds an id, a description and a date for one chart entry, and lets Android pass it between
 * components as a Parcel. writeToParcel and the Parcel constructor must handle the same three
 * fields in the same order. The date travels as epoch milliseconds, with -1 standing for a null
 * date.
 */
package hub.mtel.kissmatch.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ShortTermChartData implements Parcelable {
    public static final Creator<ShortTermChartData> CREATOR = new Creator<ShortTermChartData>() {
        @Override
        public ShortTermChartData createFromParcel(Parcel in) {
            return new ShortTermChartData(in);
        }

        @Override
        public ShortTermChartData[] newArray(int size) {
            return new ShortTermChartData[size];
        }
    };
    private Long id;
    private String description;
    private Date date;

    public ShortTermChartData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public Long getId() {
        return id;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used rather than writeLong because id is a boxed Long that may be null,
        // and readValue in the constructor restores it, null included.
        dest.writeValue(this.id);
        dest.writeString(this.description);
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
    }

    protected ShortTermChartData(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.description = in.readString();
        long tmpDate = in.readLong();
        // The -1 marker written for a missing date is turned back into null here, and any other
        // value becomes a Date with that millisecond time.
        this.date = tmpDate == -1 ? null : new Date(tmpDate);
    }
}
