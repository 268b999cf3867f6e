/*
 * Checks that DbcParser reads DBC text into MachineSignalDefinitions keyed by signal name. It
 * keeps only the signals listed for each wanted message name and tags each one with the bus passed
 * in. The same text is parsed twice, once from a file and once through a reader that never reports
 * ready, and both runs must keep the same signal names.
 */
package se.zalredex.machinelibraries.canservicelibrary.dbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import se.zalredex.machinelibraries.canservicelibrary.CanBus;
import se.zalredex.machinelibraries.canservicelibrary.MachineSignalDefinition;

@RunWith(RobolectricTestRunner.class)
public class DbcParserTest {

    /**
     * 2566844926 is 0x98FEF1FE, where bit 31 is the DBC marker for an extended identifier. The
     * parsed canId, 0x18FEF1FE, has that bit removed. Torque appears in two messages, but only the
     * one in Wanted, id 200, is asked for.
     */
    private static final String DBC = String.join("\n",
            "VERSION \"\"",
            "BO_ 2566844926 EEC1: 8 Engine",
            " SG_ Unwanted : 0|8@1+ (1,0) [0|255] \"\" Vector__XXX",
            " SG_ Skipped : 8|8@1+ (2E-3,0) [0|1] \"\" Vector__XXX",
            " SG_ EngineSpeed : 24|16@1+ (0.125,0) [0|8031.875] \"rpm\" Vector__XXX",
            "BO_ 100 Other: 8 Engine",
            " SG_ Torque : 8|8@1+ (1,-125) [-125|125] \"%\" Vector__XXX",
            "BO_ 200 Wanted: 8 Engine",
            " SG_ Torque : 8|8@1+ (1,-125) [-125|125] \"%\" Vector__XXX",
            "");

    @Test
    public void parsesWantedSignalsOfWantedMessages() throws Exception {
        File file = File.createTempFile("test", ".dbc");
        file.deleteOnExit();
        Files.writeString(file.toPath(), DBC);

        Map<String, List<String>> wanted = Map.of("EEC1", List.of("EngineSpeed", "Skipped"), "Wanted", List.of("Torque"));
        Map<String, MachineSignalDefinition> res;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            res = new DbcParser().doParse(reader, wanted, CanBus.CAN2);
        }
        // A slow stream has nothing ready before its first bytes arrive.
        BufferedReader slow = new BufferedReader(new StringReader(DBC) {
            @Override
            public boolean ready() {
                return false;
            }
        });
        // The parser must keep reading to the end of the stream rather than stop when ready()
        // reports false.
        assertEquals(res.keySet(), new DbcParser().doParse(slow, wanted, CanBus.CAN2).keySet());

        assertEquals(2, res.size());
        // Skipped is requested, yet it must be absent from the result.
        assertFalse(res.containsKey("Skipped"));
        MachineSignalDefinition speed = res.get("EngineSpeed");
        assertEquals(0x18FEF1FE, speed.canId);
        assertEquals(CanBus.CAN2, speed.canBus);
        assertEquals(24, speed.bitPos);
        assertEquals(16, speed.bitLen);
        assertEquals(0.125f, speed.factor, 0);
        // maxVal comes from the declared range, not the bit length: (8031.875 - 0) / 0.125 =
        // 64255, where 16 bits would allow 65535.
        assertEquals(64255, speed.maxVal);
        // The ids 1001 and 1002 follow the order in which the kept signals appear in the text.
        assertEquals(1001, speed.gslId);
        MachineSignalDefinition torque = res.get("Torque");
        assertEquals(200, torque.canId);
        assertEquals(-125f, torque.offset, 0);
        // (125 - (-125)) / 1 = 250.
        assertEquals(250, torque.maxVal);
        assertEquals(1002, torque.gslId);
    }
}
