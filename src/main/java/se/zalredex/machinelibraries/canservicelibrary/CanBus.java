package se.zalredex.machinelibraries.canservicelibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Used to specify which CANbus to use when reading or writing CAN signals.
 * 
 * @see CanManager
 */
public enum CanBus implements Parcelable{
	/**
	 * Constants are parceled by name, so renaming one changes what is sent across processes;
	 * reordering them does not.
	 */
	CAN1,
	CAN2,
	CAN3,
	CAN4,
	CAN5,
	CAN6;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name());
	}
	
	public static final Parcelable.Creator<CanBus> CREATOR = new Parcelable.Creator<CanBus>(){
		public CanBus createFromParcel(Parcel source){
			// valueOf throws if the received name matches no constant here.
			return CanBus.valueOf(source.readString());
		}

		@Override
		public CanBus[] newArray(int size) {
			return new CanBus[size];
		}		
	};
}
