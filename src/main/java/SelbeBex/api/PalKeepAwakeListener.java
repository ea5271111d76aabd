package SelbeBex.api;

/** Held by a listening VoIP transaction that may need to keep the device awake. */
public interface PalKeepAwakeListener {
}
