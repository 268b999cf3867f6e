package se.zalredex.machinelibraries.canservicelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import se.zalredex.machinelibraries.canservicelibrary.gfl.GflException;
import se.zalredex.machinelibraries.canservicelibrary.gfl.GflHandler;
import se.zalredex.machinelibraries.canservicelibrary.gfl.GflMsg;

/**
 * Main class for the CanManager library. Provides methods to register or retrieve signals and frames.
 * Also contains a number of useful constants.
 * 
 *
 */
public class CanManager {
	/**
	 * Empty signal returned when accessing the CanManager service fails.
	 */
	public static final MachineSignal EMPTY_SIGNAL = new MachineSignal(0.0, 0);
	/**
	 * Empty definition returned when accessing the CanManager service fails.
	 */
	public static final MachineSignalDefinition EMPTY_DEFINITION = new MachineSignalDefinition();
	/**
	 * Empty frame returned when accessing the CanManager service fails.
	 */
	public static final GflMsg EMPTY_FRAME = new GflMsg();
	
	
	/**
	 * Mask for a single 29-bit extended CAN-bus identifier.
	 */
	private static final int SINGLE_ID_CAN_MASK = (1<<29)-1;
	
	
	private static final String TAG = "CanManager";
	
	private final Context mContext;
	/**
	 * An explicit component. The package and class names must match the service exactly, or the
	 * bind never connects.
	 */
	private final Intent BIND_INTENT = new Intent().setClassName("se.zalredex.machineservices", "se.zalredex.machineservices.canservice.CanService");
	
	/**
	 * Not final, because a disconnect replaces it with a new closed latch.
	 */
	private CountDownLatch canServiceLatch = new CountDownLatch(1);
	
	/**
	 * Callbacks are dispatched to new threads. If they ran on the same thread that blocks in
	 * waitForBind, the latch could not open until the wait had already timed out.
	 */
	private final Executor canConnectionExecutor = new ThreadPerTaskExecutor();
	
	/**
	 * Create a new instance of the CanManager.
	 * @param context The caller context, used to bind to the CanManager service.
	 */
	public CanManager(Context context){
		Log.d(TAG, "Created CanManager");
		mContext = context;
		
		// Binding is asynchronous. Calls made right after construction block in waitForBind for up
		// to two seconds, or fail at once if they only check isConnected.
		bindGsl();
	}
	
	/**
	 * Read the latest value from a signal
	 * @param signalHandle The signalHandle of the signal to read
	 * @return the signal with the specified signalHandle
	 */
	public MachineSignal readSignal(int signalHandle){
		// The shared EMPTY_SIGNAL instance is returned on timeout or RPC failure, so callers can
		// detect failure by identity.
		MachineSignal s = EMPTY_SIGNAL;
		if (waitForBind()){
			try {
				s = mCanBinder.readSignal(signalHandle);
			} catch (RemoteException _ignore) { // Ignore
			}
		}
		
		return s;
	}

	/**
	 * Writes a value to the specified signal
	 * @param signalHandle The signalHandle of the signal to write
	 * @param signalValue The new value of the signal 
	 * @return true if the signal was successfully written, false if something went wrong.
	 */
	public boolean writeSignal(int signalHandle, double signalValue){
		// False covers a bind timeout, a RemoteException and a service-side refusal alike. Callers
		// cannot tell these apart.
		boolean success = false;
		
		if (waitForBind()){
			try {
				success = mCanBinder.writeSignal(signalHandle, signalValue);
			} catch (RemoteException _ignore) { // Ignore
			}
		}	

		return success;
	}
	
	/**
	 * Setup a new RX-signal. Note that this function will fail if a signal with the same handle
	 * already exists. The handle value has to be a locally unique identifier.
	 * @param rxSignal The new signal to setup
	 * @return The handle of the created signal or -1 if something went wrong with the RPC call.
	 * @throws MachineSignalException
	 */
	public int setupRxSignal(MachineSignalDefinition rxSignal) throws MachineSignalException{
		int res = -1;
		if (waitForBind()){
			try {
				res = mCanBinder.setupRxSignal(rxSignal);
			} catch (RemoteException _ignore) { // Ignore
			}
			// -2 and -3 are the only codes turned into exceptions. -1 means a timeout or a failed
			// RPC, and any other value is returned as the handle.
			if ( res == -2 )
				throw new MachineSignalException("RxSignal already defined");
			if ( res == -3 )
				throw new MachineSignalException("CanId for RxSignal outside of allowed range");
		}	
		return res;
	}
	
	/**
	 * Setup a new TX-signal.
	 * Note that this function will fail if a signal with the same handle
	 * already exists. The handle value has to be a locally unique identifier.
	 * @param txSignal The new signal to setup.
	 * @return The handle of the created signal or -1 if something went wrong with the RPC call.
	 * @throws MachineSignalException
	 */
	public int setupTxSignal(MachineSignalDefinition txSignal) throws MachineSignalException{
		int res = -1;
		if (waitForBind()){
			try {
				res = mCanBinder.setupTxSignal(txSignal);
			} catch (RemoteException _ignore) { // Ignore
			}
			if ( res == -2 )
				throw new MachineSignalException("TxSignal already defined");
			if ( res == -3 )
				throw new MachineSignalException("CanId for TxSignal outside of allowed range");
		}	
		
		return res;
	}

	/**
	 * Register interest in one single CAN frame.
	 * @param canBus The CAN bus to listen on
	 * @param identifier 11 or 29 bit standard CAN identifier
	 * @param extended 'true' if identifier is 29 bit extended frame or 'false' if identifier is 11 bit standard frame
	 * @param queueSize maximum number of frames to queue internaly
	 * @return a GflHandler for interaction with registered the frame. If something goes wrong, null is returned.
	 */
	public GflHandler registerFrame(CanBus canBus, int identifier, boolean extended, byte queueSize) {
		// All 29 bits are set to 1 (0x1FFFFFFF), so every identifier bit must match exactly and
		// only this one ID is registered.
		return registerFrameRange(canBus, identifier, extended, SINGLE_ID_CAN_MASK, queueSize);
	}
	
	/**
	 * Register interest in an entire range of frames.
	 * @param canBus The CAN bus to listen on
	 * @param identifier 11 or 29 bit standard CAN identifier
	 * @param extended 'true' if identifier is 29 bit extended frame or 'false' if identifier is 11 bit standard frame
	 * @param mask contains 1's where the identifier should match exactly and 0's where anything except 0 is acceptable
	 * @param queueSize maximum number of frames to queue internally
	 * @return a GflHandler for interaction with registered frames. If something goes wrong, null is returned.
	 */
	public GflHandler registerFrameRange(CanBus canBus, int identifier, boolean extended, int mask, byte queueSize){
		if (waitForBind()){
			try {
				return mCanBinder.registerFrameRange(canBus, identifier, extended, mask, queueSize);
			} catch (RemoteException _ignore) { // Ignore
			}
		}
		// Reached on a bind timeout or a RemoteException.
		return null;
	}
	
	/**
	 * Wait for a CAN frame to arrive.
	 * @param gflHandler the GflHandler registered with some frames.
	 * @return the latest frame to arrive.
	 * @throws GflException
	 */
	public GflMsg readGflMsg(GflHandler gflHandler) throws GflException{
		// Unlike the setup, read and write calls, this does not wait for the bind. Before the
		// first connect it throws immediately.
		if ( isConnected() ){
			try {
				return mCanBinder.readGflMsg(gflHandler);
			} catch (RemoteException e) {
				throw new GflException("Failed to reach Gfl service");
			}
		}else
			throw new GflException("Gfl service not connected");
	}
	
	/** Write a frame to the specified can bus.
	 * @param canBus The CAN bus to write to.
	 * @param identifier 11 or 29 bit standard CAN identifier
	 * @param extended 'true' if identifier is 29 bit extended frame or 'false' if identifier is 11 bit standard frame
	 * @param data the frame data
	 * @return false if something goes wrong.
	 */
	public boolean writeFrame(CanBus canBus,
							   int identifier,
							   boolean extended,
							   byte[] data ){
		boolean success = false;
		if (waitForBind()){
			try {
				success = mCanBinder.writeFrame(canBus, identifier, extended, data);
			} catch (RemoteException _ignore) { // Ignore
			}
		}
		return success;
	}
	
	/**
	 * Unregister a list of frames with the owner specified by the gflHandler
	 * parameter. 
	 * @param gflHandler Handler specifying the owner of the frames
	 * @return true if successful
	 */
	public boolean unregisterFrame(GflHandler gflHandler){
		// Like the other query and reset methods below, this checks the binder without waiting.
		// Immediately after construction it returns the failure value.
		if ( isConnected() ){
			try {
				return mCanBinder.unregisterFrame(gflHandler);
			} catch (RemoteException e) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Retrieve the definition of an RxSignal.
	 * @param signalHandle The signalHandle of the signal to fetch
	 * @return the signal definition if successful, otherwise EMPTY_DEFINITION
	 */
	public MachineSignalDefinition getRxSignalDefinition(int signalHandle){
		if ( isConnected() ){
			try {
				return mCanBinder.getRxSignalDefinition(signalHandle);
			} catch (RemoteException e) {
				return EMPTY_DEFINITION;
			}
		}else
			return EMPTY_DEFINITION;
	}
	
	/**
	 * Retrieve the definition of a TxSignal.
	 * @param signalHandle the signalHandle of the signal to fetch
	 * @return the signal definition if successful, otherwise EMPTY_DEFINITION
	 */
	public MachineSignalDefinition getTxSignalDefinition(int signalHandle){
		if ( isConnected() ){
			try {
				return mCanBinder.getTxSignalDefinition(signalHandle);
			} catch (RemoteException e) {
				return EMPTY_DEFINITION;
			}
		}else
			return EMPTY_DEFINITION;
	}
	
	/**
	 * Get the number of frames received on a given CAN bus.
	 * @param bus the CAN bus to check
	 * @return the number of frames received or -1L if something went wrong
	 */
	public long getBusFrameCount(CanBus bus){
		if ( isConnected() ){
			try {
				return mCanBinder.getBusFrameCount(bus);
			} catch (RemoteException e) {
				return -1L;
			}
		}else
			return -1L;
	}
	
	/**
	 * Get the number of frames a given RxSignal has received.
	 * @param signalHandle The signal to check
	 * @return the number of frames received or -1L if something went wrong
	 */
	public long getRxSignalFrameCount(int signalHandle){
		if ( isConnected() ){
			try {
				return mCanBinder.getRxSignalFrameCount(signalHandle);
			} catch (RemoteException e) {
				return -1L;
			}
		}else
			return -1L;
	}
	
	/**
	 * Reset the received frame count for a given CAN bus
	 * @param bus the bus to reset
	 * @return true if successful
	 */
	public boolean resetBusFrameCount(CanBus bus){
		if ( isConnected() ){
			try {
				return mCanBinder.resetBusFrameCount(bus);
			} catch (RemoteException e) {
				return false;
			}
		}else
			return false;
	}
	
	/**
	 * Reset the received frame count for a given RxSignal
	 * @param signalHandle The signal to reset
	 * @return true if successful
	 */
	public boolean resetRxSignalFrameCount(int signalHandle){
		if ( isConnected() ){
			try {
				return mCanBinder.resetRxSignalFrameCount(signalHandle);
			} catch (RemoteException e) {
				return false;
			}
		}else
			return false;
	}
	
	
	/**
	 * Check if the library is connected to the CAN service. Useful when used
	 * outside an activity as there is no event when the service is connected.
	 * @return true if the CAN service is bound
	 */
	public boolean isConnected(){
		return (mCanBinder != null);
	}
	
	/**
	 * Waits for the service to be created before attempting RPC-calls. If the
	 * service is not connected within two seconds, false is returned.
	 */
	private boolean waitForBind(){
		try {
			long canServiceTimeout = 2;
			// The result of await is ignored. Whether the wait timed out or was interrupted, the
			// outcome is decided only by isConnected below.
			canServiceLatch.await(canServiceTimeout, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// It will show because isConnected fails.
		}
		
		// This can still be false after the latch opened, if the service disconnected in the
		// meantime.
		return isConnected();
	}
	
	/**
	 * Release the binding to the CAN service, for example when the owning activity or service is
	 * destroyed. This instance can't reach the service afterwards.
	 */
	public void unbind(){
		mContext.unbindService(mCanConnection);
		mCanBinder = null;
	}

	private void bindGsl(){
		Log.d(TAG, "Binding to CanManager using Intent: "+BIND_INTENT);
		mContext.bindService(BIND_INTENT, Context.BIND_AUTO_CREATE, canConnectionExecutor, mCanConnection);
	}

	/**
	 * Binder to the CAN service, set while the service is connected.
	 */
	private ICan mCanBinder;
	/**
	 * Callbacks run on threads from canConnectionExecutor, not on the thread that constructed this
	 * object or waits in waitForBind.
	 */
	final ServiceConnection mCanConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "Connected to CanManager service");
			// The binder must be set before the latch opens, so that threads released by countDown
			// see a non-null binder in isConnected.
			mCanBinder = ICan.Stub.asInterface(service);
			canServiceLatch.countDown();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "Lost connection to CanManager service");
			mCanBinder = null;
			// A fresh, closed latch makes later waitForBind calls block for up to two seconds
			// until a reconnect, instead of passing straight through the already opened one.
			canServiceLatch = new CountDownLatch(1);
		}
	};
	
	/**
	 * Makes sure callbacks are executed in their own thread and separated from the main thread.
	 */
	private static class ThreadPerTaskExecutor implements Executor {
		private Thread last;

		public synchronized void execute(Runnable r) {
			// Each callback gets its own short-lived thread. Nothing is pooled or reused. Each thread
			// first waits for the one before it, so a disconnect and a quick reconnect keep their order.
			final Thread previous = last;
			last = new Thread(() -> {
				try {
					if (previous != null)
						previous.join();
				} catch (InterruptedException _ignore) { // Ignore, nothing interrupts these threads
				}
				r.run();
			});
			last.start();
		}
	}
}
