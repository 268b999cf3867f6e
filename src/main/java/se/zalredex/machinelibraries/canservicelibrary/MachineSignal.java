/*
 * Holds one reading of a CAN signal: its physical value and the time of the frame it came from.
 * Instances are immutable and Parcelable, so a reading can cross a binder between the CAN service
 * and its clients. writeToParcel and the private Parcel constructor are the two halves of that
 * transfer and must agree on field order.
 */
package se.zalredex.machinelibraries.canservicelibrary;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * The value read from a signal, returned from the CAN service.
 */
public class MachineSignal implements Parcelable {

    /**
     * The physical value of the signal
     */
    public final double value;

    /**
     * The time of the frame the value came from
     */
    public final long timestamp;

    /**
     * Creates instance with provided params
     *
     * @param value The value
     * @param timestamp The timestamp
     */
    public MachineSignal(double value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    /**
     * Android rebuilds instances on the receiving side through this field, so it must stay public,
     * static and named CREATOR.
     */
    public static final Parcelable.Creator<MachineSignal> CREATOR = new Parcelable.Creator<MachineSignal>() {
        @Override
        public MachineSignal createFromParcel(@NonNull Parcel source) {
            return new MachineSignal(source);
        }

        @Override
        public @NonNull MachineSignal[] newArray(int size) {
            return new MachineSignal[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The value goes first, then the timestamp. The private constructor reads them back in
        // this order, so changing one side alone swaps the fields.
        dest.writeDouble(value);
        dest.writeLong(timestamp);
    }

    private MachineSignal(@NonNull Parcel in) {
        value = in.readDouble();
        timestamp = in.readLong();
    }
}
