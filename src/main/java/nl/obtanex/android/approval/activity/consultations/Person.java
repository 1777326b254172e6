/*
 * Person carries a uuid and a first and last name, filled either from JSON through the serialized
 * field names or from an Android Parcel, so it can be passed between components as a Parcelable.
 * Its identity rests on the uuid alone: names play no part in equals or hashCode.
 */
package nl.obtanex.android.approval.activity.consultations;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * A person identified by a uuid, with first and last name.
 */
public class Person implements Parcelable {

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    /**
     * Reads the three strings in the same order writeToParcel writes them (uuid, first name, last
     * name); changing one order without the other mixes up the fields.
     */
    public Person(final Parcel pParcel) {
        this.uuid = pParcel.readString();
        this.firstName = pParcel.readString();
        this.lastName = pParcel.readString();
    }

    public Person(final String uuid, final String firstName, final String lastName) {
        this.uuid = uuid;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written, so no content flags are
        // reported.
        return 0;
    }

    /**
     * Two persons are equal when their uuids match, ignoring case.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Person)) {
            return false;
        }
        final Person otherPerson = (Person) other;
        return this.getUuid().equalsIgnoreCase(otherPerson.getUuid());
    }

    /**
     * Matches equals: the uuid, ignoring case.
     */
    @Override
    public int hashCode() {
        // Lowercasing with Locale.ROOT keeps the hash independent of the device locale, so "ABC"
        // and "abc", which equals treats as the same person, give the same hash.
        return this.getUuid().toLowerCase(Locale.ROOT).hashCode();
    }

    public String getUuid() {
        return this.uuid;
    }

    @Override
    public void writeToParcel(final Parcel pDest, final int pFlags) {
        pDest.writeString(this.uuid);
        pDest.writeString(this.firstName);
        pDest.writeString(this.lastName);
    }

    /**
     * Android uses CREATOR to rebuild Person objects and arrays from a Parcel; single objects go
     * through the Parcel constructor.
     */
    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        @Override
        public Person createFromParcel(final Parcel pParcel) {
            return new Person(pParcel);
        }

        @Override
        public Person[] newArray(final int pSize) {
            return new Person[pSize];
        }
    };
}
