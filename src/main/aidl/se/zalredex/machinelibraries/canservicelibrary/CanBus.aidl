package se.zalredex.machinelibraries.canservicelibrary;

parcelable CanBus;
