/*
 * Carries a CAN bus plus instance, id and type values as a final-field handle that can be passed
 * as a Parcelable. writeToParcel and the private Parcel constructor must handle the same fields in
 * the same order, and CREATOR rebuilds instances through that constructor.
 */
package se.zalredex.machinelibraries.canservicelibrary.gfl;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import se.zalredex.machinelibraries.canservicelibrary.CanBus;

/**
 * Handler returned from GFL.
 */
public class GflHandler implements Parcelable {

    /**
     * The CAN bus
     */
    public final CanBus bus;

    /**
     * The instance
     */
    public final int instance;

    /**
     * The ID
     */
    public final int id;

    /**
     * The type
     */
    public final int type;

    /**
     * Creates instance with provided params
     *
     * @param instance The instance
     * @param bus The {@link CanBus}
     */
    public GflHandler(int instance, CanBus bus, int id, int type) {
        this.bus = bus;
        this.instance = instance;
        this.id = id;
        this.type = type;
    }

    public static final Parcelable.Creator<GflHandler> CREATOR = new Parcelable.Creator<GflHandler>() {
        @Override
        public GflHandler createFromParcel(Parcel source) {
            return new GflHandler(source);
        }

        @Override
        public @NonNull GflHandler[] newArray(int size) {
            return new GflHandler[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The field order here is the parcel layout: bus, instance, id, type.
        dest.writeParcelable(bus, flags);
        dest.writeInt(instance);
        dest.writeInt(id);
        dest.writeInt(type);
    }

    private GflHandler(@NonNull Parcel in) {
        // Uses CanBus's class loader so the bus value can be rebuilt on the receiving side.
        bus = in.readParcelable(CanBus.class.getClassLoader());
        instance = in.readInt();
        id = in.readInt();
        type = in.readInt();
    }

    @NonNull
    @Override
    public String toString() {
        // Joins the bus name and the three ints with colons, so bus must be non-null here.
        return bus.name() + ":" + instance + ":" + id + ":" + type;
    }
}
