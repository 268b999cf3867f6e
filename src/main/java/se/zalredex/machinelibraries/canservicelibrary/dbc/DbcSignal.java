/*
 * Holds one signal line from a dbc file, read from a Matcher already matched against DbcParser's
 * signal pattern; groups are chosen by DbcParser.Signal ordinals, and the numeric fields are
 * parsed into ints and floats.
 */
package se.zalredex.machinelibraries.canservicelibrary.dbc;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.regex.Matcher;

public class DbcSignal {
    public final String name;
    public final int startBit;
    public final int length;
    public final float scale;
    public final float offset;
    public final float min;
    public final float max;
    public final String unit;
    public final String receiver;

    // Parse signal
    public DbcSignal(Matcher signal) {
        name = signal.group(DbcParser.Signal.NAME.ordinal());

        // The pattern makes these groups mandatory, so a found match always supplies them;
        // requireNonNull only guards a Matcher that did not match.
        startBit = Integer.parseInt(Objects.requireNonNull(signal.group(DbcParser.Signal.START_BIT.ordinal())));

        length = Integer.parseInt(Objects.requireNonNull(signal.group(DbcParser.Signal.LENGTH.ordinal())));

        // Float.parseFloat also accepts the 1E-n form that the pattern allows, so 1E-3 becomes
        // 0.001.
        scale = Float.parseFloat(Objects.requireNonNull(signal.group(DbcParser.Signal.SCALE.ordinal())));

        offset = Float.parseFloat(Objects.requireNonNull(signal.group(DbcParser.Signal.OFFSET.ordinal())));

        min = Float.parseFloat(Objects.requireNonNull(signal.group(DbcParser.Signal.MIN.ordinal())));

        max = Float.parseFloat(Objects.requireNonNull(signal.group(DbcParser.Signal.MAX.ordinal())));

        // The unit is empty when the quotes hold nothing; the receiver takes the rest of the line.
        unit = signal.group(DbcParser.Signal.UNIT.ordinal());

        receiver = signal.group(DbcParser.Signal.RECEIVER.ordinal());
    }

    @NonNull
    @Override
    public String toString() {
        return "Signal{" +
                "name='" + name + '\'' +
                ", startBit=" + startBit +
                ", length=" + length +
                ", scale=" + scale +
                ", offset=" + offset +
                ", min=" + min +
                ", max=" + max +
                ", unit='" + unit + '\'' +
                ", receiver='" + receiver + '\'' +
                '}';
    }
}
