package se.zalredex.machinelibraries.canservicelibrary.gfl;

parcelable GflMsg;
