package se.zalredex.machinelibraries.canservicelibrary;

parcelable MachineSignal;
