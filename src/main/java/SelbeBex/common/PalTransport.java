package SelbeBex.common;

/** A connection a Lua library keeps for its association; closed when the association ends. */
public interface PalTransport {
	void close ();
}
