/*
 * Keeps every store of the client as process-wide static state. Most stores persist as JSON arrays
 * in <files dir>/data/<name>.json, meetings persist in a per-user SQLite database, and chats
 * persist in a separate chat database. The constructor must run first, because it sets the context
 * and the file stores. Without a context, load returns empty arrays, while save, remove and
 * getUserDatabase do nothing. Stores call load and save themselves, and the read and write methods
 * here only delegate to them. Change events go through fire to every registered listener.
 * Background tasks run one at a time on a single daemon thread, in submission order.
 */
package quatezo.android.datamodel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.contacts.PresenceInfo;
import quatezo.android.database.UserDatabase;
import quatezo.android.datamodel.dao.Databases;
import quatezo.android.datamodel.dao.chat.ChatDatabase;

/**
 * Process-wide data model. Each store is kept in memory and persisted as a JSON file in the
 * app's files dir, the meetings in the user's database; listeners registered by key are told
 * about every change.
 */
public class Data
{
	private static final String LOG_TAG = Data.class.getSimpleName();

	/**
	 * Set only by the constructor. Every persistence helper checks it, so they run without error
	 * before a Data instance exists.
	 */
	private static Context sContext;
	/**
	 * Keyed by caller-chosen strings, so adding under an existing key replaces that listener. The
	 * concurrent map lets fire iterate while other threads register or remove listeners.
	 */
	private static final Map<String, DataListener> sListeners = new ConcurrentHashMap<>();
	/**
	 * One thread means queued tasks never overlap and run in the order submitted. Being a daemon,
	 * the thread does not keep the process alive.
	 */
	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "data");
		t.setDaemon(true);
		return t;
	});

	private static final AddressBook sAddressBook = new AddressBook();
	private static final ContactGroups sContactGroups = new ContactGroups();
	private static final Presence sPresence = new Presence();
	private static final List<RichPresenceState> sRichPresenceStates = new ArrayList<>();
	/**
	 * Not final, because setMeetings, readMeetings and deleteMeetings replace the whole instance.
	 * A caller that kept an earlier getMeetings result still holds the old object.
	 */
	private static Meetings sMeetings = new Meetings();
	private static final Chats sChats = new Chats();
	private static final ChatPeers sChatPeers = new ChatPeers();
	/**
	 * The two call log stores differ only by their store name, "calllogs" versus "calllogs_acd".
	 */
	private static final CallLogs sCallLogs = new CallLogs("calllogs");
	private static final CallLogs sCallLogsAcd = new CallLogs("calllogs_acd");
	private static final UmsMessages sUmsMessages = new UmsMessages();
	private static final CallQueues sCallQueues = new CallQueues();
	private static final Devices sDevices = new Devices();
	private static final GSMCalls sGSMCalls = new GSMCalls();
	private static final List<MyNumber> sMyNumbers = new ArrayList<>();
	/**
	 * A plain HashMap, guarded by the Data class lock that getDashboard, readDashboardList and
	 * writeDashboardList all take.
	 */
	private static final Map<String, Dashboard> sDashboards = new HashMap<>();
	/** Stored lists the model keeps as they come: announcements, speeddials, codecs, features */
	private static final Map<String, JSONArray> sLists = new ConcurrentHashMap<>();
	/**
	 * Cached helper together with the file name it was opened under. The name tells
	 * getUserDatabase whether the signed-in user has changed.
	 */
	private static UserDatabase sUserDatabase;
	private static String sUserDatabaseName;
	private static ContactImageStore sContactImageStore;
	private static FileStore sFaxStore;
	private static FileStore sVoicemailStore;
	private static FileStore sRecordingStore;

	/**
	 * Writes static fields, so constructing a second Data replaces the context and all four file
	 * stores for every caller.
	 */
	public Data(Context context) {
		sContext = context;
		File dir = context.getFilesDir();
		sContactImageStore = new ContactImageStore(new File(dir, "contact_images"));
		sFaxStore = new FileStore(new File(dir, "fax"));
		sVoicemailStore = new FileStore(new File(dir, "voicemail"));
		sRecordingStore = new FileStore(new File(dir, "recording"));
	}

	static Context getContext() {
		return sContext;
	}

	/** runs the task on the model's worker thread */
	static void execute(Runnable task) {
		sExecutor.execute(task);
	}

	// ---- listeners

	public static void addListener(String key, DataListener listener) {
		sListeners.put(key, listener);
	}

	public static void removeListener(String key) {
		sListeners.remove(key);
	}

	/**
	 * Invokes the event synchronously on the caller's thread, once per listener, in the concurrent
	 * map's unspecified order. An exception from one listener propagates out, and the listeners
	 * after it are not called.
	 */
	static void fire(Consumer<DataListener> event) {
		for (DataListener l : sListeners.values())
			event.accept(l);
	}

	public static void onAddressBookLdapChanged() {
		fire(l -> l.onAddressBookLdapChange(sAddressBook.getAddressBookLdap()));
	}

	public static void onMeetingsChanged() {
		fire(DataListener::onMeetingsChange);
	}

	public static void onChatsChanged() {
		fire(DataListener::onChatsChange);
	}

	public static void onOwnPresenceChanged() {
		fire(DataListener::onOwnPresenceChange);
	}

	// ---- persistence

	private static File getFile(String name) {
		// mkdirs runs on every call so the data directory exists before a read or write. Its
		// result is ignored, because an already existing directory is the normal case.
		File dir = new File(sContext.getFilesDir(), "data");
		dir.mkdirs();
		return new File(dir, name + ".json");
	}

	/**
	 * A missing context, a missing file, a read error and invalid JSON all yield an empty array,
	 * with the last two logged. Callers therefore cannot tell an empty store from a failed read.
	 */
	static JSONArray load(String name) {
		if (sContext != null) {
			File f = getFile(name);
			if (f.exists()) {
				try {
					return new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				} catch (IOException | JSONException e) {
					ClientLog.e(LOG_TAG, "load " + name + ": " + e);
				}
			}
		}
		return new JSONArray();
	}

	/**
	 * Synchronized on the Data class, so two saves never interleave their bytes. FileOutputStream
	 * truncates the file, so each save rewrites the whole store. An IOException is logged, not
	 * rethrown.
	 */
	static synchronized void save(String name, JSONArray data) {
		if (sContext == null)
			return;
		try (FileOutputStream out = new FileOutputStream(getFile(name))) {
			out.write(data.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			ClientLog.e(LOG_TAG, "save " + name + ": " + e);
		}
	}

	/** the signed-in user's database (UserDatabase "user_<userId>.db"), null without context */
	static synchronized SQLiteDatabase getUserDatabase() {
		// The file name is derived from the current user id; for example, user id 42 gives
		// "user_42.db". When the id changes, the previous helper is closed before the new one
		// opens, so only one is held at a time. The method lock keeps two threads from opening it
		// at once.
		if (sContext == null)
			return null;
		String name = "user_" + UserInfo.getUserId() + ".db";
		if (!name.equals(sUserDatabaseName)) {
			if (sUserDatabase != null)
				sUserDatabase.close();
			sUserDatabase = new UserDatabase(sContext, name);
			sUserDatabaseName = name;
		}
		return sUserDatabase.getWritableDatabase();
	}

	/**
	 * The delete result is ignored, so a file that does not exist is not an error.
	 */
	static void remove(String name) {
		if (sContext != null)
			getFile(name).delete();
	}

	public static void migrateFromOld() {
		// Stores written by older versions live in the legacy database, which has no data this
		// model reads; only the JSON stores below are current.
		ClientLog.d(LOG_TAG, "migrateFromOld: nothing to migrate");
	}

	public static void migrateFromNew() {
		ClientLog.d(LOG_TAG, "migrateFromNew: nothing to migrate");
	}

	public static void stopPendingOperations() {
		if (sContactImageStore != null)
			sContactImageStore.cancelRequests();
	}

	// ---- address book, groups, dashboards

	public static AddressBook getAddressBook() {
		return sAddressBook;
	}

	/**
	 * Clears the in-memory book and its LDAP part, then deletes the favorites file, so a later
	 * read starts empty.
	 */
	public static void deleteAddressBook() {
		sAddressBook.clear();
		sAddressBook.getAddressBookLdap().clear();
		remove("favorites");
	}

	public static void writeFavorites() {
		sAddressBook.writeFavorites();
	}

	public static ContactGroups getContactGroups() {
		return sContactGroups;
	}

	public static void readContactGroups() {
		sContactGroups.read();
	}

	public static void writeContactGroup(ContactGroup group) {
		sContactGroups.write();
	}

	/**
	 * The store file name is taken from ContactGroups.STORE, keeping deletion in step with the
	 * name the groups use for saving.
	 */
	public static void deleteContactGroups() {
		sContactGroups.clear();
		remove(ContactGroups.STORE);
	}

	/**
	 * Never returns null: an unknown name creates an empty dashboard and registers it. That
	 * dashboard reaches disk only on the next writeDashboardList.
	 */
	public static synchronized Dashboard getDashboard(String name) {
		Dashboard d = sDashboards.get(name);
		if (d == null) {
			d = new Dashboard(name);
			sDashboards.put(name, d);
		}
		return d;
	}

	public static synchronized void readDashboardList() {
		// Clears the map first, so dashboards missing from the file disappear. A later entry with
		// the same name replaces an earlier one.
		sDashboards.clear();
		JSONArray dashboards = load("dashboards");
		for (int i = 0; i < dashboards.length(); i++) {
			Dashboard d = Dashboard.fromJson(dashboards.optJSONObject(i));
			sDashboards.put(d.getName(), d);
		}
	}

	public static synchronized void writeDashboardList() {
		// Entries are written in HashMap iteration order, so the stored order carries no meaning.
		JSONArray dashboards = new JSONArray();
		for (Dashboard d : sDashboards.values())
			dashboards.put(d.toJson());
		save("dashboards", dashboards);
	}

	// ---- contact images and file stores

	public static ContactImageStore getContactImageStore() {
		return sContactImageStore;
	}

	/**
	 * Uses the store set by the constructor, so a Data instance must exist first.
	 * stopPendingOperations, by contrast, checks for null.
	 */
	public static void readContactImages() {
		sContactImageStore.read();
	}

	public static void writeContactImages() {
		sContactImageStore.write();
	}

	public static void deleteContactImages() {
		sContactImageStore.clear();
	}

	public static FileStore getFaxStore() {
		return sFaxStore;
	}

	public static FileStore getVoicemailStore() {
		return sVoicemailStore;
	}

	public static FileStore getRecordingStore() {
		return sRecordingStore;
	}

	// ---- presence

	public static Presence getPresence() {
		return sPresence;
	}

	public static void deletePresence() {
		sPresence.clear();
	}

	/**
	 * Matches the activity ignoring case and returns the first hit, or null when none matches.
	 */
	public static RichPresenceState getRichPresenceState(String activity) {
		synchronized (sRichPresenceStates) {
			for (RichPresenceState s : sRichPresenceStates)
				if (s.activity.equalsIgnoreCase(activity))
					return s;
		}
		return null;
	}

	/**
	 * Prefers the enhanced activity and falls back to the plain activity only when the enhanced
	 * one has no state.
	 */
	public static RichPresenceState getRichPresenceStateEnhanced(PresenceInfo presenceInfo) {
		RichPresenceState s = getRichPresenceState(presenceInfo.enhancedActivity);
		return s != null ? s : getRichPresenceState(presenceInfo.getActivity());
	}

	public static List<RichPresenceState> getRichPresenceStatesList() {
		synchronized (sRichPresenceStates) {
			return new ArrayList<>(sRichPresenceStates);
		}
	}

	/** adds the state, or replaces the one with the same activity */
	public static void addRichPresenceState(RichPresenceState state) {
		// Replacement matches the activity exactly, including case. States differing only in case
		// are therefore kept side by side, and getRichPresenceState returns the earlier one.
		synchronized (sRichPresenceStates) {
			for (int i = 0; i < sRichPresenceStates.size(); i++) {
				if (sRichPresenceStates.get(i).activity.equals(state.activity)) {
					sRichPresenceStates.set(i, state);
					return;
				}
			}
			sRichPresenceStates.add(state);
		}
		// Fired after the synchronized block, so listeners run without holding the list lock.
		fire(DataListener::onRichPresenceListChange);
	}

	public static void readRichPresenceStates() {
		// The file is read before the lock is taken, so disk I/O does not block other users of the
		// list.
		JSONArray states = load("richpresence");
		synchronized (sRichPresenceStates) {
			sRichPresenceStates.clear();
			for (int i = 0; i < states.length(); i++)
				sRichPresenceStates.add(RichPresenceState.fromJson(states.optJSONObject(i)));
		}
		fire(DataListener::onRichPresenceListChange);
	}

	public static void writeRichPresenceStates() {
		JSONArray states = new JSONArray();
		// Iterates a snapshot copy, so the list lock is not held while the JSON is built and
		// saved.
		for (RichPresenceState s : getRichPresenceStatesList())
			states.put(s.toJson());
		save("richpresence", states);
	}

	public static void deleteRichPresenceStates() {
		synchronized (sRichPresenceStates) {
			sRichPresenceStates.clear();
		}
		fire(DataListener::onRichPresenceListChange);
	}

	// ---- meetings

	public static Meetings getMeetings() {
		return sMeetings;
	}

	public static void setMeetings(Meetings meetings) {
		sMeetings = meetings;
		onMeetingsChanged();
	}

	/** reads the stored meetings and installs them as the current list */
	public static Meetings readMeetings() {
		Meetings meetings = Meetings.read();
		sMeetings = meetings;
		return meetings;
	}

	public static void writeMeeting(Meeting meeting) {
		sMeetings.write();
	}

	/**
	 * Writing the empty instance deletes every row of the meetings table and inserts none.
	 */
	public static void deleteMeetings() {
		sMeetings = new Meetings();
		sMeetings.write();
		onMeetingsChanged();
	}

	// ---- chats

	public static Chats getChats() {
		return sChats;
	}

	public static ChatPeers getChatPeers() {
		return sChatPeers;
	}

	/**
	 * Reopens the database when it is missing or closed, for example after deleteChats has closed
	 * it.
	 */
	public static ChatDatabase getChatDatabase() {
		if (Databases.getChatDatabase() == null || !Databases.getChatDatabase().isOpen())
			initChatDatabase();
		return Databases.getChatDatabase();
	}

	/** creates and opens the chat database (Room opens lazily, and writers check isOpen()) */
	public static void initChatDatabase() {
		// create must come before getChatDatabase, which otherwise returns no database to open.
		Databases.create();
		Databases.getChatDatabase().getOpenHelper().getWritableDatabase();
	}

	/** loads all chats with their messages from the chat database; call off the UI thread */
	public static void readChats() {
		// Goes through getChatDatabase so the database is opened if needed. The chat read happens
		// before listeners are told.
		sChats.read(getChatDatabase());
		onChatsChanged();
	}

	public static void deleteChats() {
		sChats.clear();
		sChatPeers.clear();
		// The database is closed before its file is deleted. The next getChatDatabase call then
		// creates a fresh one. This path uses sContext directly, so the constructor must have run.
		ChatDatabase db = Databases.getChatDatabase();
		if (db != null)
			db.close();
		sContext.deleteDatabase(Databases.CHAT_DATABASE);
		onChatsChanged();
	}

	// ---- call logs, voicemail/fax, call queues, GSM calls, devices

	public static CallLogs getCallLogs() {
		return sCallLogs;
	}

	public static CallLogs getCallLogsAcd() {
		return sCallLogsAcd;
	}

	public static void readCallLogsAsync(final boolean withLocalCallLogs) {
		// Both reads form one task on the worker thread. The method returns before either read has
		// finished. ACD logs are always read without local call logs.
		sExecutor.execute(() -> {
			sCallLogs.read(withLocalCallLogs);
			sCallLogsAcd.read(false);
		});
	}

	public static void writeCallLogs() {
		sCallLogs.write();
		sCallLogsAcd.write();
	}

	public static void deleteCallLogs() {
		sCallLogs.clear();
		sCallLogsAcd.clear();
	}

	public static UmsMessages getUmsMessages() {
		return sUmsMessages;
	}

	public static CallQueues getCallQueues() {
		return sCallQueues;
	}

	public static GSMCalls getGSMCalls() {
		return sGSMCalls;
	}

	public static Devices getDevices() {
		return sDevices;
	}

	public static void readDevices() {
		sDevices.read();
	}

	public static void writeDevices() {
		sDevices.write();
	}

	public static void deleteDevices() {
		sDevices.clear();
	}

	// ---- my numbers

	public static MyNumber getMyNumberFromNumber(String number) {
		// Exact string match on the number; the first matching entry wins, and null is returned
		// when none matches.
		synchronized (sMyNumbers) {
			for (MyNumber n : sMyNumbers)
				if (n.getNumber().equals(number))
					return n;
		}
		return null;
	}

	public static void addMyNumber(MyNumber number) {
		synchronized (sMyNumbers) {
			// Appends without a duplicate check, so getMyNumberFromNumber returns the earliest
			// entry for a repeated number.
			sMyNumbers.add(number);
		}
	}

	public static void readMyNumberList() {
		// The file is read outside the lock. The list is then cleared and refilled under the lock,
		// so readers see either the old list or the new one.
		JSONArray numbers = load("mynumbers");
		synchronized (sMyNumbers) {
			sMyNumbers.clear();
			for (int i = 0; i < numbers.length(); i++) {
				JSONObject myNumber = numbers.optJSONObject(i);
				sMyNumbers.add(new MyNumber(myNumber.optString("number"), myNumber.optString("description")));
			}
		}
	}

	public static void writeMyNumberList() {
		JSONArray numbers = new JSONArray();
		synchronized (sMyNumbers) {
			for (MyNumber n : sMyNumbers) {
				try {
					// An entry whose put fails is logged and skipped, and the remaining numbers
					// are still saved.
					numbers.put(new JSONObject().put("number", n.getNumber()).put("description", n.getDescription()));
				} catch (JSONException e) {
					ClientLog.e(LOG_TAG, "writeMyNumberList: " + e);
				}
			}
		}
		save("mynumbers", numbers);
	}

	public static void deleteMyNumbers() {
		synchronized (sMyNumbers) {
			sMyNumbers.clear();
		}
		remove("mynumbers");
	}

	// ---- lists kept as stored

	private static void readList(String name) {
		// Replaces any array already held under that name. A missing file stores an empty array.
		sLists.put(name, load(name));
	}

	private static void deleteList(String name) {
		// Drops the in-memory copy as well as the file.
		sLists.remove(name);
		remove(name);
	}

	public static void readAnnouncements() {
		readList("announcements");
	}

	public static void readSpeeddialList() {
		readList("speeddials");
	}

	public static void readCodecs() {
		readList("codecs");
	}

	public static void readFeatures() {
		readList("features");
	}

	public static void deleteFeatures() {
		deleteList("features");
	}

	public static void deleteFunctionKeys() {
		deleteList("functionkeys");
	}
}
