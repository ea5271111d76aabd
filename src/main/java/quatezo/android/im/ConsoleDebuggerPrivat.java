/*
 * Sends Smack's debugger output to ClientLog under the tag XMPP: stream text at debug level, and
 * errors at error level with the throwable's toString appended.
 */
package quatezo.android.im;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.AbstractDebugger;

import quatezo.android.app.ClientLog;

/**
 * XMPP debugger writing the stream to the client log; Smack loads it by name (smack.debuggerClass).
 */
public class ConsoleDebuggerPrivat extends AbstractDebugger {

    private static final String LOG_TAG = "XMPP";

    public ConsoleDebuggerPrivat(XMPPConnection connection, Writer writer, Reader reader) {
        super(connection, writer, reader);
    }

    @Override
    protected void log(String logMessage) {
        ClientLog.d(LOG_TAG, logMessage);
    }

    @Override
    protected void log(String logMessage, Throwable throwable) {
        // Only the throwable's toString is logged, not its stack trace.
        ClientLog.e(LOG_TAG, logMessage + " " + throwable);
    }
}
