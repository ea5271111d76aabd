/*
 * Attaches the single PAL user to the server and reports numeric outcomes to one listener.
 * doAttach checks the network and the server URI, starts a 45-second daemon timer, detaches any
 * earlier association and sends an XML parameter document; the PAL answers through
 * palAttachCallback. The mRunning flag is cleared only by the synchronized end(), so the first of
 * the final answer and the timer reports the result and the other is dropped. A successful final
 * answer is applied to ServerInfo and UserInfo, persisted and saved as provisioning.xml. It is
 * then followed by address-book, call-log and UMS queries.
 */
package quatezo.android.app;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalResult;
import SelbeBex.common.PalApiJava;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;

import quatezo.android.service.PalService;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;

/**
 * Attaches the user to the PBX through the PAL: sends server, credentials and client data as the
 * attach parameters, takes the user and server data from the answer and reports a result code
 * (see AttachHelperListener). A progress answer with result QUICK reports 100 before the final
 * answer. The last successful answer is kept as the provisioning file.
 */
public class AttachHelper implements PalResult {
    private static final String LOG_TAG = AttachHelper.class.getSimpleName();
    /**
     * Time from sending the attach until the timer detaches the user and reports code 3.
     */
    private static final long ATTACH_TIMEOUT_MS = 45000;
    private static final String PROVISIONING_FILE = "provisioning.xml";

    private static AttachHelper sInstance;

    /**
     * Replaced on every doAttach call, even one that returns at once, so the newest caller gets
     * the outcome of a running attach.
     */
    private AttachHelperListener mListener;
    /**
     * True from sending the attach until end(); it blocks a second concurrent attach and a second
     * report.
     */
    private boolean mRunning = false;
    private Timer mTimer;

    /**
     * Lazily creates the one shared instance; synchronized so two first callers cannot build two.
     */
    public static synchronized AttachHelper getInstance() {
        if (sInstance == null) {
            sInstance = new AttachHelper();
        }
        return sInstance;
    }

    private static File getProvisioningFile() {
        return new File(MobileClientApp.getInstance().getFilesDir(), PROVISIONING_FILE);
    }

    /**
     * A missing file makes delete() return false, which only skips the log line.
     */
    public static void deleteProvisioningFile() {
        if (getProvisioningFile().delete()) {
            ClientLog.i(LOG_TAG, "provisioning file deleted");
        }
    }

    public synchronized void doAttach(AttachHelperListener listener) {
        mListener = listener;
        // The listener was already swapped above, so the attach in progress reports to this
        // caller.
        if (mRunning) {
            ClientLog.i(LOG_TAG, "doAttach: already running");
            return;
        }
        // Without a network, code 6 is reported before anything is sent or any state changes.
        if (!UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
            report(6);
            return;
        }
        String serverUri = ServerInfo.getServerUri().trim();
        if (!serverUri.contains("://")) {
            serverUri = "https://" + serverUri;
        }
        try {
            // A URI that fails to parse (e.g. one containing a space) and one without a host both
            // give code 2.
            if (new URI(serverUri).getHost() == null) {
                report(2);
                return;
            }
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "malformed server URI " + serverUri);
            report(2);
            return;
        }

        // A created PalApiJava is stored so the timeout task's getPalApi() call finds the same
        // instance.
        PalApi api = MobileClientApp.getPalApi();
        if (api == null) {
            api = new PalApiJava();
            MobileClientApp.setPalApi(api);
        }
        // Set before the timer and the attach call, so an early callback or timeout already sees a
        // running attach.
        mRunning = true;
        // Daemon thread, so the timer does not keep the process alive; end() cancels it.
        mTimer = new Timer("attachTimeout", true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ClientLog.e(LOG_TAG, "attach timeout");
                // Reports only if end() finds the attach still running; if the final answer came
                // first, mRunning is already false and nothing is reported twice.
                if (end()) {
                    MobileClientApp.getPalApi().detachUser(Home.PAL_USER_ID, null);
                    report(3);
                }
            }
        }, ATTACH_TIMEOUT_MS);
        ClientLog.i(LOG_TAG, "doAttach " + serverUri + " user=" + UserInfo.getUsername());
        // a new attach replaces the association of an earlier one
        api.detachUser(Home.PAL_USER_ID, null);
        // Answers, including progress, arrive in palAttachCallback on this object.
        api.attachUser(Home.PAL_USER_ID, buildAttachDocument(serverUri), this);
    }

    /**
     * Completes a quick attach on the existing association; the outcome goes to the last
     * listener.
     */
    public void doReattach() {
        ClientLog.i(LOG_TAG, "doReattach");
        // Without the PAL service this returns without reporting anything.
        if (MobileClientApp.sPalService == null) {
            return;
        }
        MobileClientApp.sPalService.palReattach(new PalServiceListener() {
            @Override
            public void onResponse(ResponseData response) {
                // Reported apart from mRunning and the timer; a failure is mapped by toErrorCode
                // from the response's result value.
                report(response.isSuccess() ? 0 : toErrorCode(response.getValue("result")));
            }
        });
    }

    /**
     * Each value goes through element(), so a null setting becomes an empty element instead of the
     * text "null".
     */
    private String buildAttachDocument(String serverUri) {
        return "<attach><parameters>"
                + element("serverUri", serverUri)
                + element("serverHost", ServerInfo.getServerHostname())
                + element("certCheck", Boolean.toString(ServerInfo.getCertCheck()))
                + element("username", UserInfo.getUsername())
                + element("password", UserInfo.getPassword())
                + element("accessToken", UserInfo.getAccessToken())
                + element("clientVersion", MobileClientApp.getMobileClientVersionNumber())
                + element("deviceType", ModuleManager.getModuleManager().getAppInterface().getDeviceType())
                + element("deviceId", UserInfo.getPushDeviceId())
                + element("provisioningPath", ModuleManager.getModuleManager().getAppInterface().getRestProvisioningPath())
                + "</parameters></attach>";
    }

    /**
     * Ampersands are replaced first so the entities added for < and > are not escaped again; e.g.
     * name "a" and value "x<y" give <a>x&lt;y</a>.
     */
    private static String element(String name, String value) {
        String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    /**
     * An answer is final when status is nonzero or its text starts with <transactionResult; any
     * other answer with status 0 is progress. With a nonzero status, desc is not read before
     * parse(), which turns an unreadable one into null.
     */
    @Override
    public void palAttachCallback(int palId, int status, String desc) {
        // a failed start is reported as status 400 without a document
        boolean isFinal = status != 0 || desc.startsWith("<transactionResult");
        ClientLog.i(LOG_TAG, "palAttachCallback status=" + status + " final=" + isFinal);
        Document doc = parse(desc);
        // The first <result> anywhere below the root is used; an unparsable answer or a missing
        // element gives "".
        String result = doc == null ? "" : text(doc.getDocumentElement(), "result");
        if (!isFinal) {
            // A quick progress answer applies its data and reports 100 only while the attach runs;
            // mRunning stays true, so the final answer still ends it.
            if (result.equals("QUICK") && mRunning) {
                apply(doc);
                report(100);
            }
            return;
        }
        // A final answer after the timeout or after an earlier final answer is ignored.
        if (!end()) {
            return;
        }
        // Data is applied before it is persisted, so the stored values include this answer, and
        // report(0) comes before the list queries start.
        if (status == 0 && doc != null) {
            apply(doc);
            ServerInfo.setFirstAttach(false);
            ServerInfo.makePersistant();
            UserInfo.makePersistant();
            saveProvisioning(desc);
            report(0);
            queryLists();
        } else {
            // Nonzero status or unparsable document; e.g. status 400 with no document gives result
            // "" and code 1.
            report(toErrorCode(result));
        }
    }

    /**
     * Asks once for what MainActivity's timer asks for later (address book with the contact
     * groups, call logs, UMS); the chat starts once the address book is in, so that it finds
     * the contacts of its messages and archive.
     */
    private static void queryLists() {
        PalService pal = MobileClientApp.sPalService;
        pal.palGetAddressBook(ServerInfo.getContactsModifiedOn(), new PalServiceListener() {
            @Override
            public void onGetAddressBookResponse(ResponseDataList contacts, String modifiedOn) {
                // Calling super keeps the listener's default handling of the received contacts.
                super.onGetAddressBookResponse(contacts, modifiedOn);
                if (ServerInfo.isServerFeatureAvailable("IM")) {
                    MobileClientApp.startChatService();
                }
            }
        });
        pal.palQueryCallLogs(ServerInfo.getNewestCallLog(), new PalServiceListener());
        // UMS is queried only if at least one of the three mail or recording features is
        // available.
        if (ServerInfo.isServerFeatureAvailable("VOICE_MAIL") || ServerInfo.isServerFeatureAvailable("FAX_MAIL") || ServerInfo.isServerFeatureAvailable("VOICE_RECORDING")) {
            pal.palQueryUms(new PalServiceListener());
        }
    }

    @Override
    public void palResultCallback(int palId, long transId, String result) {
        ClientLog.d(LOG_TAG, "palResultCallback " + transId + ": " + result);
    }

    /**
     * The substring test runs before the switch, so "AUTHENTICATION_FAILED" or any text containing
     * 401 gives 5. "TIMEOUT" gives 3, and "" or any unknown text gives 1. result must not be null.
     */
    static int toErrorCode(String result) {
        if (result.contains("AUTHENTICATION") || result.contains("401")) {
            return 5;
        }
        switch (result) {
            case "WEB_ACCOUNT_LOCKED": return 4;
            case "FEATURE_NOT_LICENSED": return 7;
            case "TABLET_NOT_LICENSED": return 8;
            case "ONE_DEVICE_LICENSE": return 9;
            case "MALFORMED_URL": return 2;
            case "TIMEOUT": return 3;
            // Both spellings of the connection error map to 6.
            case "CONNECTION_ERROR":
            case "ConnectionError": return 6;
            default: return 1;
        }
    }

    /**
     * Ends the running attach; false if none was running (e.g. a late answer after the timeout).
     */
    private synchronized boolean end() {
        // Cancelling stops a pending timeout; if the task is already running, its own end() call
        // then returns false.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        boolean wasRunning = mRunning;
        mRunning = false;
        return wasRunning;
    }

    /**
     * The listener runs on the calling thread, which is the doAttach caller, the timer thread or
     * the PAL callback thread.
     */
    private void report(int code) {
        ClientLog.i(LOG_TAG, "attach result " + code);
        if (mListener != null) {
            mListener.onAttachComplete(code);
        }
    }

    /**
     * Takes the children of <user> into UserInfo, and those of <server> into ServerInfo, with
     * <features><feature>NAME</feature>...</features> as the server's feature list.
     */
    private static void apply(Document doc) {
        Element root = doc.getDocumentElement();
        // first() searches all descendants; children(null) is empty, so a missing <server> or
        // <user> section is skipped.
        for (Element e : children(first(root, "server"))) {
            String name = e.getTagName();
            if (name.equals("features")) {
                ArrayList<String> features = new ArrayList<>();
                // Each <feature> text is trimmed, and all of them are passed as one array.
                for (Element f : children(e)) {
                    features.add(f.getTextContent().trim());
                }
                ServerInfo.setFeatures(features.toArray(new String[0]));
            } else if (!name.equals("serverUri") && !name.equals("serverHostname")) {
                ServerInfo.set(name, e.getTextContent().trim());
            }
        }
        for (Element e : children(first(root, "user"))) {
            String v = e.getTextContent().trim();
            switch (e.getTagName()) {
                case "id": UserInfo.setUserId(v); break;
                case "firstName": UserInfo.setFirstName(v); break;
                case "lastName": UserInfo.setLastName(v); break;
                case "email": UserInfo.setEmail(v); break;
                case "mobileNumber": UserInfo.setMobileNumber(v); break;
                case "businessPhone": UserInfo.setBusinessPhone(v); break;
                case "faxNumber": UserInfo.setFaxNumber(v); break;
                case "sipUri": UserInfo.setSipUri(v); break;
                case "provisioningSipUri": UserInfo.setProvisioningSipUri(v); break;
                case "hash": UserInfo.setHash(v); break;
                case "displayNameAs": UserInfo.setDisplayNameAs(v); break;
                // parseBoolean gives true only for "true" in any letter case; any other text gives
                // false.
                case "clientIsRegistered": UserInfo.setClientIsRegistered(Boolean.parseBoolean(v)); break;
                case "clientRegisteredLicenses": UserInfo.setClientRegisteredLicenses(v); break;
                // Unknown user fields are only logged.
                default: ClientLog.d(LOG_TAG, "user field ignored: " + e.getTagName());
            }
        }
    }

    /**
     * Writes the raw answer as UTF-8, replacing any earlier file; a write failure is only logged,
     * and the attach still reports 0.
     */
    private static void saveProvisioning(String doc) {
        try (FileOutputStream out = new FileOutputStream(getProvisioningFile())) {
            out.write(doc.getBytes("UTF-8"));
        } catch (IOException e) {
            ClientLog.e(LOG_TAG, "saveProvisioning: " + e.getMessage());
        }
    }

    /**
     * Any failure, including a null or non-XML string, gives null instead of an exception.
     */
    private static Document parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "not an XML answer: " + e.getMessage());
            return null;
        }
    }

    /**
     * Matches descendants at any depth in document order, not only direct children; null when
     * there is none.
     */
    private static Element first(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static String text(Element parent, String name) {
        Element e = first(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    /**
     * Keeps only element children, skipping text and comment nodes; a null parent gives an empty
     * list.
     */
    private static ArrayList<Element> children(Element parent) {
        ArrayList<Element> list = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }
}
