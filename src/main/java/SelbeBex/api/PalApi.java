/*
 * Calls into the PAL to attach or detach a user and to probe or invoke a transaction, each taking
 * a PalResult.
 */
package SelbeBex.api;

public interface PalApi {
	void attachUser (int user_id, String parameters, PalResult result);
	void probeCommand (int user_id, long transaction_id, String transaction, PalResult result);
	void detachUser (int user_id, String transaction);
	void invokeCommand (int user_id, long transaction_id, String transaction, PalResult result);
}
