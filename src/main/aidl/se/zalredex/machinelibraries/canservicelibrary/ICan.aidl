package se.zalredex.machinelibraries.canservicelibrary;

import se.zalredex.machinelibraries.canservicelibrary.CanBus;
import se.zalredex.machinelibraries.canservicelibrary.MachineSignal;
import se.zalredex.machinelibraries.canservicelibrary.MachineSignalDefinition;
import se.zalredex.machinelibraries.canservicelibrary.gfl.GflHandler;
import se.zalredex.machinelibraries.canservicelibrary.gfl.GflMsg;

/**
 * The binder interface between this library and the CAN service app.
 */
interface ICan {
    MachineSignal readSignal(int signalHandle);
    boolean writeSignal(int signalHandle, double signalValue);
    int setupRxSignal(in MachineSignalDefinition rxSignal);
    int setupTxSignal(in MachineSignalDefinition txSignal);
    GflHandler registerFrameRange(in CanBus canBus, int identifier, boolean extended, int mask, byte queueSize);
    GflMsg readGflMsg(in GflHandler gflHandler);
    boolean writeFrame(in CanBus canBus, int identifier, boolean extended, in byte[] data);
    boolean unregisterFrame(in GflHandler gflHandler);
    MachineSignalDefinition getRxSignalDefinition(int signalHandle);
    MachineSignalDefinition getTxSignalDefinition(int signalHandle);
    long getBusFrameCount(in CanBus bus);
    long getRxSignalFrameCount(int signalHandle);
    boolean resetBusFrameCount(in CanBus bus);
    boolean resetRxSignalFrameCount(int signalHandle);
}
