package se.zalredex.machinelibraries.canservicelibrary;

parcelable MachineSignalDefinition;
