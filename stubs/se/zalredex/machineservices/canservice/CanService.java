package se.zalredex.machineservices.canservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import se.zalredex.machinelibraries.canservicelibrary.CanBus;
import se.zalredex.machinelibraries.canservicelibrary.CanManager;
import se.zalredex.machinelibraries.canservicelibrary.ICan;
import se.zalredex.machinelibraries.canservicelibrary.MachineSignal;
import se.zalredex.machinelibraries.canservicelibrary.MachineSignalDefinition;
import se.zalredex.machinelibraries.canservicelibrary.gfl.GflHandler;
import se.zalredex.machinelibraries.canservicelibrary.gfl.GflMsg;

/**
 * Stand-in for the machine's CAN service, a separate app that owns the CAN buses and is not part
 * of this library. It serves ICan over an in-memory loopback bus: a frame written on a bus is
 * received on that same bus. Used by the tests only.
 */
public class CanService extends Service {

    private static final int MAX_CAN_ID = 0x1FFFFFFF;
    private static final long READ_TIMEOUT_MS = 1000;

    /** An RX signal with the last frame it took. */
    private static class RxSignal {
        final MachineSignalDefinition def;
        byte[] data;
        long time;
        long frameCount;

        RxSignal(MachineSignalDefinition def) {
            this.def = def;
        }
    }

    /** A registered frame range with its queue. */
    private static class Registration {
        final CanBus bus;
        final int id;
        final int mask;
        final int queueSize;
        final ArrayDeque<GflMsg> queue = new ArrayDeque<>();

        Registration(CanBus bus, int id, int mask, int queueSize) {
            this.bus = bus;
            this.id = id;
            this.mask = mask;
            this.queueSize = queueSize;
        }
    }

    private final Object lock = new Object();
    private final Map<Integer, RxSignal> rxSignals = new HashMap<>();
    private final Map<Integer, MachineSignalDefinition> txSignals = new HashMap<>();
    /** The frame that the TX signals of one bus and canId share, keyed "bus:canId". */
    private final Map<String, BitSet> txFrames = new HashMap<>();
    private final Map<Integer, Registration> registrations = new HashMap<>();
    private final Map<CanBus, Long> busFrameCounts = new EnumMap<>(CanBus.class);
    private int nextInstance = 1;

    private final ICan.Stub binder = new ICan.Stub() {
        @Override
        public MachineSignal readSignal(int signalHandle) {
            synchronized (lock) {
                RxSignal rx = rxSignals.get(signalHandle);
                if (rx == null || rx.data == null)
                    return CanManager.EMPTY_SIGNAL;
                return new MachineSignal(rx.def.getValue(rx.data), rx.time);
            }
        }

        @Override
        public boolean writeSignal(int signalHandle, double signalValue) {
            synchronized (lock) {
                MachineSignalDefinition def = txSignals.get(signalHandle);
                if (def == null)
                    return false;
                BitSet frame = txFrames.computeIfAbsent(def.canBus + ":" + def.canId, k -> new BitSet(64));
                def.writeBits(frame, def.toCanData(signalValue));
                receive(def.canBus, def.canId, Arrays.copyOf(frame.toByteArray(), 8));
                return true;
            }
        }

        @Override
        public int setupRxSignal(MachineSignalDefinition rxSignal) {
            synchronized (lock) {
                int error = check(rxSignals, rxSignal);
                if (error != 0)
                    return error;
                rxSignals.put(rxSignal.gslId, new RxSignal(rxSignal));
                return rxSignal.gslId;
            }
        }

        @Override
        public int setupTxSignal(MachineSignalDefinition txSignal) {
            synchronized (lock) {
                int error = check(txSignals, txSignal);
                if (error != 0)
                    return error;
                txSignals.put(txSignal.gslId, txSignal);
                return txSignal.gslId;
            }
        }

        @Override
        public GflHandler registerFrameRange(CanBus canBus, int identifier, boolean extended, int mask, byte queueSize) {
            synchronized (lock) {
                int instance = nextInstance++;
                registrations.put(instance, new Registration(canBus, identifier, mask, queueSize));
                return new GflHandler(instance, canBus, identifier, extended ? 1 : 0);
            }
        }

        @Override
        public GflMsg readGflMsg(GflHandler gflHandler) {
            synchronized (lock) {
                Registration reg = registrations.get(gflHandler.instance);
                if (reg == null)
                    return CanManager.EMPTY_FRAME;
                long end = System.currentTimeMillis() + READ_TIMEOUT_MS;
                long left;
                while (reg.queue.isEmpty() && (left = end - System.currentTimeMillis()) > 0) {
                    try {
                        lock.wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                GflMsg msg = reg.queue.poll();
                return msg == null ? CanManager.EMPTY_FRAME : msg;
            }
        }

        @Override
        public boolean writeFrame(CanBus canBus, int identifier, boolean extended, byte[] data) {
            synchronized (lock) {
                receive(canBus, identifier, data.clone());
                return true;
            }
        }

        @Override
        public boolean unregisterFrame(GflHandler gflHandler) {
            synchronized (lock) {
                return registrations.remove(gflHandler.instance) != null;
            }
        }

        @Override
        public MachineSignalDefinition getRxSignalDefinition(int signalHandle) {
            synchronized (lock) {
                RxSignal rx = rxSignals.get(signalHandle);
                return rx == null ? CanManager.EMPTY_DEFINITION : rx.def;
            }
        }

        @Override
        public MachineSignalDefinition getTxSignalDefinition(int signalHandle) {
            synchronized (lock) {
                return txSignals.getOrDefault(signalHandle, CanManager.EMPTY_DEFINITION);
            }
        }

        @Override
        public long getBusFrameCount(CanBus bus) {
            synchronized (lock) {
                return busFrameCounts.getOrDefault(bus, 0L);
            }
        }

        @Override
        public long getRxSignalFrameCount(int signalHandle) {
            synchronized (lock) {
                RxSignal rx = rxSignals.get(signalHandle);
                return rx == null ? -1L : rx.frameCount;
            }
        }

        @Override
        public boolean resetBusFrameCount(CanBus bus) {
            synchronized (lock) {
                busFrameCounts.put(bus, 0L);
                return true;
            }
        }

        @Override
        public boolean resetRxSignalFrameCount(int signalHandle) {
            synchronized (lock) {
                RxSignal rx = rxSignals.get(signalHandle);
                if (rx == null)
                    return false;
                rx.frameCount = 0;
                return true;
            }
        }
    };

    /** Why a setup fails: -2 when its handle is taken on that side, -3 for a canId out of range, else 0. */
    private static int check(Map<Integer, ?> side, MachineSignalDefinition def) {
        if (side.containsKey(def.gslId))
            return -2;
        if (def.canId < 0 || def.canId > MAX_CAN_ID)
            return -3;
        return 0;
    }

    /** A frame arrives on a bus: counted, taken by its RX signals and queued for its handlers. */
    private void receive(CanBus bus, int id, byte[] data) {
        long time = System.currentTimeMillis();
        busFrameCounts.merge(bus, 1L, Long::sum);
        for (RxSignal rx : rxSignals.values()) {
            if (rx.def.canBus == bus && rx.def.canId == id) {
                rx.data = data;
                rx.time = time;
                rx.frameCount++;
            }
        }
        for (Registration reg : registrations.values()) {
            if (reg.bus == bus && (id & reg.mask) == (reg.id & reg.mask)) {
                reg.queue.add(new GflMsg(time, id, data));
                while (reg.queue.size() > reg.queueSize)
                    reg.queue.poll();
            }
        }
        lock.notifyAll();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
