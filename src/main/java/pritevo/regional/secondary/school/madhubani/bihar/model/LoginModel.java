/*
 * Holds one student's login record as public string fields and lets Android pass it between
 * components as a Parcelable. The parcel constructor and writeToParcel handle the same six strings
 * in the same order, so both must change together.
 */
package pritevo.regional.secondary.school.madhubani.bihar.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginModel implements Parcelable {

    public String loginId;
    public String studentId;
    public String studentName;
    public String className;
    public String sectionName;
    public String institutionName;

    public LoginModel() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them; if either side is reordered, every
     * later value lands in the wrong field.
     */
    protected LoginModel(Parcel in) {
        loginId = in.readString();
        studentId = in.readString();
        studentName = in.readString();
        className = in.readString();
        sectionName = in.readString();
        institutionName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(loginId);
        dest.writeString(studentId);
        dest.writeString(studentName);
        dest.writeString(className);
        dest.writeString(sectionName);
        dest.writeString(institutionName);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild single instances and arrays from a parcel.
     */
    public static final Creator<LoginModel> CREATOR = new Creator<LoginModel>() {
        @Override
        public LoginModel createFromParcel(Parcel in) {
            return new LoginModel(in);
        }

        @Override
        public LoginModel[] newArray(int size) {
            return new LoginModel[size];
        }
    };
}
