package se.zalredex.machinelibraries.canservicelibrary.gfl;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * CAN-message from GFL.
 */
public class GflMsg implements Parcelable {

    /**
     * What's the message timestamp?
     */
    public final long timestamp;

    /**
     * The ID of the message
     */
    public final int frameId;

    /**
     * The message
     */
    public final byte[] msg;

    /**
     * Empty instance
     */
    public GflMsg() {
        // Zero timestamp, frame ID 0 and zero-length data.
        this(0, 0, new byte[0]);
    }

    /**
     * Creates with new data
     *
     * @param timestamp The timestamp
     * @param frameId The frameId
     * @param msg The data
     */
    public GflMsg(long timestamp, int frameId, byte[] msg) {
        this.timestamp = timestamp;
        this.frameId = frameId;
        // The array is kept as given, not copied, so later changes by the caller show through.
        this.msg = msg;
    }

    public static final Parcelable.Creator<GflMsg> CREATOR = new Parcelable.Creator<GflMsg>() {
        @Override
        public GflMsg createFromParcel(@NonNull Parcel source) {
            return new GflMsg(source);
        }

        @Override
        public @NonNull GflMsg[] newArray(int size) {
            return new GflMsg[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeInt(frameId);
        dest.writeByteArray(msg);
    }

    private GflMsg(@NonNull Parcel in) {
        timestamp = in.readLong();
        // Read order must match writeToParcel. If nothing follows the timestamp, frameId becomes
        // 0.
        frameId = in.dataAvail() > 0 ? in.readInt() : 0;
        msg = in.createByteArray();
    }

    /**
     * Define the message equality
     *
     * @param obj Other message object
     *
     * @return true if equal
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GflMsg other = (GflMsg)obj;
        if(timestamp != other.timestamp)
            return false;
        if(frameId != other.frameId)
            return false;

        // Data is compared by content, not by array identity.
        return Arrays.equals(msg, other.msg);
    }

    /**
     * Hash of the fields compared in equals, so equal messages hash alike
     */
    @Override
    public int hashCode() {
        return Objects.hash(timestamp, frameId, Arrays.hashCode(msg));
    }

    /**
     * Serialize the message
     *
     * @return String representation with timestamp, frameId and data size
     */
    @NonNull
    @Override
    public String toString() {
        // Hex is unsigned and uppercased with Locale.ROOT so output does not depend on the device
        // locale, e.g. "timestamp:10, frameId:0x18FEF1FE, DataSize:8".
        return "timestamp:" + timestamp + ", frameId:0x" + Integer.toHexString(frameId).toUpperCase(Locale.ROOT) + ", DataSize:" + msg.length;
    }
}
