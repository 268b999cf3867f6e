/*
 * Checked exception that carries only a caller-supplied message.
 */
package se.zalredex.machinelibraries.canservicelibrary;

public class MachineSignalException extends Exception
{
	public MachineSignalException(String errorMessage) {
        super(errorMessage);
    }
}
