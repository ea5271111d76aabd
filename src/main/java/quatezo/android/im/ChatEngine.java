/*
 * Keeps one Smack XMPP connection for the app and turns what arrives on it into updates of the
 * shared chat data model. connectAsync builds the TLS connection on a background thread, connects,
 * logs in, then attaches the roster, chat state, archive (MAM), carbon, file transfer and group
 * chat managers and, unless isTestEngine is true, loads the roster, the rooms and the archive.
 * Incoming Message and IQ stanzas reach MyStanzaListener, which unwraps carbon copies and sends
 * each message to the file transfer, chat state or content handler. Those handlers write to
 * Data.getChats(), persist messages, pass them to open ChatSession objects in mSessionMap and
 * notify the ChatEngineListener objects in mListenerMap. The manager fields and the archive paging
 * cursor (mLastQueryId with mMamQuery) are shared by these methods, and the manager getters return
 * null until a connection attempt has got past login.
 */
package quatezo.android.im;

import android.os.AsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessage.State;
import quatezo.android.datamodel.ChatMessage.Type;
import quatezo.android.datamodel.ChatMessageFile;
import quatezo.android.datamodel.ChatMessageGroupStatus;
import quatezo.android.datamodel.ChatRoom;
import quatezo.android.datamodel.ChatRoom.Role;
import quatezo.android.datamodel.Chats;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MucChat;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.im.UploadManager.FileType;
import quatezo.android.im.filetransfer.C5FileTransferManager;
import quatezo.android.im.filetransfer.FileTransferForceNotification;
import quatezo.android.im.filetransfer.FileTransferNotification;
import quatezo.android.im.groupchat.C5GroupChatManager;
import quatezo.android.im.groupchat.Room;
import quatezo.android.im.groupchat.RoomInfoExtension;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5Proxy;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo.Identity;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException.MucAlreadyJoinedException;
import org.jivesoftware.smackx.muc.MultiUserChatException.NotAMucServiceException;
import org.jivesoftware.smackx.rsm.packet.RSMSet;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import static quatezo.android.im.XmppUtility.getFromOrEmpty;
import static quatezo.android.im.XmppUtility.getToOrEmpty;
import static quatezo.android.im.XmppUtility.isFromEmpty;

public class ChatEngine {

    static final String LOG_TAG = "ChatEngine";

    /**
     * Written by the constructor itself, not by getInstance, so whichever ChatEngine (or subclass)
     * was constructed last is the one getInstance returns.
     */
    private static ChatEngine instance = null;

    /**
     * These managers stay null until connectAsync has connected and logged in, and they are
     * replaced on each later pass through it; mRosterEngine is never set while isTestEngine
     * returns true.
     */
    private ChatStateManager mChatStateManager;
    private MamManager mMamManager;
    private C5FileTransferManager mC5FileTransferManager;
    private C5GroupChatManager mC5GroupChatManager;
    private RosterEngine mRosterEngine;

    /**
     * Keyed by owner.toString(), so registering again for the same owner replaces the earlier
     * listener, and two owners whose toString values match share one slot.
     */
    private HashMap<String, ChatEngineListener> mListenerMap = new HashMap<>();

    /**
     * Null means no connection object exists; connectAsync builds a new one only in that case, and
     * disconnect and the failure paths of connectAsync set it back to null.
     */
    private XMPPTCPConnection mConnection;
    /**
     * Holds the last delay reported through MyConnectionListener.reconnectingIn.
     */
    private int mReconnectInSeconds;
    /**
     * One ChatSession per peer or room jabberId; a second createSession for the same id replaces
     * the first entry.
     */
    private HashMap<String, ChatSession> mSessionMap;
    /**
     * Each listener here is invoked with every IQ of type error, in the order the listeners were
     * added.
     */
    private ArrayList<GenericListener> mIqErrorListeners;
    private UploadManager mUploadManager;
    /**
     * Set when a connect attempt fails with an SSLHandshakeException as its cause;
     * getErrorMessageId uses it to pick the message, and each new attempt and disconnect clear it.
     */
    private boolean mHasCertError;
    /**
     * Flipped by switchServerHost after a failed attempt, so attempts alternate between the
     * primary and the second host; the second host is used only when it is configured as
     * non-empty.
     */
    private boolean mUseRedundantHostIfAvailable;
    /**
     * RSM "last" id of the most recent page of the global archive query; null means no paging is
     * in progress and the next query starts from the most recent messages.
     */
    private String mLastQueryId;
    /**
     * Reused for paging backwards while mLastQueryId is set; queryMessageArchive rebuilds it only
     * when no paging is pending.
     */
    private MamQueryBuilder mMamQuery;

    /**
     * Filled in from the XMPP chat state extension in processChatStateMessage; UNKNOWN is passed
     * on when none of the known states match.
     */
    public enum ChatStatus {
        UNKNOWN,
        ACTIVE,
        INACTIVE,
        GONE,
        COMPOSING,
        PAUSED,
    }

    /**
     * Any construction makes this object the shared instance, replacing any earlier one, because
     * it assigns itself to instance first.
     */
    public ChatEngine() {
        instance = this;

        ClientLog.i(LOG_TAG, "using Smack " + SmackConfiguration.getVersion());

        // Names the debugger class Smack is to use; it only matters once connectAsync builds a
        // configuration with debugging enabled.
        System.setProperty("smack.debuggerClass", "quatezo.android.im.ConsoleDebuggerPrivat");

        mConnection = null;
        mReconnectInSeconds = 0;

        mSessionMap = new HashMap<>();
        mIqErrorListeners = new ArrayList<>();
        mHasCertError = false;
        mUseRedundantHostIfAvailable = false;
        mUploadManager = new UploadManager();
    }

    /**
     * Lazy and unsynchronized; the result of new is not kept because the constructor has already
     * stored itself in instance.
     */
    public static ChatEngine getInstance() {
        if (instance == null) {
            new ChatEngine();
        }
        return instance;
    }

    /**
     * The toString of owner is the key, so unregisterListener must be called with an object whose
     * toString is the same.
     */
    public void registerListener(Object owner, ChatEngineListener listener) {
        mListenerMap.put(owner.toString(), listener);
        ClientLog.v(LOG_TAG,"registerListener:" + owner.toString() + " listener list size=" + mListenerMap.size());
    }

    /**
     * Removing an owner that was never registered is a no-op apart from the log line.
     */
    public void unregisterListener(Object owner) {
        if (mListenerMap.containsKey(owner.toString())) {
            mListenerMap.remove(owner.toString());
        }
        ClientLog.v(LOG_TAG, "unregisterListener:" + owner.toString() + " listener list size=" + mListenerMap.size());
    }

    protected String getUserName() {
        return ServerInfo.getIMUser();
    }

    protected String getPassword() {
        return ServerInfo.getIMPassword();
    }

    public XMPPTCPConnection getConnection() {
        return mConnection;
    }

    /**
     * Starts the connect on a background thread and, 10000 ms later on the app handler, turns chat
     * notifications on whether or not the connect has succeeded.
     */
    public void connect() {
        connectAsync();
        MobileClientApp.getInstance().getHandler()
            .postDelayed(new Runnable() {
                @Override
                public void run() {
                    LocalNotificationManager.getInstance()
                        .enableChat();
                }
            }, 10000);
    }

    /**
     * Notifications are turned off at once on the caller's thread, while the network disconnect
     * runs on a new thread so the caller does not wait for the socket to close.
     */
    public void disconnectAsync() {
        ClientLog.d(LOG_TAG, "disconnectAsync");
        LocalNotificationManager.getInstance().disableChat();
        new Thread(new Runnable() {
            public void run() {
                disconnect();
            }
        }).start();
    }

    /**
     * Clears mConnection even when disconnect throws, so the next connectAsync builds a new
     * connection with a new configuration and new listeners.
     */
    public void disconnect() {
        ClientLog.d(LOG_TAG, "disconnect");
        if (mConnection != null) {
            try {
                mHasCertError = false;
                mConnection.disconnect();
            } catch (Exception ex) {
                ClientLog.e(LOG_TAG, "disconnect exception " + ex.getMessage());
            }
            mConnection = null;
        }
    }

    /**
     * Reports authentication, not just a socket: a connection that is connected but not yet logged
     * in gives false, as does a null connection.
     */
    public boolean isConnected() {
        ClientLog.i(LOG_TAG, "isConnected?");
        if (mConnection == null) {
            ClientLog.i(LOG_TAG, "isConnected? no mConnection");
            return false;
        }

        ClientLog.i(LOG_TAG, "isConnecte/tryind? c=" + mConnection.isConnected() + " a=" + mConnection.isAuthenticated());
        return mConnection.isAuthenticated();
    }

    /**
     * Returns the certificate-specific message after a TLS handshake failure, and the general one
     * otherwise.
     */
    int getErrorMessageId() {
        if (mHasCertError) {
            return R.string.im_not_connected_cert;
        } else {
            return R.string.im_not_connected;
        }
    }

    /**
     * The log names the host about to be used, read before the flag flips: with the flag false it
     * logs "2nd" and the flag becomes true.
     */
    private void switchServerHost() {
        ClientLog.d(LOG_TAG, "switchServerHost to " + (mUseRedundantHostIfAvailable ? "1st" : "2nd"));
        mUseRedundantHostIfAvailable = !mUseRedundantHostIfAvailable;
    }

    /**
     * Example: with the flag true and IMHost2 empty, the primary host is still returned; only a
     * true flag with a non-empty IMHost2 picks the second host.
     */
    private String getServerHost() {
        String serverHost = ServerInfo.getIMHost();
        if (mUseRedundantHostIfAvailable && !ServerInfo.getIMHost2().isEmpty()) {
            serverHost = ServerInfo.getIMHost2();
        }
        ClientLog.d(LOG_TAG, "getServerHost " + serverHost + " (" + mUseRedundantHostIfAvailable + ")");
        return serverHost;
    }

    /**
     * Uses the same flag as getServerHost, so uploads go to the file transfer service paired with
     * the host currently chosen for XMPP.
     */
    protected String getFileTransferRestPath() {
        String restPath = ServerInfo.getIMFileTransferService();
        if (mUseRedundantHostIfAvailable && !ServerInfo.getIMFileTransferService2().isEmpty()) {
            restPath = ServerInfo.getIMFileTransferService2();
        }
        ClientLog.d(LOG_TAG, "getFileTransferRestPath " + restPath + " (" + mUseRedundantHostIfAvailable + ")");
        return restPath;
    }

    /**
     * All work runs on a new thread; every exception after the configuration is built ends in the
     * catch block at the bottom, which may drop the connection and switch hosts.
     */
    private void connectAsync() {
        new Thread (new Runnable() {
            public void run() {
                try {
                    ClientLog.d(LOG_TAG, "trying to connect to " + getServerHost() + ":" + ServerInfo.getIMPort());
                    ClientLog.d(LOG_TAG, "user " + getUserName() + " password *** (" + ServerInfo.getIMDomain() + ")");
                    ClientLog.d(LOG_TAG, "mConnection=" + mConnection);

                    // A fresh connection is built only when none exists; an existing one is
                    // disconnected if needed and reconnected below with its old configuration and
                    // listeners.
                    if (mConnection == null) {
                        SSLContext sslContext;
                        try {
                            sslContext = SSLContext.getInstance("TLS");
                        } catch (NoSuchAlgorithmException e) {
                            ClientLog.e(LOG_TAG, "connect exception " + e.getMessage());
                            return;
                        }

                        try{
                            // No key managers are given; the trust manager from
                            // getDefaultTrustManager is used when present, and a null array falls
                            // back to the platform default trust managers.
                            sslContext.init(null, trustManager != null ? new TrustManager[] {trustManager} : null, new SecureRandom());
                            sslContext.getServerSocketFactory();
                        }catch(KeyManagementException e){
                            ClientLog.e(LOG_TAG, "init SSLContext exception" + e.getMessage());
                        }

                        XMPPTCPConnectionConfiguration config;

                        try {
                            // The resource is reset before getIMResource is read into the
                            // configuration below.
                            UserInfo.resetIMResource();
                            // Smack debug output is switched on only when app logging is enabled
                            // and its level equals 2.
                            boolean isImLoggingEnabled = SettingsView.getLoggingStatus() && SettingsView.getLoggingLevel() == 2;
                            DomainBareJid serviceName = JidCreate.domainBareFrom(ServerInfo.getIMDomain());
                            // TLS is required by SecurityMode.required, the host name is resolved
                            // here (which can throw UnknownHostException, caught below) and the
                            // connect timeout is 30000 ms.
                            config = XMPPTCPConnectionConfiguration.builder()
                                .setUsernameAndPassword(getUserName(), getPassword())
                                .setXmppDomain(serviceName)
                                .setHostAddress(InetAddress.getByName(getServerHost()))
                                .setPort(ServerInfo.getIMPort())
                                .setConnectTimeout(30000)
                                .setDebuggerEnabled(isImLoggingEnabled)
                                .setResource(UserInfo.getIMResource())
                                .setSendPresence(true)
                                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                                .setKeystoreType(null)
                                .setKeystorePath(null)
                                .setCustomX509TrustManager(trustManager)
                                .setCustomSSLContext(sslContext)
                                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                                .build();

                            mConnection = new XMPPTCPConnection(config);
                            // With FromMode.USER Smack fills the from address of outgoing stanzas
                            // with the user's own address.
                            mConnection.setFromMode(XMPPConnection.FromMode.USER);
                            mConnection.addConnectionListener(new MyConnectionListener());
                            // Stream management is on but resumption is off, so after a drop the
                            // session is set up again by login instead of being resumed.
                            mConnection.setUseStreamManagement(true);
                            mConnection.setUseStreamManagementResumption(false);
                            // Only Message and IQ stanzas pass the filter; MyStanzaListener gets
                            // them asynchronously, off the thread that reads the stream.
                            mConnection.addAsyncStanzaListener(new MyStanzaListener(), new StanzaFilter() {
                                @Override
                                public boolean accept(Stanza stanza) {
                                    return (stanza instanceof Message || stanza instanceof IQ);
                                }
                            });
                        } catch (UnknownHostException | XmppStringprepException e) {
                            ClientLog.e(LOG_TAG, "could get get serviceName for chat.example: " + e.getMessage());
                            switchServerHost();
                            return;
                        }

                        Socks5Proxy.setLocalSocks5ProxyEnabled(false);
                    } else if (mConnection.isConnected()) {
                        mConnection.disconnect();
                    }

                    mHasCertError = false;
                    if (mConnection == null) {
                        ClientLog.e(LOG_TAG, "connectAsync: no mConnection");
                        return;
                    }

                    ClientLog.d(LOG_TAG, "connectAsync: trying to connect");
                    // Can throw for network, TLS or timeout errors; those go to the catch block
                    // while mConnection is set but not connected.
                    mConnection.connect();
                    ClientLog.d(LOG_TAG, "connectAsync: connected");

                    // init RosterEngine
                    if (isTestEngine()) {
                        ClientLog.i(LOG_TAG, "test engine using dummy roster and MAM");
                        Roster roster = Roster.getInstanceFor(mConnection);
                        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
                    } else {
                        mRosterEngine = new RosterEngine(mConnection);
                    }

                    //// login
                    ClientLog.d(LOG_TAG, "connectAsync: trying to login");
                    // Login follows connect; if it fails while the socket stays open, the catch
                    // block keeps this connection object because it is still connected.
                    mConnection.login();
                    ClientLog.d(LOG_TAG, "login");

                    // init auto-reconnect
                    ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(mConnection);
                    // Automatic reconnection is enabled only after a successful login, so failures
                    // before that point are retried only through reconnect or connect.
                    reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY);
                    reconnectionManager.enableAutomaticReconnection();
                    ClientLog.i(LOG_TAG, "automatic reconnection enabled=" + reconnectionManager.isAutomaticReconnectEnabled());

                    // init ChatStateManager
                    mChatStateManager = ChatStateManager.getInstance(mConnection);

                    mMamManager = MamManager.getInstanceFor(mConnection);
                    // The support check asks the server; a negative answer is only logged and
                    // mMamManager is kept either way.
                    boolean bMamIsSupported = mMamManager.isSupportedByServer();
                    if (!bMamIsSupported) {
                        ClientLog.e(LOG_TAG, "MAM XEP-0313 is not supported by server");
                    }

                    mC5FileTransferManager = C5FileTransferManager.getInstanceFor(mConnection);
                    mC5GroupChatManager = C5GroupChatManager.getInstanceFor(mConnection);

                    // enable carbon copy XEP-0280
                    CarbonManager carbonManager = CarbonManager.getInstanceFor(mConnection);
                    if (!carbonManager.isSupportedByServer()) {
                        ClientLog.e(LOG_TAG, "Carbon Copy XEP-0280 is not supported by server");
                    } else {
                        carbonManager.enableCarbons();
                    }

                    // These requests run on this same background thread one after the other;
                    // queryRooms joins every listed room before the archive query starts.
                    if (!isTestEngine()) {
                        //// get initial roster
                        mRosterEngine.request();

                        //// query group chats
                        queryRooms();

                        //// query message archive
                        queryMessageArchive();
                    }

                } catch (Exception ex) {
                    ClientLog.e(LOG_TAG, "connectAsync exception " + ex.getMessage());
                    if (mConnection != null && !mConnection.isConnected()) {
                        mConnection = null;
                        if (ex.getCause() != null) {
                            if (ex.getCause() instanceof SSLHandshakeException) {
                                mHasCertError = true;
                            }
                        }
                        switchServerHost();
                    }
                }
            }
        }).start();
    }

    /**
     * A field initializer, so it runs during construction before the constructor body; it stays
     * null when no X509 trust manager is found.
     */
    private X509TrustManager trustManager = getDefaultTrustManager();

    /**
     * Initialising the factory with a null KeyStore makes it use the platform's default trust
     * store; the first X509TrustManager it offers is returned.
     */
    private static X509TrustManager getDefaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            ClientLog.e(LOG_TAG, "init TrustManager exception " + e.getMessage());
        }
        return null;
    }

    /**
     * An empty id returns null; otherwise the new session replaces any other for the same id in
     * the map before startChat runs on it.
     */
    public ChatSession createSession(String jabberId) {
        ClientLog.i(LOG_TAG, "createSession for jabberId=" + jabberId);

        if (jabberId.isEmpty()) {
            ClientLog.e(LOG_TAG, "createSession for empty jabberId");
            return null;
        }

        ChatSession newSession = new ChatSession(jabberId);
        mSessionMap.put(jabberId, newSession);
        newSession.startChat();

        ClientLog.i(LOG_TAG, "createSession done. available sessions: " + mSessionMap.size());
        return newSession;
    }


    /**
     * Presence is checked by value but removal is by id, so a session that was replaced by a newer
     * one for the same id is reported as not found and the newer one stays.
     */
    public void removeSession(ChatSession session) {
        ClientLog.i(LOG_TAG, "removeSession for " + session.getJabberId());

        if (!mSessionMap.containsValue(session)) {
            ClientLog.e(LOG_TAG, "removeSession: session not found");
            return;
        }


        mSessionMap.remove(session.getJabberId());
    }

    /**
     * Returns false when the connection is not connected or the sending thread is interrupted, and
     * true once the stanza is handed to Smack.
     */
    public boolean sendPacket(Stanza packet) {
        try {
            mConnection.sendPacket(packet);
            return true;
        } catch (NotConnectedException e) {
            ClientLog.e(LOG_TAG, "sendPacket: not connected " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            ClientLog.e(LOG_TAG, "sendPacket: interruped " + e.getMessage());
            return false;
        }
    }

    /**
     * Like the three roster calls below, returns false without a RosterEngine, which is the case
     * before the first login and for the test engine.
     */
    boolean subscribe(String jabberId) {
        ClientLog.i(LOG_TAG, "subscribe " + jabberId);

        if (mRosterEngine == null) {
            ClientLog.e(LOG_TAG, "subscribe failed due to missing roster");
            return false;
        }
        return mRosterEngine.subscribe(jabberId);
    }

    boolean subscribed(String jabberId) {
        ClientLog.i(LOG_TAG, "subscribed " + jabberId);

        if (mRosterEngine == null) {
            ClientLog.e(LOG_TAG, "subscribed failed due to missing roster");
            return false;
        }
        return mRosterEngine.subscribed(jabberId);
    }

    boolean unsubscribe(String jabberId) {
        ClientLog.i(LOG_TAG, "unsubscribe " + jabberId);

        if (mRosterEngine == null) {
            ClientLog.e(LOG_TAG, "unsubscribe failed due to missing roster");
            return false;
        }

        return mRosterEngine.unsubscribe(jabberId);
    }

    boolean unsubscribed(String jabberId) {
        ClientLog.i(LOG_TAG, "unsubscribed " + jabberId);

        if (mRosterEngine == null) {
            ClientLog.e(LOG_TAG, "unsubscribed failed due to missing roster");
            return false;
        }
        return mRosterEngine.unsubscribed(jabberId);
    }

    /**
     * True while a global archive query has a further page to fetch.
     */
    boolean isQueryMessageArchivePending() {
        return mLastQueryId != null;
    }

    /**
     * A new query builder is made only when no paging is pending; pages hold at most 100 messages
     * and the return value is true once the archive has no more pages.
     */
    boolean queryMessageArchive() {
        ClientLog.i(LOG_TAG, "queryMessageArchive");

        if (getMamManager() == null) {
            ClientLog.w(LOG_TAG, "queryMessageArchive: no MamManager");
            return false;
        }

        if (mLastQueryId == null || mMamQuery == null) {
            // build new query
            mMamQuery = new MamQueryBuilder(getMamManager()).setMax(100);
        }
        MamManager.MamQueryResult mamQueryResult = mMamQuery.queryMostRecent();
        return querySessionMessageArchiveFromResult(mamQueryResult);
    }

    /**
     * Without a pending query there is nothing to page, so true (done) is returned; otherwise the
     * next 100 older messages before mLastQueryId are fetched.
     */
    boolean queryMessageArchivePrevious() {
        ClientLog.i(LOG_TAG, "queryMessageArchivePrevious");

        if (mLastQueryId == null || mMamQuery == null) {
            ClientLog.e(LOG_TAG, "queryMessageArchivePrevious without query pending");
            return true;
        }
        MamManager.MamQueryResult mamQueryResult = mMamQuery.pagePrevious(mLastQueryId, 100);
        return querySessionMessageArchiveFromResult(mamQueryResult);
    }

    /**
     * Turns one page of the global archive into per-peer archive queries and advances the paging
     * cursor; returns true when no further page exists, and also for a null result.
     */
    private boolean querySessionMessageArchiveFromResult(MamManager.MamQueryResult mamQueryResult) {
        if (mamQueryResult == null) {
            ClientLog.e(LOG_TAG, "queryMessageArchive: empty result");
            return true;
        }

        // handle results
        HashSet<String> chatPeerSet = new HashSet<>();
        List<Forwarded> forwardeds = mamQueryResult.forwardedMessages;

        for (Forwarded forwarded : forwardeds) {
            ClientLog.i(LOG_TAG, "element_name=" + forwarded.getElementName());
            // Each forwarded archive entry is cast to Message.
            Message message = (Message) forwarded.getForwardedStanza();
            String toJabberId = getToOrEmpty(message);
            String fromJabberId = getFromOrEmpty(message);

            // Group messages are addressed to the room; a room with no local chat is discovered
            // and joined through queryRoom without a password.
            if (message.getType() == Message.Type.groupchat) {
                if (Data.getChats().getByJabberId(toJabberId) == null) {
                    queryRoom(toJabberId, null);
                }
            }

            chatPeerSet.add(toJabberId);
            chatPeerSet.add(fromJabberId);
            ClientLog.i(LOG_TAG, "message (" + message.getStanzaId() + ") from " + fromJabberId + " to " + toJabberId + ": " + String.valueOf(message.getBody()).replaceAll("(.{0,2}).*", "$1*****"));
        }

        // remove own jabberId
        chatPeerSet.remove(UserInfo.getJabberId());

        // log session list
        Iterator it = chatPeerSet.iterator();
        String sessionList = "";
        while (it.hasNext()) {
            sessionList += it.next() + " ";
        }
        ClientLog.i(LOG_TAG, "found following chat peers: " + sessionList);

        // query message archive for each session
        for (String sessionJabberId : chatPeerSet) {
            // These sessions are not put in mSessionMap; they exist only to query that peer's
            // archive, and only when the peer resolves to a contact.
            ChatSession session = new ChatSession(sessionJabberId);
            if (session.getContact() != null) {
                session.queryMessageArchive(sessionJabberId);
            }
        }

        // check for paging
        RSMSet rsmSet = mamQueryResult.mamFin.getRSMSet();

        ClientLog.v(LOG_TAG, "PEKO rsmSet: first=" + rsmSet.getFirst() + " last=" + rsmSet.getLast());
        mLastQueryId = rsmSet.getLast();

        if (mamQueryResult.mamFin.isComplete()) {
            ClientLog.i(LOG_TAG, "queryMessageArchive global query fin");
            mLastQueryId = null;
        }

        return mLastQueryId == null;
    }

    /**
     * Brings local group chats in line with the server's room list: rooms on the list are joined
     * and rewritten, and local group chats missing from it are marked as left.
     */
    public void queryRooms() {
        ClientLog.i(LOG_TAG, "queryRooms -->");

        long startTime = System.currentTimeMillis();
        List<Room> rooms = null;

        // query chat rooms
        C5GroupChatManager chatManager = mC5GroupChatManager;
        if (chatManager != null) {
            try {
                rooms = chatManager.listRooms();
            } catch (NotConnectedException | InterruptedException e) {
                ClientLog.e(LOG_TAG, "queryRooms: listRooms exception " + e.getMessage());
                rooms = null;
            }
        }

        // A null list, from a missing manager, a send failure, no reply or an error reply, leaves
        // all local rooms untouched.
        if (rooms == null) {
            ClientLog.e(LOG_TAG, "queryRooms: no rooms returned");
            return;
        }

        // Starts with every local group chat id; each room the server still lists is removed from
        // the set, so only stale ones remain for the loop at the end.
        HashSet<String> roomsToDelete = new HashSet<>();
        for (Chat chat : Data.getChats().getWithFilter(Chats.Filter.GROUP_CHAT)) {
            roomsToDelete.add(chat.getJabberId());
        }

        for (Room room : rooms) {
            ClientLog.i(LOG_TAG, "found room " + room.toString());

            // The room's address as a string is the key shared with the local chat list, the
            // ChatRoom record and the archive query.
            String roomJabberId = room.getJid()
                .toString();
            if (roomsToDelete.contains(roomJabberId)) {
                roomsToDelete.remove(roomJabberId);
            }

            ChatRoom chatRoom = new ChatRoom(roomJabberId, room.getName(), room.getCreated(), room.getPassword(), room.getMeetingId());
            List<Affiliate> affiliates = new ArrayList<>();
            MultiUserChat muc = null;
            try {
                muc = mC5GroupChatManager.join(JidCreate.entityBareFrom(room.getJid()), room.getPassword());
            } catch (XmppStringprepException e) {
                ClientLog.e(LOG_TAG, "queryRooms: join exception " + e.getMessage());
            }
            if (muc != null) {
                try {
                    // Members, admins and owners are merged into one list; if a later call throws,
                    // the affiliates fetched before it are still used.
                    affiliates = muc.getMembers();
                    affiliates.addAll(muc.getAdmins());
                    affiliates.addAll(muc.getOwners());
                } catch (NotConnectedException | NoResponseException | XMPPErrorException | InterruptedException e) {
                    ClientLog.e(LOG_TAG, "queryRooms: listRooms exception " + e.getMessage());
                }
            }

            for (Affiliate affiliate : affiliates) {
                chatRoom.addMember(affiliate.getJid().toString(), getRole(affiliate.getAffiliation()));
                ClientLog.i(LOG_TAG, "room " + room.getName() + " member=" + affiliate.getJid() + "/" + affiliate.getAffiliation());
            }
            // remove service user manually
            chatRoom.removeMember(mC5GroupChatManager.getServiceUser());

            chatRoom.write();

            Contact contact = new Contact(room.getName(), roomJabberId);
            MucChat mucChat = new MucChat(contact, chatRoom);
            Data.getChats().add(mucChat);
            ClientLog.i(LOG_TAG, "queryRooms: query messages for new group chat: " + roomJabberId);

            // The archive query here runs for every room in the server list on each call.
            ChatSession session = new ChatSession(roomJabberId);
            session.queryMessageArchive(roomJabberId);
        }

        // mark remaining rooms as left
        if (!roomsToDelete.isEmpty()) {
            for (String roomJabberId : roomsToDelete) {
                MucChat mucChat = Data.getChats().getByRoomJabberId(roomJabberId);
                if (mucChat != null) {
                    ClientLog.i(LOG_TAG, "queryRooms: no member anymore in room " + mucChat.getChatRoom().getName());
                    mucChat.getChatRoom().setMyRole(ChatRoom.Role.LEFT);
                    mucChat.getChatRoom().write();
                }
            }

        }
        ClientLog.i(LOG_TAG, "chat rooms found: " + Data.getChats().getGroupContactList().size());
        ClientLog.i(LOG_TAG, "queryRooms done <-- " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Builds the local record of one room from service discovery: name from the first
     * conference/text identity with a non-empty name (else the jabberId), creation date from the
     * room info form (else now), and members from the room's affiliations.
     */
    public void queryRoom(String jabberId, String password) {
        ClientLog.i(LOG_TAG, "queryRoom jabberId=" + jabberId);

        ServiceDiscoveryManager sdManager = ServiceDiscoveryManager.getInstanceFor(mConnection);

        EntityBareJid entityJid;
        try {
            entityJid = JidCreate.entityBareFrom(jabberId);
        } catch (XmppStringprepException e) {
            ClientLog.e(LOG_TAG, "queryRoom for invalid jabberId " + jabberId + ": " + e.getMessage());
            return;
        }
        DiscoverInfo info;
        try {
            // Any discovery failure returns before anything is joined or written.
            info = sdManager.discoverInfo(entityJid);
        } catch (NoResponseException | NotConnectedException | XMPPErrorException | InterruptedException e) {
            ClientLog.e(LOG_TAG, "queryRoom: exception while discovering " + e.getMessage());
            return;
        }

        ClientLog.i(LOG_TAG, "found " + info);

        String name = "";
        List<Identity> discoInfoIdentities = info.getIdentities("conference","text");

        for (Identity identity : discoInfoIdentities) {
            name = identity.getName();
            if (!name.isEmpty()) {
                break;
            }
        }

        if (name.isEmpty()) {
            ClientLog.e(LOG_TAG, "queryRoom discovered empty name. jid=" + jabberId + " name=" + name);
            name = jabberId;
        }

        Date created = new Date();
        ExtensionElement formExt = info.getExtension("jabber:x:data");

        if (formExt != null) {
            DataForm form = (DataForm) formExt;
            // The creation date field holds an ISO 8601 string; only its first value is parsed.
            FormField field = form.getField("x-muc#roominfo_creationdate");
            if (field != null) {
                List<String> values = field.getValues();
                if (values.size() > 0) {
                    created = Utilities.getDateFromISO8601String(values.get(0));
                }
            }
        }

        ClientLog.i(LOG_TAG, "found room " + name + " created=" + created.toString());
        // A null result from join leaves the affiliate list empty, so the room is written with no
        // members.
        MultiUserChat muc = mC5GroupChatManager.join(entityJid, password);

        List<Affiliate> affiliates = new ArrayList<>();
        if (muc != null) {
            try {
                affiliates = muc.getMembers();
                affiliates.addAll(muc.getAdmins());
                affiliates.addAll(muc.getOwners());
            } catch (NotConnectedException | NoResponseException | XMPPErrorException | InterruptedException e) {
                ClientLog.e(LOG_TAG, "queryRooms: listRooms exception " + e.getMessage());
            }
        }

        ChatRoom chatRoom = new ChatRoom(jabberId, name, created, null, null);
        Contact contact = new Contact(name, jabberId);
        MucChat mucChat = new MucChat(contact, chatRoom);
        ChatRoom newChatRoom = mucChat.getChatRoom();

        // An affiliation for the service user marks the room as a server room instead of adding
        // that user as a member.
        for (Affiliate affiliate : affiliates) {
            if (affiliate.getJid().toString().equals(mC5GroupChatManager.getServiceUser())) {
                newChatRoom.setServerRoom();
            } else {
                newChatRoom.addMember(affiliate.getJid().toString(), getRole(affiliate.getAffiliation()));
            }
            ClientLog.i(LOG_TAG, "room affiliation for " + name + ": " + affiliate.getJid() + "=" + affiliate.getAffiliation());
        }

        newChatRoom.removeMember(mC5GroupChatManager.getServiceUser());

        // An existing chat gets the new room and contact in place; only a room new to the list is
        // added and has its archive queried.
        MucChat existingMucChat = Data.getChats().getByRoomJabberId(jabberId);
        if (existingMucChat != null) {
            existingMucChat.setChatRoom(newChatRoom);
            existingMucChat.setContact(contact);
        } else {
            ClientLog.i(LOG_TAG, "query messages for new group chat: " + jabberId);
            Data.getChats().add(mucChat);
            ChatSession session = new ChatSession(jabberId);
            session.queryMessageArchive(jabberId);
        }

        newChatRoom.write();
    }

    /**
     * Returns the new room's jabberId, or an empty string when creation fails; the creator is
     * stored locally as OWNER and a chat is added only if none exists for that id.
     */
    String createRoom(String name) {
        ClientLog.i(LOG_TAG, "createRoom " + name);

        String reason = "Room " + name + " created by " + UserInfo.getFullName();
        String roomJabberId = "";
        try {
            MultiUserChat muc = mC5GroupChatManager.create(name, reason);
            roomJabberId = muc.getRoom().toString();

            ChatRoom chatRoom = new ChatRoom(roomJabberId, name, new Date(), null, null);
            chatRoom.addMember(UserInfo.getJabberId(), Role.OWNER);
            chatRoom.write();

            Chat existingChat = Data.getChats().getByJabberId(roomJabberId);
            if (existingChat == null) {
                Contact contact = new Contact(name, roomJabberId);
                MucChat mucChat = new MucChat(contact, chatRoom);
                Data.getChats().add(mucChat);
            }
        } catch (NoResponseException | NotConnectedException | XMPPErrorException | MucAlreadyJoinedException | NotAMucServiceException | IllegalArgumentException | InterruptedException e) {
            ClientLog.e(LOG_TAG, "createRoom exception " + e.getMessage());
            roomJabberId = "";
        }
        return roomJabberId;
    }

    /**
     * The room is destroyed with a reason and the user's own bare address as the alternate
     * address; the result is true whenever no exception occurs, including when join returns null
     * and nothing is destroyed.
     */
    boolean deleteRoom(String jabberId) {
        ClientLog.d(LOG_TAG, "deleteRoom jabberId=" + jabberId);
        boolean success = false;
        try {
            MultiUserChat muc = mC5GroupChatManager.join(JidCreate.entityBareFrom(jabberId));
            if (muc != null) {
                muc.destroy("room deleted by user", JidCreate.entityBareFrom(UserInfo.getJabberId()));

                MucChat mucChat = Data.getChats().getByRoomJabberId(jabberId);
                if (mucChat != null) {
                    Data.getChats().remove(mucChat);
                    mucChat.getChatRoom().delete();
                }
            }
            success = true;
        } catch (XmppStringprepException | XMPPErrorException | NotConnectedException | NoResponseException | InterruptedException e) {
            ClientLog.e(LOG_TAG, "deleteRoom exception " + e.getMessage());
        }
        return success;
    }

    /**
     * Returns false for a jabberId that cannot be parsed; otherwise the group chat manager's
     * result is returned.
     */
    boolean leaveRoom(String jabberId) {
        ClientLog.d(LOG_TAG, "leaveRoom jabberId=" + jabberId);
        EntityBareJid entityJid;
        try {
            entityJid = JidCreate.entityBareFrom(jabberId);
        } catch (XmppStringprepException e) {
            ClientLog.e(LOG_TAG, "leaveRoom: invalid jabberId " + jabberId);
            return false;
        }
        return mC5GroupChatManager.leave(entityJid);
    }

    /**
     * The local name changes only after the server rename succeeds; the info message that follows
     * is sent on a best-effort basis and true is returned even if it cannot be sent.
     */
    public boolean renameRoom(String jabberId, String name, String roomInfo) {
        try {
            mC5GroupChatManager.rename(jabberId, name, roomInfo);
        } catch (NoResponseException | XMPPErrorException | NotConnectedException | InterruptedException e) {
            ClientLog.e(LOG_TAG, "renameRoom roomJabberId=" + jabberId + " exception " + e.getMessage());
            return false;
        }

        // update chat
        MucChat mucChat = Data.getChats().getByRoomJabberId(jabberId);
        if (mucChat != null) {
            ChatRoom chatRoom = mucChat.getChatRoom();
            chatRoom.setName(name);

            Contact contact = new Contact(name, jabberId);

            mucChat.setChatRoom(chatRoom);
            mucChat.setContact(contact);
            chatRoom.write();
        }

        // send info message
        MultiUserChat muc = null;
        try {
            muc = mC5GroupChatManager.join(JidCreate.entityBareFrom(jabberId));
        } catch (XmppStringprepException e) {
            ClientLog.e(LOG_TAG, "renameRoom join exception " + e.getMessage());
        }

        if (muc != null) {
            sendRoomInfoMessage(muc, UserInfo.getJabberId(), RoomInfoExtension.MODE_RENAMED, name);
        } else {
            ClientLog.e(LOG_TAG, "renameRoom no chat found for " + jabberId);
        }
        return true;
    }

    /**
     * With inviteNotRemove true each listed user is invited, added locally as MEMBER and
     * announced; with false each removal is announced first and then all memberships are revoked
     * in one request. An exception partway keeps the changes already made and returns false.
     */
    public boolean changeRoom(String jabberId, List<String> jabberIdList, boolean inviteNotRemove) {
        ClientLog.d(LOG_TAG, "inviteToRoom jabberId=" + jabberId);
        boolean success = false;
        try {
            MucChat mucChat = Data.getChats().getByRoomJabberId(jabberId);
            if (mucChat == null) {
                ClientLog.e(LOG_TAG, "no mucChat for room " + jabberId);
                return false;
            }

            MultiUserChat muc = mC5GroupChatManager.join(JidCreate.entityBareFrom(jabberId));
            if (muc != null) {
                if (inviteNotRemove) {
                    for (String inviteeJabberId : jabberIdList) {
                        muc.invite(JidCreate.entityBareFrom(inviteeJabberId), "invited by " + UserInfo.getFullName());

                        // update chat
                        mucChat.getChatRoom().addMember(inviteeJabberId, Role.MEMBER);

                        // send invite info
                        sendRoomInfoMessage(muc, inviteeJabberId, RoomInfoExtension.MODE_ADDED, mucChat.getContact().getFullName());
                    }
                } else {
                    List<EntityBareJid> jidList = new ArrayList<>();

                    for (String removedJabberId : jabberIdList) {
                        jidList.add(JidCreate.entityBareFrom(removedJabberId));

                        // send remove info
                        sendRoomInfoMessage(muc, removedJabberId, RoomInfoExtension.MODE_REMOVED, mucChat.getContact().getFullName());
                    }

                    muc.revokeMembership(jidList);

                    // update chat
                    mucChat.getChatRoom().removeMembers(jabberIdList);
                }
                success = true;
            }
        } catch (XmppStringprepException | XMPPErrorException | NotConnectedException | NoResponseException | InterruptedException e) {
            ClientLog.e(LOG_TAG, "inviteToRoom exception " + e.getMessage());
        }
        return success;
    }

    /**
     * The body carries the mode string and a RoomInfoExtension carries the address, mode and name;
     * processChatContentMessage recognises such messages by the extension's namespace. Send
     * failures are only logged.
     */
    private void sendRoomInfoMessage(MultiUserChat muc, String executingJabberId, String mode, String name) {
        EntityBareJid entityJid;
        try {
            entityJid = JidCreate.entityBareFrom(executingJabberId);
        } catch (XmppStringprepException e) {
            ClientLog.e(LOG_TAG, "sendRoomInfoMessage: invalid jabberId " + executingJabberId);
            return;
        }
        Message message = new Message();

        message.setBody(mode);

        RoomInfoExtension ext = new RoomInfoExtension();
        ext.jid = entityJid;
        ext.mode = mode;
        ext.name = name;
        message.addExtension(ext);

        try {
            muc.sendMessage(message);
        } catch (NotConnectedException | InterruptedException e) {
            ClientLog.e(LOG_TAG, "sendRoomInfo: could not send message. " + e.getMessage());
        }
    }

    /**
     * Looks the manager up again on each call for the current connection.
     */
    public ChatManager getChatmanager() {
        return ChatManager.getInstanceFor(mConnection);
    }

    public C5GroupChatManager getC5GroupChatManager() {
        return mC5GroupChatManager;
    }

    public ChatStateManager getChatStateManager() {
        return mChatStateManager;
    }

    public MamManager getMamManager() {
        return mMamManager;
    }

    public C5FileTransferManager getC5FileTransferManager() {
        return mC5FileTransferManager;
    }

    public HashMap<String, ChatEngineListener> getListenerMap() {
        return mListenerMap;
    }

    /**
     * The three send methods differ only in the FileType passed; each uploads through the REST
     * path for the current host choice and reports through the given listener.
     */
    public void sendVideoAsync(final String jabberId, final File file, final String fileName, final String caption, final ChatEngineListener listener) {
        mUploadManager.upload(getFileTransferRestPath(), jabberId, file, fileName, caption, FileType.VIDEO, listener);
    }

    public void sendImageAsync(final String jabberId, final File file, final String fileName, final String caption, final ChatEngineListener listener) {
        mUploadManager.upload(getFileTransferRestPath(), jabberId, file, fileName, caption, FileType.IMAGE, listener);
    }

    public void sendFileAsync(final String jabberId, final File file, final String fileName, final String caption, final ChatEngineListener listener) {
        ClientLog.d(LOG_TAG, "sendFileAsync file=" + file.toString());
        mUploadManager.upload(getFileTransferRestPath(), jabberId, file, fileName, caption, FileType.FILE, listener);
    }

    /**
     * Only IQs of type error go to the listeners; every other IQ is only logged.
     */
    private void processIQStanza(IQ iq) {
        ClientLog.i(LOG_TAG, "processIQStanza: " + iq.toString());
        ClientLog.i(LOG_TAG, "processIQStanza: type=" + iq.getType() + " error=" + iq.getError());

        if (iq.getType() == IQ.Type.error) {
            for(GenericListener listener : mIqErrorListeners) {
                listener.invoke(iq);
            }
        }
    }

    /**
     * A null timestamp marks a live message; archive messages pass their archive time through the
     * next method.
     */
    protected void processChatContentMessage(Message message) {
        processChatContentMessage(message, null);
    }

    protected void processChatContentMessageFromArchive(Message message, Date timestamp) {
        processChatContentMessage(message, timestamp);
    }

    /**
     * Works out the direction and the peer, hands live messages to matching sessions, then adds
     * the message to the peer's chat and persists it.
     */
    private void processChatContentMessage(Message message, Date timestamp) {
        // Unless isUC1000 is true, the body is masked so that only its first characters reach the
        // log.
        String body = AppUtility.isUC1000() ? message.getBody() : message.getBody().replaceAll("(.{0,2}).*", "$1*****");
        ClientLog.i(LOG_TAG, "processChatContentMessage" + (timestamp != null ? " (MAM):" : ":") + " id=" + message.getStanzaId() + " from=" + message.getFrom() + " to=" + message.getTo() + " body=" + body);

        // A body that is empty after trimming is dropped before any session or chat sees it.
        String trimmedBody = message.getBody().trim();
        if (trimmedBody.isEmpty()) {
            ClientLog.w(LOG_TAG, "processChatContentMessage: received empty message, ignoring");
            return;
        }

        boolean isGroupChat = message.getType() == Message.Type.groupchat;

        State state = State.SENT;
        String toJabberId = getToOrEmpty(message);
        String fromJabberId = getFromOrEmpty(message);
        String peerJabberId;

        // Example: a one-to-one message from a to the user is RECEIVED with peer a, and one from
        // the user to a is SENT with peer a; in a group chat the peer is the room it was sent to,
        // and it counts as RECEIVED unless the user sent it.
        if (isGroupChat) {
            peerJabberId = toJabberId;
            if (!fromJabberId.equals(UserInfo.getJabberId())) {
                state = State.RECEIVED;
            }
        } else {
            if (toJabberId.equals(UserInfo.getJabberId())) {
                state = State.RECEIVED;
            }

            peerJabberId = fromJabberId;
            if (state == State.SENT) {
                peerJabberId = toJabberId;
            }
        }

        // add to active ChatSession
        // queried messages are created by ChatSession
        if (timestamp == null) {
            for (String key : mSessionMap.keySet()) {
                if (key.equals(toJabberId) || key.equals(fromJabberId)) {
                    ChatSession session = mSessionMap.get(key);

                    ChatMessage sessionMessage = new ChatMessage(message.getStanzaId(), fromJabberId, toJabberId);
                    sessionMessage.setBody(trimmedBody);
                    sessionMessage.setState(state);
                    ClientLog.d(LOG_TAG, "processChatContentMessage: add message to session " + sessionMessage.toString());
                    session.onMessageReceived(sessionMessage);
                }
            }
        }

        String id = message.getStanzaId();

        // A missing id is replaced by the timestamp (or now) as Date.toString, which has second
        // resolution, so two id-less messages in the same second share an id.
        if (id == null || id.isEmpty()) {
            if (timestamp != null) {
                id = timestamp.toString();
            } else {
                id = new Date().toString();
            }
        }

        ChatMessage chatMessage;
        // For room info messages the room is the recipient, or the sender for headline messages;
        // live ones query the room again so its membership is refreshed, archive ones do not.
        if(message.hasExtension(C5GroupChatManager.NAMESPACE_ROOMINFO)) {
            ClientLog.v(LOG_TAG, "received groupchat roomInfo message: " + message.getFrom());

            String roomJabberId = toJabberId;
            if(message.getType() == Message.Type.headline) {
                roomJabberId = fromJabberId;
            }

            if (!roomJabberId.isEmpty() && timestamp == null) {
                queryRoom(roomJabberId, null);
            }

            MucChat mucChat = Data.getChats().getByRoomJabberId(roomJabberId);
            // Only logged; the room, if it can be found, was created by the queryRoom call above.
            if (mucChat == null) {
                ClientLog.i(LOG_TAG, "received groupchat sync for unknown room -> create");
            }

            RoomInfoExtension ext = (RoomInfoExtension) message.getExtension(C5GroupChatManager.NAMESPACE_ROOMINFO);
            ClientLog.i(LOG_TAG, "roomInfo extension: jid=" +  ext.getJid()  + " name=" +  ext.getName());
            chatMessage = new ChatMessageGroupStatus(id, fromJabberId, toJabberId, ext.getJid().toString(), ext.getMode(), ext.getName(), ext.getNickName());
        } else {
            chatMessage = new ChatMessage(id, fromJabberId, toJabberId);
        }
        // The stored chat message keeps the untrimmed body, while session copies above get the
        // trimmed one.
        chatMessage.setBody(message.getBody());
        chatMessage.setState(state);

        if (timestamp != null) {
            chatMessage.setTimestamp(timestamp);
        }

        // Group content messages get a GROUP type; status messages keep the type
        // ChatMessageGroupStatus gives them.
        if (isGroupChat && !(chatMessage instanceof ChatMessageGroupStatus)) {
            chatMessage.setType(chatMessage instanceof ChatMessageFile ? Type.GROUP_FILE : Type.GROUP_MESSAGE);
        }

        ClientLog.d(LOG_TAG, "processChatContentMessage: add message to chat " + chatMessage.toString());

        Chat chat = Data.getChats().getByJabberId(peerJabberId);

        // A message from a peer with no chat and no address book contact is dropped here, after
        // any live session has already received it.
        if (chat == null) {
            Contact contact = Data.getAddressBook().getContactByJabberId(peerJabberId);
            if (contact == null) {
                ClientLog.e(LOG_TAG, "got chat message from unknown contact. jabberId=" + peerJabberId);
                return;
            }
            chat = new Chat(contact);
            Data.getChats().add(chat);
        }
        chat.addMessage(chatMessage);
        chatMessage.write();
    }

    /**
     * Only logs.
     */
    protected void processHeadlineMessage(Message message) {
        ClientLog.v(LOG_TAG, "processHeadlineMessage");
    }

    /**
     * Finds direction and peer as processChatContentMessage does, turns active, composing and
     * paused states into read confirmations on the chat, then tells the listeners, except for
     * delayed (archived) states.
     */
    protected void processChatStateMessage(Message message) {
        ClientLog.v(LOG_TAG, "processChatStateMessage");

        ChatStateExtension ext = (ChatStateExtension)message.getExtension("http://jabber.org/protocol/chatstates");
        ChatState chatState = ext.getChatState();

        // A message with no sender is ignored before anything else is changed.
        if (isFromEmpty(message)) {
            ClientLog.i(LOG_TAG, "ignore chatStateMessage from empty jabberId");
            return;
        }

        boolean isGroupChat = message.getType() == Message.Type.groupchat;

        State state = State.SENT;
        String toJabberId = getToOrEmpty(message);
        String fromJabberId = getFromOrEmpty(message);
        String peerJabberId;

        if (isGroupChat) {
            peerJabberId = toJabberId;
            if (!fromJabberId.equals(UserInfo.getJabberId())) {
                state = State.RECEIVED;
            }
        } else {
            if (toJabberId.equals(UserInfo.getJabberId())) {
                state = State.RECEIVED;
            }

            peerJabberId = fromJabberId;
            if (state == State.SENT) {
                peerJabberId = toJabberId;
            }
        }
        if (isGroupChat) {
            ClientLog.i(LOG_TAG,"isGroupChat: " + toJabberId + " / " + peerJabberId);
        }

        // ChatState implementation
        ChatStatus status = ChatStatus.UNKNOWN;

        if (ChatState.composing.equals(chatState)) {
            // exclude composition messages from own user
            if (fromJabberId.equals(UserInfo.getJabberId())) {
                return;
            }
            ClientLog.d(LOG_TAG, "Chat State " + message.getFrom() + " is typing..");
            status = ChatStatus.COMPOSING;
        } else if (ChatState.gone.equals(chatState)) {
            ClientLog.d(LOG_TAG, "Chat State " + message.getFrom() + " has left the conversation.");
            status = ChatStatus.GONE;
        } else if (ChatState.active.equals(chatState) ) {
            status = ChatStatus.ACTIVE;
        } else if (ChatState.inactive.equals(chatState)) {
            status = ChatStatus.INACTIVE;
        } else if (ChatState.paused.equals(chatState)) {
            status = ChatStatus.PAUSED;
            ClientLog.d(LOG_TAG, "Chat State " + message.getFrom() + ": " + chatState.name());
        }

        // A delay stamp marks a state that came from history; its time in ms is used for the read
        // confirmation and it stops listeners from being notified.
        DelayInformation delay = message.getExtension("delay", "urn:xmpp:delay");
        long timestampTime = 0;

        if (delay != null && delay.getStamp() != null) {
            timestampTime = delay.getStamp().getTime();
        }

        // These three states count as read confirmations: from the user they record a confirmation
        // sent, in a group chat one received from that member, and otherwise one received from the
        // peer.
        if (status == ChatStatus.ACTIVE || status == ChatStatus.COMPOSING || status == ChatStatus.PAUSED) {
            Chat chat = Data.getChats().getByJabberId(peerJabberId);
            if (chat != null) {
                if (fromJabberId.equals(UserInfo.getJabberId())) {
                    if (timestampTime > 0) {
                        chat.setLastReadConfirmationSent(timestampTime);
                    } else {
                        chat.setLastReadConfirmationSent();
                    }
                } else if (chat.isGroupChat()) {
                    // read confirmation for our group
                    MucChat mucChat = chat.getMucChat();
                    if (timestampTime > 0) {
                        mucChat.setLastReadConfirmationReceived(fromJabberId, timestampTime);
                    } else {
                        mucChat.setLastReadConfirmationReceived(fromJabberId);
                    }
                    mucChat.write();
                } else {
                    if (timestampTime > 0) {
                        chat.setLastReadConfirmationReceived(timestampTime);
                    } else {
                        chat.setLastReadConfirmationReceived();
                    }
                }
                chat.write();
            }

            // if DelayInformation given: chat-log was received, not new one
            if (timestampTime > 0 ) {
                return;
            }
        }

        // Listeners get the peer and the mapped status; gone, inactive and states with no delay
        // reach this point, as UNKNOWN when the state matched nothing.
        for (ChatEngineListener listener : mListenerMap.values()) {
            listener.onChatStatusChanged(peerJabberId, status);
        }
    }

    /**
     * Live notifications take the archive path with a null timestamp.
     */
    protected void processFileTransferNotification(FileTransferNotification ftn) {
        processFileTransferNotificationFromArchive(ftn, null);
    }

    /**
     * Builds a ChatMessageFile whose files point into the peer's file cache, stores it in the
     * peer's chat (creating the chat if a contact exists) and passes it on to the open session for
     * that peer if any, otherwise to every listener.
     */
    protected void processFileTransferNotificationFromArchive(FileTransferNotification ftn, Date timestamp) {
        ClientLog.i(LOG_TAG, "processFileTransferNotification" + (timestamp != null ? " (MAM):" : ":") + " from " + ftn.getFrom() + " to " + ftn.getTo());

        Message message = ftn.getWrappingMessage();
        boolean isGroupChat = message.getType() == Message.Type.groupchat;

        State state;
        String toJabberId = getToOrEmpty(message);
        String fromJabberId = getFromOrEmpty(message);

        if (isGroupChat) {
            if (fromJabberId.equals(UserInfo.getJabberId())) {
                state = State.SENT;
            } else {
                state = State.RECEIVED;
            }
        } else if (toJabberId.equals(UserInfo.getJabberId())) {
            state = State.RECEIVED;
        } else {
            state = State.SENT;
        }

        // Example: a file from a to the user is RECEIVED with peer a; a file the user sent to a is
        // SENT with peer a; in a group the room is the peer.
        String peerJabberId = state == State.RECEIVED ? fromJabberId : toJabberId;
        if (isGroupChat) {
            peerJabberId = toJabberId;
        }

        // The cache is scoped by peer, so one key and file name give paths under that peer's area.
        InstantMessagingFileCache cache = new InstantMessagingFileCache(MobileClientApp.getInstance(), peerJabberId);

        Chat chat = Data.getChats().getByJabberId(peerJabberId);
        if (chat == null) {
            ClientLog.i(LOG_TAG, "process FTN: create new chat for " + peerJabberId);

            Contact contact = Data.getAddressBook().getContactByJabberId(peerJabberId);
            if (contact == null) {
                ClientLog.e(LOG_TAG, "process FTN: no contact for new chat: " + peerJabberId);
                return;
            }
            chat = new Chat(contact);
            Data.getChats().add(chat);
        }

        String key = ftn.getKey();
        String fileName = ftn.getFilename();
        ChatMessageFile chatMessage = new ChatMessageFile(message.getStanzaId(), fromJabberId, toJabberId, fileName, ftn.getContentType(), ftn.getSize(), key, isGroupChat);
        if (ftn.hasPreview()) {
            File previewFile = cache.getPreviewFile(key, fileName);
            chatMessage.setPreviewFile(previewFile);
        }
        File destinationFile = cache.getFile(key, fileName);
        chatMessage.setFile(destinationFile);

        chatMessage.setState(state);

        if (timestamp != null) {
            chatMessage.setTimestamp(timestamp);
        }

        // check for previous local message object
        ChatMessageFile existingChatMessage = chat.getMessageByDownloadKey(key);
        if (existingChatMessage != null && existingChatMessage.isLocal()) {
            ClientLog.d(LOG_TAG, "processFileTransferNotificationFromArchive: replace local message for key " + key);
            chat.removeMessage(existingChatMessage);
        }

        chat.addMessage(chatMessage);
        chatMessage.write();

        // add to active ChatSession
        for (String sessionJabberId : mSessionMap.keySet()) {
            if (sessionJabberId.equals(peerJabberId)) {
                ChatSession session = mSessionMap.get(sessionJabberId);
                session.onMessageReceived(chatMessage);
                return;
            }
        }

        // or send incoming message to ChatEngineListeners
        for (ChatEngineListener listener : mListenerMap.values()) {
            listener.onFileTransferNotification(chatMessage);
        }
    }

    /**
     * Takes force notifications on the live path by casting them to a plain notification.
     */
    public void processFileTransferNotification (FileTransferForceNotification ftfn) {
        ClientLog.i(LOG_TAG, "processFileTransferForceNotification");
        processFileTransferNotification((FileTransferNotification)ftfn);
    }

    /**
     * With no connection a new one is built; with a disconnected one automatic reconnection is
     * turned off and connectAsync reconnects the same object, enabling it again after login; a
     * connected one is left alone.
     */
    public void reconnect() {
        ClientLog.v(LOG_TAG, "reconnect");
        if (mConnection == null) {
            connectAsync();
        } else if (mConnection != null && !mConnection.isConnected()) {
            ClientLog.d(LOG_TAG, "initiate reconnect");
            ReconnectionManager rm = ReconnectionManager.getInstanceFor(mConnection);
            rm.disableAutomaticReconnection();
            connectAsync();
        }
    }

    public void addIqErrorListener(GenericListener listener) {
        ClientLog.v(LOG_TAG, "addIqErrorListener: list size=" + mIqErrorListeners.size());
        mIqErrorListeners.add(listener);
    }

    public void removeIqErrorListener(GenericListener listener) {
        mIqErrorListeners.remove(listener);
    }

    /**
     * Example: member gives MEMBER; none and any value not listed give NONE.
     */
    private Role getRole(MUCAffiliation affiliation) {
        switch (affiliation) {
            case admin:
                return Role.ADMIN;
            case owner:
                return Role.OWNER;
            case member:
                return Role.MEMBER;
            case outcast:
                return ChatRoom.Role.OUTCAST;
            case none:
                // intended fall through
            default:
                return Role.NONE;
        }
    }

    /**
     * Each call makes a new task; AsyncTask.execute runs tasks one after another on its default
     * serial executor.
     */
    public void queryMamAsync() {
        (new QueryMamAsyncTask(this)).execute();
    }

    /**
     * Subclasses return true to skip RosterEngine, the initial roster, the room query and the
     * archive query in connectAsync.
     */
    protected boolean isTestEngine() {
        return false;
    }

    /**
     * Holds the engine and fetches one page of the global archive in the background.
     */
    private static class QueryMamAsyncTask extends AsyncTask<Long, Void, Boolean> {

        ChatEngine mEngine;

        QueryMamAsyncTask(ChatEngine engine) {
            mEngine = engine;
        }

        /**
         * Without an authenticated connection it starts a reconnect and returns false; otherwise
         * it fetches the next older page if paging is pending, or the most recent page, and
         * returns true.
         */
        protected synchronized Boolean doInBackground(Long... params) {
            ClientLog.i(LOG_TAG, "query mam in background");
            if (!mEngine.isConnected()) {
                ClientLog.i(LOG_TAG, "queryMamAsync: need reconnect first");
                mEngine.reconnect();
                return false;
            }
            if (mEngine.isQueryMessageArchivePending()) {
                mEngine.queryMessageArchivePrevious();
            } else {
                mEngine.queryMessageArchive();
            }
            return true;
        }
    }

    /**
     * Each connection event only calls onConnectionStatusChanged on every listener, so listeners
     * read the state back through isConnected; reconnectingIn also stores the delay.
     */
    private class MyConnectionListener implements ConnectionListener {
        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            ClientLog.d(LOG_TAG, "ConnectionListener: authenticated");

            for (ChatEngineListener listener : mListenerMap.values()) {
                listener.onConnectionStatusChanged();
            }
        }

        @Override
        public void connected(XMPPConnection connection) {
            ClientLog.d(LOG_TAG, "ConnectionListener: connected " + mListenerMap.size());
            for (ChatEngineListener listener : mListenerMap.values()) {
                ClientLog.d(LOG_TAG, "ConnectionListener: calling " + listener);
                listener.onConnectionStatusChanged();
            }
        }

        @Override
        public void connectionClosed() {
            ClientLog.d(LOG_TAG, "ConnectionListener: connectionClosed");
            for (ChatEngineListener listener : mListenerMap.values()) {
                listener.onConnectionStatusChanged();
            }
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            ClientLog.d(LOG_TAG, "ConnectionListener: connectionClosedOnError");
            for (ChatEngineListener listener : mListenerMap.values()) {
                listener.onConnectionStatusChanged();
            }
        }

        @Override
        public void reconnectingIn(int seconds) {
            ClientLog.d(LOG_TAG, "ConnectionListener: reconnectingIn seconds=" + seconds);
            mReconnectInSeconds = seconds;
            for (ChatEngineListener listener : mListenerMap.values()) {
                listener.onConnectionStatusChanged();
            }
        }

        @Override
        public void reconnectionFailed(Exception e) {
            ClientLog.d(LOG_TAG, "ConnectionListener: reconnectionFailed");
            for (ChatEngineListener listener : mListenerMap.values()) {
                listener.onConnectionStatusChanged();
            }
        }

        @Override
        public void reconnectionSuccessful() {
            ClientLog.d(LOG_TAG, "ConnectionListener: reconnection success");
            for (ChatEngineListener listener : mListenerMap.values()) {
                listener.onConnectionStatusChanged();
            }
        }
    }

    /**
     * Routes each Message or IQ: carbon copies are unwrapped first, then file transfer
     * notifications take precedence over chat state and body handling.
     */
    private class MyStanzaListener implements StanzaListener {
        @Override
        public void processStanza(Stanza packet) {
            ClientLog.i(LOG_TAG, "processStanza: " + packet.toString());

            if (packet instanceof IQ) {
                processIQStanza((IQ)packet);
                return;
            } else if (!(packet instanceof Message)) {
                return;
            }

            Message message = (Message) packet;
            ClientLog.v(LOG_TAG, "received message TO " + message.getTo() + " FROM " + message.getFrom());

            // handle XEP-0280 events
            CarbonExtension carbonSentMessage = message.getExtension("sent", "urn:xmpp:carbons:2");
            if (carbonSentMessage != null) {
                Forwarded forwardedMessage = carbonSentMessage.getForwarded();
                if (forwardedMessage != null) {
                    Stanza extracted = forwardedMessage.getForwardedStanza();
                    if(extracted != null && extracted instanceof Message) {
                        message = (Message) extracted;

                        if(message.hasExtension("http://jabber.org/protocol/chatstates")) {
                            ClientLog.v(LOG_TAG, "received carbon copy message TO " + message.getTo() + " FROM " + message.getFrom());
                        }
                    }
                }
            }

            // This check runs on the possibly unwrapped message. A received carbon is also
            // unwrapped, and its chat state is processed below like that of any message.
            CarbonExtension carbonReceivedMessage = message.getExtension("received", "urn:xmpp:carbons:2");
            if (carbonReceivedMessage != null) {
                Forwarded forwardedMessage = carbonReceivedMessage.getForwarded();
                if (forwardedMessage != null) {
                    Stanza extracted = forwardedMessage.getForwardedStanza();
                    if(extracted != null && extracted instanceof Message) {
                        message = (Message) extracted;

                        if(message.hasExtension("http://jabber.org/protocol/chatstates")) {
                            ClientLog.v(LOG_TAG, "received carbon copy message TO " + message.getTo() + " FROM " + message.getFrom());
                        }
                    }
                }
            }

            // get extensions
            FileTransferNotification ftn = message.getExtension(FileTransferNotification.ELEMENT, FileTransferNotification.NAMESPACE);
            FileTransferForceNotification ftfn = message.getExtension(FileTransferNotification.ELEMENT, FileTransferForceNotification.NAMESPACE);

            if (ftfn != null) {
                ftfn.setWrappingMessage(message);
                ClientLog.d(LOG_TAG, "asd xxx deletedItems: " + ftfn.getDeletedItems());
                processFileTransferNotification((FileTransferNotification)ftfn);
            } else if (ftn != null) {
                ftn.setWrappingMessage(message);
                processFileTransferNotification(ftn);
            } else if (Message.Type.chat == message.getType() ||
                    Message.Type.normal == message.getType() ||
                    Message.Type.groupchat == message.getType() ||
                    Message.Type.headline == message.getType()) {
                // handle extensions, i.e. chat state etc
                if (message.hasExtension("http://jabber.org/protocol/chatstates")) {
                    processChatStateMessage(message);
                }

                if (!message.getBodies()
                    .isEmpty()) {
                    processChatContentMessage(message);
                }
            }
        }
    }
}
