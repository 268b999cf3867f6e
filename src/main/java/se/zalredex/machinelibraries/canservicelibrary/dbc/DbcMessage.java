/*
 * Holds one message header from a dbc file, built from a Matcher that has already matched
 * DbcParser's message pattern; capture groups are picked by DbcParser.Message ordinals, and the
 * identifier is trimmed to 29 bits.
 */
package se.zalredex.machinelibraries.canservicelibrary.dbc;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.regex.Matcher;

public class DbcMessage {
    public final int canId;
    public final String name;
    public final int length;
    public final String sender;

    // Parse message
    public DbcMessage(Matcher message) {
        long foundId = Long.parseLong(Objects.requireNonNull(message.group(DbcParser.Message.CAN_ID.ordinal())));
        // Keeps the low 29 bits, the width of an extended CAN identifier, and drops the flag bits
        // above them; e.g. 2566844926 (0x98FEF1FE) becomes 0x18FEF1FE.
        canId = (int) (0x1FFFFFFFL & foundId);

        name = message.group(DbcParser.Message.NAME.ordinal());

        length = Integer.parseInt(Objects.requireNonNull(message.group(DbcParser.Message.LENGTH.ordinal())));

        sender = message.group(DbcParser.Message.SENDER.ordinal());
    }

    @NonNull
    @Override
    public String toString() {
        return "Message{" +
                "canId=" + String.format("0x%08X", canId) +
                ", name='" + name + '\'' +
                ", length=" + length +
                ", sender='" + sender + '\'' +
                '}';
    }
}
