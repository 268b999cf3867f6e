package se.zalredex.machinelibraries.canservicelibrary.gfl;

parcelable GflHandler;
