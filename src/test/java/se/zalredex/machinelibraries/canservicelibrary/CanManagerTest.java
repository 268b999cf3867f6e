/*
 * Tests CanManager against the in-memory CanService. Each test binds a manager to the service's
 * binder through Robolectric, then drives signal setup, signal reads and writes, frame queues and
 * frame counters, and checks what the manager passes back. The service loops every written frame
 * back onto the same bus, so a write is checked by reading it back. One test builds a manager with
 * nothing bound, to pin down what each call returns when no service is reached.
 */
package se.zalredex.machinelibraries.canservicelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;

import se.zalredex.machineservices.canservice.CanService;
import se.zalredex.machinelibraries.canservicelibrary.gfl.GflException;
import se.zalredex.machinelibraries.canservicelibrary.gfl.GflHandler;
import se.zalredex.machinelibraries.canservicelibrary.gfl.GflMsg;

@RunWith(RobolectricTestRunner.class)
public class CanManagerTest {

    private static final ComponentName SERVICE =
            new ComponentName("se.zalredex.machineservices", "se.zalredex.machineservices.canservice.CanService");
    private static final int CAN_ID = 0x18FEF1FE;

    /** Does what Android does on the machine: binds CanManager's intent to the service. */
    private static CanManager connect(IBinder binder) {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setComponent(SERVICE);
        // Registering the binder before the manager is built lets the manager's bind request
        // resolve to it. With no registration, as in failsWithoutTheService, no service is
        // reached.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, SERVICE, binder);
        return new CanManager(application);
    }

    private static CanManager connect() {
        return connect(new CanService().onBind(null));
    }

    private static MachineSignalDefinition signal(int canId, int bitPos, int bitLen, float factor, float offset, int handle) {
        // maxVal is the largest raw value the field can hold, (1L << bitLen) - 1: 255 for 8 bits,
        // 65535 for 16. The handle becomes the definition's gslId, which a successful setup
        // returns.
        return new MachineSignalDefinition(canId, CanBus.CAN1, (byte) bitPos, (byte) bitLen, factor, offset,
                (1L << bitLen) - 1, handle, 0, 5000);
    }

    private static void writesAndReadsSignals(CanManager can) throws MachineSignalException {
        // 53.0 maps to raw (53 + 40) / 0.5 = 186, and 1000.0 to 1000 / 0.125 = 8000. Both fit
        // their fields and convert back exactly, so the reads below compare with zero tolerance.
        MachineSignalDefinition temp = signal(CAN_ID, 0, 8, 0.5f, -40f, 1);
        MachineSignalDefinition speed = signal(CAN_ID, 8, 16, 0.125f, 0f, 2);
        // Each definition is set up with the same handle on both the TX and the RX side. Handles
        // are checked per side, so neither call is refused as taken.
        for (MachineSignalDefinition def : new MachineSignalDefinition[]{temp, speed}) {
            assertEquals(def.gslId, can.setupTxSignal(def));
            assertEquals(def.gslId, can.setupRxSignal(def));
        }

        assertTrue(can.writeSignal(1, 53.0));
        assertTrue(can.writeSignal(2, 1000.0));
        // Both signals share CAN_ID. Temp still reading 53.0 after speed was written shows that a
        // write changes only its own bits in the shared frame.
        assertEquals(53.0, can.readSignal(1).value, 0);
        assertEquals(1000.0, can.readSignal(2).value, 0);
        assertTrue(can.readSignal(1).timestamp > 0);
        // Handle 3 was never set up, so the write is refused. Its definition lookup below gives
        // the empty definition, whose gslId is 0.
        assertFalse(can.writeSignal(3, 1.0));

        assertEquals(16, can.getRxSignalDefinition(2).bitLen);
        assertEquals(-40f, can.getTxSignalDefinition(1).offset, 0);
        assertEquals(CanBus.CAN1, can.getTxSignalDefinition(1).canBus);
        assertEquals(0, can.getRxSignalDefinition(3).gslId);
    }

    @Test
    public void writesAndReadsSignals() throws MachineSignalException {
        CanManager can = connect();
        writesAndReadsSignals(can);

        can.unbind();
        // Robolectric records each unbound connection, and the list must hold exactly the
        // manager's own connection, once.
        assertEquals(List.of(can.mCanConnection),
                shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections());
        assertFalse(can.isConnected());
    }

    @Test
    public void writesAndReadsSignalsAcrossParcels() throws MachineSignalException {
        ICan.Stub service = (ICan.Stub) new CanService().onBind(null);
        // This Binder only forwards transactions and has no local interface attached. Calls
        // therefore reach the service through Parcels rather than as direct Java calls, which runs
        // the same checks over the Parcelable code of every argument and result.
        writesAndReadsSignals(connect(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.onTransact(code, data, reply, flags);
            }
        }));
    }

    @Test
    public void refusesTakenHandlesAndIdsOutOfRange() throws MachineSignalException {
        CanManager can = connect();
        can.setupRxSignal(signal(CAN_ID, 0, 8, 1f, 0f, 1));
        // Handle 1 is already taken on the RX side, so this setup fails even though its canId
        // differs.
        assertThrows(MachineSignalException.class, () -> can.setupRxSignal(signal(0x100, 0, 8, 1f, 0f, 1)));
        // 0x20000000 is one past 0x1FFFFFFF, the largest 29-bit identifier.
        assertThrows(MachineSignalException.class, () -> can.setupTxSignal(signal(0x20000000, 0, 8, 1f, 0f, 2)));
    }

    @Test
    public void queuesFramesForRegisteredRanges() throws GflException {
        CanManager can = connect();
        GflHandler single = can.registerFrame(CanBus.CAN2, 0x123, false, (byte) 2);
        // Mask 0x700 compares only bits 8 to 10 of the id. 0x123 & 0x700 = 0x100 matches, while
        // 0x223 & 0x700 = 0x200 does not.
        GflHandler range = can.registerFrameRange(CanBus.CAN2, 0x100, false, 0x700, (byte) 10);

        for (byte b = 1; b <= 3; b++)
            assertTrue(can.writeFrame(CanBus.CAN2, 0x123, false, new byte[]{b}));
        can.writeFrame(CanBus.CAN2, 0x223, false, new byte[]{4});
        // Both registrations are on CAN2, so this CAN1 frame reaches neither.
        can.writeFrame(CanBus.CAN1, 0x123, false, new byte[]{5});

        // The single registration's queue holds two frames, so of 1, 2 and 3 the oldest was
        // dropped and reading starts at 2.
        GflMsg msg = can.readGflMsg(single);
        assertEquals(0x123, msg.frameId);
        assertArrayEquals(new byte[]{2}, msg.msg);
        // The set holds another instance with an equal array, so GflMsg must compare and hash by
        // timestamp, id and byte content.
        assertTrue(new HashSet<>(List.of(msg)).contains(new GflMsg(msg.timestamp, 0x123, new byte[]{2})));
        assertArrayEquals(new byte[]{3}, can.readGflMsg(single).msg);
        // An empty queue gives the shared EMPTY_FRAME instance, not null.
        assertSame(CanManager.EMPTY_FRAME, can.readGflMsg(single));

        for (byte b = 1; b <= 3; b++)
            assertArrayEquals(new byte[]{b}, can.readGflMsg(range).msg);
        assertTrue(can.unregisterFrame(range));
        // A second unregister reports false, and reading through the dropped handler gives
        // EMPTY_FRAME.
        assertFalse(can.unregisterFrame(range));
        assertSame(CanManager.EMPTY_FRAME, can.readGflMsg(range));
    }

    @Test
    public void countsAndResetsFrames() throws MachineSignalException {
        CanManager can = connect();
        can.setupRxSignal(new MachineSignalDefinition(0x10, CanBus.CAN3, (byte) 0, (byte) 8, 1f, 0f, 255, 7, 0, 5000));
        // Both frames count for CAN3, but only id 0x10 feeds signal 7.
        can.writeFrame(CanBus.CAN3, 0x10, false, new byte[]{1});
        can.writeFrame(CanBus.CAN3, 0x11, false, new byte[]{1});

        assertEquals(2, can.getBusFrameCount(CanBus.CAN3));
        assertEquals(0, can.getBusFrameCount(CanBus.CAN4));
        assertEquals(1, can.getRxSignalFrameCount(7));
        // An unknown handle gives -1, which keeps it apart from a real count of zero.
        assertEquals(-1, can.getRxSignalFrameCount(8));

        assertTrue(can.resetBusFrameCount(CanBus.CAN3));
        assertEquals(0, can.getBusFrameCount(CanBus.CAN3));
        assertTrue(can.resetRxSignalFrameCount(7));
        assertEquals(0, can.getRxSignalFrameCount(7));
        // Resetting the count of an unknown handle reports false, while resetting a bus always
        // succeeds.
        assertFalse(can.resetRxSignalFrameCount(8));
    }

    @Test
    public void failsWithoutTheService() throws MachineSignalException {
        // Nothing is registered for the service intent, so this manager never reaches a service.
        CanManager can = new CanManager(RuntimeEnvironment.getApplication());

        // Each call fails in its own way: a shared empty value, false, -1 or null. Only readGflMsg
        // throws.
        assertSame(CanManager.EMPTY_SIGNAL, can.readSignal(1));
        assertFalse(can.writeSignal(1, 1.0));
        assertEquals(-1, can.setupRxSignal(signal(CAN_ID, 0, 8, 1f, 0f, 1)));
        assertNull(can.registerFrame(CanBus.CAN1, 0x123, false, (byte) 1));
        assertFalse(can.writeFrame(CanBus.CAN1, 0x123, false, new byte[]{1}));
        assertEquals(-1, can.getBusFrameCount(CanBus.CAN1));
        assertSame(CanManager.EMPTY_DEFINITION, can.getRxSignalDefinition(1));
        assertThrows(GflException.class, () -> can.readGflMsg(new GflHandler(1, CanBus.CAN1, 0x123, 0)));
    }
}
