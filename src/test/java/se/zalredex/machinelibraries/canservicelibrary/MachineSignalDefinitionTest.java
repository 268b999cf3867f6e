/*
 * Checks MachineSignalDefinition on one 8-bit signal at bit 12 with factor 0.5 and offset -40:
 * converting between frame bytes, raw bits and physical values, copying bits in place, and looking
 * up descriptions. Bit n is bit n % 8 of byte n / 8.
 */
package se.zalredex.machinelibraries.canservicelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.BitSet;

@RunWith(RobolectricTestRunner.class)
public class MachineSignalDefinitionTest {

    private final MachineSignalDefinition def =
            new MachineSignalDefinition(0x123, CanBus.CAN1, (byte) 12, (byte) 8, 0.5f, -40f, 255, 1, 69, 5000);
    /**
     * Bits 12 to 19 of this frame are 10111010 = 186, and every other bit is zero.
     */
    private final byte[] frame = {0x00, (byte) 0xA0, 0x0B};

    @Test
    public void convertsBetweenRawBitsAndValues() {
        assertEquals(186, def.readBits(frame));
        // 186 * 0.5 - 40 = 53.0.
        assertEquals(53.0, def.getValue(frame), 0);
        // (53.3 + 40) / 0.5 = 186.6 becomes 186, so the fraction is dropped, not rounded.
        assertEquals(186, def.toCanData(53.3));
        // The bytes read as 0x01000001 = 2^24 + 1, which a float cannot hold, so no float rounding
        // may happen on the way.
        assertEquals(16777217.0, new MachineSignalDefinition(0x123, CanBus.CAN1, (byte) 0, (byte) 32, 1f, 0f,
                0xFFFFFFFFL, 1, 0, 5000).getValue(new byte[]{1, 0, 0, 1}), 0);

        BitSet bits = BitSet.valueOf(new byte[]{(byte) 0xFF, 0x0F, (byte) 0xF0});
        // 0x1BA is wider than the field. Its low eight bits, 0xBA, land in bits 12 to 19, and all
        // other bits keep their values.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xAF, (byte) 0xFB},
                def.writeBits(bits, 0x1BA).toByteArray());
    }

    @Test
    public void copiesRawBitsInPlace() {
        byte[] full = {(byte) 0xFF, (byte) 0xAF, (byte) 0xFB};
        // Only bits 12 to 19 survive, at their places.
        assertArrayEquals(frame, def.readRawBits(full));
        assertArrayEquals(full, def.writeRawBits(BitSet.valueOf(new byte[]{(byte) 0xFF, 0x0F, (byte) 0xF0}), full)
                .toByteArray());
    }

    @Test
    public void describesKnownAndUnknownIds() {
        assertEquals("Machine speed", MachineSignalDefinition.getRxSignalDesc(def.gslId));
        // An id with no entry gives "<Unknown>".
        assertEquals("<Unknown>", MachineSignalDefinition.getRxSignalDesc(14));
        assertEquals("Celsius", MachineSignalDefinition.getUnitDesc(def.unitCode));
        assertEquals("<Unknown>", MachineSignalDefinition.getUnitDesc(85));
    }
}
