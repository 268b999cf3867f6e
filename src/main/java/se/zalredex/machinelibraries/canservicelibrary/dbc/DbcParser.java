/*
 * Reads a dbc file line by line and turns the requested signals into MachineSignalDefinition
 * objects. doParse first tests each line against a whole-line pattern. It then reads capture
 * groups through the compiled patterns' matchers, and DbcMessage and DbcSignal look those groups
 * up by the ordinals of the nested enums. A message line becomes current only when its name is
 * requested, and the signal lines after it are kept only if they are listed for that message.
 */
package se.zalredex.machinelibraries.canservicelibrary.dbc;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.zalredex.machinelibraries.canservicelibrary.CanBus;
import se.zalredex.machinelibraries.canservicelibrary.MachineSignalDefinition;

/*
  Parse signals from a CAN bus dbc file
 */
public class DbcParser {
    private static final String TAG = "DbcParser";
    private static final int MAX_SIGNALS_PER_BUS = 1000;

    // These are regex groups enums
    enum Message {
        /**
         * Ordinal 0 stands for group 0, the whole match, so each later ordinal equals its capture
         * group in messageExpr; reordering the constants shifts every field.
         */
        ALL,
        CAN_ID,
        NAME,
        LENGTH,
        SENDER,
    }
    enum Signal {
        /**
         * Uses the same scheme for signalExpr: SCALE through MAX are groups 4 to 7, so
         * signedIntOrDec must hold exactly one capture group or the numbering shifts.
         */
        ALL,
        NAME,
        START_BIT,
        LENGTH,
        SCALE,
        OFFSET,
        MIN,
        MAX,
        UNIT,
        RECEIVER
    }

    /**
     * Accepts numbers such as -0.5, 0.125, 8, -40 or 1E-3 as one capture group.
     */
    private final String signedIntOrDec = "(-\\d+\\.\\d+|\\d+\\.\\d+|\\d+|-\\d+|1E-\\d+)";

    /**
     * Matches e.g. BO_ 2566844926 EEC1: 8 Engine, giving the id, the name, the length and the rest
     * of the line as the sender.
     */
    private final String messageExpr = "BO_\\s+(\\d+)\\s+(\\w+):\\s+(\\d+)\\s*(.*)";
    private final String signalExpr =
            "\\h+SG_\\s+(\\w+)\\s+:\\s+(\\d+)\\|(\\d+)@1\\+\\s+\\(" +
            signedIntOrDec + "," + signedIntOrDec + "\\)\\s+\\[" +
            signedIntOrDec + "\\|" + signedIntOrDec + "\\]\\s+\"([^\"]*)\"\\s+(.*)";

    final Pattern messagePattern = Pattern.compile(messageExpr);
    final Pattern signalPattern = Pattern.compile(signalExpr);

    public boolean isMessage(String line) {
        return Pattern.matches(messageExpr, line);
    }

    public boolean isSignal(String line) {
        return Pattern.matches(signalExpr, line);
    }

    public Matcher matchMessage(String line) {
        return messagePattern.matcher(line);
    }

    public Matcher matchSignal(String line) {
        return signalPattern.matcher(line);
    }

    public Map<String, MachineSignalDefinition> doParse(BufferedReader bufferedReader, Map<String,List<String>> messages, CanBus bus) {
        int numLines = 0;
        int numMessages = 0;
        DbcMessage currentDbcMessage = null;
        List<String> signalFilter = null;
        int signals = 0;
        int numSignals = 0;

        // Counts the requested signals across all messages; doParse stops reading once it has
        // found this many.
        for (List<String> sigs: messages.values()) {
            numSignals += sigs.size();
        }

        Map<String, MachineSignalDefinition> res = new HashMap<>();

        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                numLines++;

                if (isMessage(line)) {
                    numMessages ++;
                    // Every message line clears the current message, so signals under unrequested
                    // messages are ignored.
                    currentDbcMessage = null;
                    Matcher match = matchMessage(line);
                    if (match.find()) {
                        DbcMessage dbcMessage = new DbcMessage(match);

                        if (messages.containsKey(dbcMessage.name)) {
                            Log.i(TAG, "Found message: " + dbcMessage);
                            currentDbcMessage = dbcMessage;
                            signalFilter = messages.get(dbcMessage.name);
                        }
                    }
                } else if (currentDbcMessage != null && isSignal(line)) {
                    Matcher match = matchSignal(line);
                    if (match.find()) {
                        DbcSignal dbcSignal = new DbcSignal(match);

                        if (signalFilter.contains(dbcSignal.name)) {
                            Log.i(TAG, "Found signal: " + dbcSignal);
                            signals ++;
                            // IDs are bus.ordinal() * 1000 plus a running count that starts at 1;
                            // e.g. bus ordinal 2 with the third signal found gives 2003.
                            MachineSignalDefinition signalDefinition = new MachineSignalDefinition(currentDbcMessage,
                                    bus, dbcSignal, bus.ordinal() * MAX_SIGNALS_PER_BUS + signals);

                            // Results are keyed by signal name, so a repeated name under another
                            // message replaces the earlier entry but still adds to the count.
                            res.put(dbcSignal.name, signalDefinition);

                            if (signals == numSignals) {
                                // No need to continue
                                break;
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A read error ends parsing, and whatever was collected so far is still returned.
            Log.e(TAG, "Exception parsing dbc file: "+ e.getMessage());
        }

        Log.i(TAG, "Done with " + numLines + " lines got " + numMessages +
                " messages and " + signals + " signals");
        return res;
    }
}
