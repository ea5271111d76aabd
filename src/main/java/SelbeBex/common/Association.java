/*
 * Holds one user's session as a thread. The constructor registers it in a static list that is
 * searched by user id. run() builds a Lua environment, runs the driver script, then serves a queue
 * of TransportBuffer items until the association is detached and no transactions remain. Other
 * threads feed work through enqueue(), and each dequeued buffer is processed only while both this
 * association and its transaction are still registered. Transactions sit in a per-association list
 * guarded by this object's monitor, and their timers bound each queue wait. Scripts call back
 * through the pal table and can splice XML subtrees into the stored attach data with
 * makePersistent().
 */
package SelbeBex.common;

import SelbeBex.logging.PalLog;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JsePlatform;

public class  Association extends Thread {
	/**
	 * Key under which the association table stores a userdata pointing back to this object;
	 * MakePersistentFunction reads it to find the owning association.
	 */
	public static final String ASSOCIATION_PTR = "_ASSOCIATION_DATA_";

	private int 		userid;
	/**
	 * Attach XML text. It is decoded into Lua once in setupLuaEnvironment, extended by
	 * updateUserInfo and rewritten by makePersistent.
	 */
	private String 		xmldata;
	private String		luascript;
	private Globals	    luaglobals;
	private LuaXmlTable	assoctable;

	private PalTransport	      mTransport = null;
	/**
	 * Transactions owned by this association; every method that touches it is synchronized on this
	 * object.
	 */
	private LinkedList<Transaction> mTransactionlist = null;

	/**
	 * Unbounded queue, so enqueue never blocks or drops an item for lack of capacity.
	 */
	private LinkedBlockingQueue<TransportBuffer> queue = null;

	private boolean detached = false;		// XXX: use some favor of atomic vars?
	private Object	voiplib  = null;
	private long jnibufaddr = 0;

	private int persistent_rest_error = 0;
	/**
	 * Compared with System.currentTimeMillis(), so this holds an absolute time in epoch
	 * milliseconds; 0 turns the delay off.
	 */
	private long delayRequestsAfter = 0L;

	public PalLog log = PalLog.getInstance();

	/**
	 * Registry shared by all instances, created lazily under the class lock in addAssociation;
	 * every later access locks on the list itself.
	 */
	private static LinkedList<Association> association_list = null;

	public Association (			// create a new association
			int uid, 
			String attachParams, 
			String script
	)
	{
		super();

		this.userid = uid;
		this.xmldata = new String(attachParams);
		this.luascript = script;
		this.mTransactionlist = new LinkedList<Transaction>();
		this.queue = new LinkedBlockingQueue<TransportBuffer>();

		if (association_list == null)
		{
			Globals  globals = new Globals();
			globals.load(new JseBaseLib());
			globals.get("print");
		}
		// Registration happens before the thread starts, so findAssociation can return this object
		// before its Lua environment exists.
		addAssociation(this);
		log.deb ("newAssociation: "+this.toString());
	}

	private static synchronized boolean addAssociation (Association assoc)
	{
		if (association_list == null)
		{
			association_list = new LinkedList<Association>();
		}
		if (association_list != null)
		{
			synchronized (association_list)
			{
				association_list.add(assoc);
			}
		}
		return false;
	}

	/**
	 * Returns the first entry with this user id that is not detached. Detached entries stay in the
	 * list until their thread ends, but they are skipped here.
	 */
	public static Association findAssociation (int userid)
	{
		if (association_list != null)
		{
			synchronized (association_list)
			{
				Iterator<Association> i = association_list.iterator();
				while (i.hasNext())
				{
					Association assoc = i.next();
					if (assoc.detached == false)
					{
						if (assoc.userid == userid)
						{
							assoc.log.deb ("findAssociation: "+assoc.toString());
							return assoc;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Tests identity, not equals. It returns false once run() has removed the association from the
	 * registry, so buffers still queued for it are rejected.
	 */
	public static boolean validateAssociation (Association assoc)
	{
		if (association_list != null)
		{
			synchronized (association_list)
			{
				Iterator<Association> i = association_list.iterator();
				while (i.hasNext())
				{
					if (i.next() == assoc)
					{
						return true;
					}
				}
			}
		}
		PalLog log = PalLog.getInstance();
		log.warn ("validateAssciation: "+assoc.toString()+" user "+assoc.userid+" could not be validated");
		return false;
	}

	private void remove ()
	{
		if (association_list != null)
		{
			synchronized (association_list)
			{
				association_list.remove(this);
			}
		}
	}

	/**
	 * Appends the text unchanged to the end of the XML. It reaches Lua only if called before
	 * setupLuaEnvironment decodes the document.
	 */
	public void updateUserInfo (String userinfo)
	{
		this.xmldata = this.xmldata + userinfo;
	}

	public PalTransport getTransport ()
	{
		PalTransport connection = this.mTransport;
		log.deb ("Association: "+this.toString());
		log.deb ("Association:getTransport: "
				+(connection==null ? "(null)" : connection.toString()));
		return connection;
	}

	public int setTransport (PalTransport connection)
	{
		log.deb ("Association:setTransport: "
				+(connection==null ? "(null)" : connection.toString()));

		mTransport = connection;
		return 0;
	}

	public int setDelayRequestsAfter (long delayMillis)
	{
		log.deb ("Association:setDelayRequestsAfter: "+delayMillis);
		this.delayRequestsAfter = delayMillis;
		return 0;
	}

	/**
	 * Example: after setDelayRequestsAfter(T) with T > 0, every call made after the clock passes T
	 * returns true, unless the method starts with one of the listed prefixes or params contains
	 * the VOIP stack tag. With 0 it never returns true.
	 */
	public boolean isDelayRequestsActive (String method, String params)
	{
		boolean ret = false;

		if (this.delayRequestsAfter > 0 
		&&  System.currentTimeMillis() > this.delayRequestsAfter)
		{
			// several functions must be excepted ..
			if (method.startsWith("reAttach") == false
       		&& method.startsWith("setOAuthToken") == false
       		&& method.startsWith("getDeviceAudio") == false
			&& method.startsWith("setDeviceAudio") == false
			&& method.startsWith("enableTLS") == false
			&& params.indexOf("<stack>VOIP</stack>") < 0
			)
			{
				ret = true;
			}
		}
		return ret;
	}

	public void mark_detached()
	{
		detached = true;
		log.deb ("mark_detached: "+this.toString());
	}

	public int getUserId ()
	{
		return(userid);
	}

	public String getData ()
	{
		return(xmldata);
	}

	public LuaTable getLuaGlobals ()
	{
		return(luaglobals);
	}

	public LuaXmlTable getLuaTable ()
	{
		return(assoctable);
	}

	public boolean isDetached()
	{
		return this.detached;
	}

	public long getJniBuf()
	{
		return jnibufaddr;
	}

	public void setJniBuf(long jnibuf)
	{
		jnibufaddr = jnibuf;
	}

	public Object getVoipLib()
	{
		return voiplib;
	}

	public void setVoipLib(Object lib)
	{
		voiplib = lib;
	}

	public void enqueue (TransportBuffer buf)
	{
		queue.offer(buf);
	}

	/**
	 * Returns null both on timeout and when interrupted; an interruption is only logged, so
	 * callers cannot tell the two apart.
	 */
	public TransportBuffer dequeue (long timeout)
	{
		TransportBuffer buf = null;
		try
		{
			buf = queue.poll(timeout, TimeUnit.MILLISECONDS);
		}
		catch (Exception e)
		{
			log.deb("dequeue TransportBuffer: "
					+e.toString());
		}
		return buf;
	}

	/**
	 * Removing the association from the registry first makes validateAssociation fail for anything
	 * still queued. The transport and the Lua table are released after that.
	 */
	public void run() 
	{
		try
		{
			setupLuaEnvironment ();
			serveAssociationQueue ();
		}
		finally
		{
			remove();
			cleanupTransports();
			cleanupLuaEnvironment();
			log.deb ("association thread terminated.");
		}
	}

	public void setupLuaEnvironment ()
	{
		// The luaj debug globals include the standard libraries plus the debug library.
		luaglobals = JsePlatform.debugGlobals();
		assoctable = new LuaXmlTable();
		assoctable.setName("association");
		// Back pointer that lets Java functions called from Lua recover this Association.
		assoctable.set (LuaValue.valueOf(ASSOCIATION_PTR), LuaValue.userdataOf(this));
		luaglobals.set (LuaValue.valueOf("association"), assoctable);
		String sbuf = getData();
		if (sbuf != null && sbuf.length() > 0)
		{
			assoctable.decodeXml(sbuf);
		}
		// Ensures an application_id child exists, adding a default element when it is absent or
		// not a table.
		LuaValue appid = assoctable.getChild("application_id");
		if (appid == null || appid.istable() == false)
		{
			appid = assoctable.newElement("application_id", 
					"dd33f0f6-0239-102e-abb4-68a7105b95db");
			assoctable.replaceChild(appid.checktable());
		}

		LuaTable application = new LuaTable();

		application.set(LuaValue.valueOf("result"), new ResultFunction());
		application.set(LuaValue.valueOf("newAnswer"), new NewAnswerFunction());
		application.set(LuaValue.valueOf("progress"), new ProgressFunction());
		application.set(LuaValue.valueOf("cancel"), new CancelFunction());
		application.set(LuaValue.valueOf("listTransactions"), new ListTransactionsFunction());
		application.set(LuaValue.valueOf("delayRequestsAfter"), new DelayRequestsAfterFunction());
		application.set(LuaValue.valueOf("resolve"), new ResolveFunction());
		application.set(LuaValue.valueOf("makePersistent"), new MakePersistentFunction());
		application.set(LuaValue.valueOf("error"), new LogErrorFunction());
		application.set(LuaValue.valueOf("warn"), new LogWarningFunction());
		application.set(LuaValue.valueOf("info"), new LogInfoFunction());
		application.set(LuaValue.valueOf("debug"), new LogDebugFunction());
		application.set(LuaValue.valueOf("log_reload"), new ReloadLogConfig());

		luaglobals.set (LuaValue.valueOf("pal"), application);

		// demand load pbx libs ..
		instantiateLuaLib("teles_c5", "SelbeBex.TelesC5.TelesC5Lib");
		instantiateLuaLib("sipcsta", "SelbeBex.sipcsta.CstaLib");
		instantiateLuaLib("pjsip", "SelbeBex.voip.VoipLib");
		instantiateLuaLib("hocis", "SelbeBex.hocis.HocisLib");
		instantiateLuaLib("fmclic", "SelbeBex.fmclicense.FmcLib");
		instantiateLuaLib("dns_resolver", "SelbeBex.voip.DnsResolverLib");

		// start PBX-Class-driver
		try 
		{
			Varargs v = null;
			if (luascript != null && luascript.length() > 0)
			{
				byte[] luasb = luascript.getBytes("UTF-8");
				ByteArrayInputStream luains = new ByteArrayInputStream(luasb);
				// Mode "t" accepts only text chunks, and the chunk runs with luaglobals as its
				// environment.
				v = luaglobals.load(luains, "lua", "t", luaglobals);
			}
			else
			{
				log.err("association thread: No script");
				v = luaglobals.loadfile("lua/teles_c5.lua");
			}

			// luaj load returns nil and an error message on failure; on success the first value is
			// the compiled chunk.
			if (v.isnil(1))
			{
				log.err("Lua load error: "+v.tojstring(2));
			}
			else
			{
				// Runs the script body once on this thread; anything it stores in the globals
				// stays available to later callbacks.
				v.arg1().invoke();
			}
			luascript = null;
		}
		catch (Exception e)	{
			log.err("Lua load exception", e);
		}
	}

	public void cleanupLuaEnvironment ()
	{
		try
		{
			if (assoctable != null)
			{
				// At most 100 keys are collected and cleared; any further keys remain in the
				// table.
				LuaValue keys [] = new LuaValue[100];
				LuaValue key = LuaValue.NIL;
				int ndel = 0;

				for (int i = 0; i < 100; i++)
				{
					key = assoctable.next(key).arg1();
					if (key.isnil())
						break;
					keys[ndel++] = key;
				}
				// it appears that the iteration over table.next()
				// can not be run over with the same variable,
				// beeing deleted (=NIL) at the same time.
				for (int i = 0; i < ndel; i++)
				{
					assoctable.set(keys[i], LuaValue.NIL);
					log.deb("cleanupLuaEnvironment: del "+keys[i].toString());
				}
				assoctable = null;
			}
		}
		catch (Exception e)	
		{
			log.err("cleanupLuaEnvironment", e);
		}
	}

	/**
	 * PAL - transaction multiplexer
	 * call dispatcher for queued transport results up into 
	 * pal/script layer
	 */
	// XXX: 15min hardcoded timeout
	public void serveAssociationQueue ()
	{
		// 15 minutes = 900000 ms, the longest single wait for a buffer.
		final long MAXQUEUETIME = (15 * 60 * 1000);
		long dequeTimeout = MAXQUEUETIME;

		// After detach the loop keeps running until every transaction is removed, so pending ones
		// can still finish or time out.
		while (detached == false 
		|| this.getTransactionListSize() > 0)
		{
			// Example: if the shortest transaction timer is 2000 ms, this waits up to 2001 ms.
			TransportBuffer buf = this.dequeue(dequeTimeout+1);
			Transaction trans = null;
			if (buf != null)
			{
				log.deb("association thread: "+toString());
				trans = buf.getTransaction();
				// Requires the association to be registered and the transaction to be in this list
				// and owned by this association.
				if (validateTransaction(this, trans))
				{
					log.deb("association thread: "
					+"running transaction "+trans.getTransactionId());
					buf.processBuffer(this, trans);
				}
				else
				{
					log.deb("association thread: "
						+"invalid transaction "+trans.hashCode());
					trans= null;
				}
			}

			// a processed transaction is removed only once its driver has marked it done
			if (trans != null) {
				if (trans.isDone()) {
					log.deb("association thread: "+toString());
					log.deb("association thread: "
						+"transaction "+trans.getTransactionId()+" done.");
					this.removeTransaction(trans);
				}
			}

			long now = System.currentTimeMillis();
			// Timers are polled after every wake-up, whether a buffer arrived or the wait timed
			// out.
			dequeTimeout = this.pollTransactionTimers(now);
		}
		log.deb("association thread: "
			+"association "+this.userid+" done.");
	}

	public void cleanupTransports ()
	{
		try
		{
			if (mTransport != null)
			{
				// The field is cleared before close, so getTransport returns null while the
				// transport is closing.
				PalTransport pt = mTransport;
				mTransport = null;
				pt.close();
			}
		}
		catch (Exception e)
		{
			log.err("cleanupTransports(mTransport)", e);
		}

		try
		{
			if (voiplib != null)
			{
				voiplib = null;
				log.warn("cleanupTransports(voiplib): cannot close voip/pjsip lib");
			}
		}
		catch (Exception e)
		{
			log.err("cleanupTransports(voiplib)", e);
		}
	}

	/**
	 * Builds a new XML text in which newsubtree replaces the element at path, is appended inside
	 * the parent, or is appended at top level. It returns null when none of these cases applies.
	 */
	private static String make_persistent_collect 
		(String xmldocument, String newsubtree, String[] path)
	{
		XmlTag pathtag = new XmlTag(); 
		XmlTag endtag = new XmlTag(); 
		PalLog log = PalLog.getInstance();

		if (xmldocument != null && xmldocument.length() > 0)
		{
			// Per the branch comments, 1 is an element tag, 2 an end tag and 3 an empty tag.
			int stat = pathtag.findTag (xmldocument, path);
			if (stat == 1)		// element tag
			{
				int offset = pathtag.getTagOffset();
				int length = pathtag.getTagLength();
				stat = endtag.findEndTag(xmldocument, pathtag);
				if (stat == 2)	// end tag
				{
					// length becomes the index just past the end tag, so the whole element is
					// replaced. Example: start tag at offset 10 and end tag at offset 40 with
					// length 6 gives doc[0,10) + newsubtree + doc[46,...).
					length = endtag.getTagOffset();
					length += endtag.getTagLength(); 
				}
				else
				{
					log.err("make_persistent_collect: no end tag for "+pathtag.getTag());
					// Without an end tag, only the start tag itself is replaced.
					length += pathtag.getTagOffset(); 
				}
				String xdoc = xmldocument.substring (0, offset)
					+ newsubtree+ xmldocument.substring (length);
				return xdoc;
			}
			else if (stat == 3)	// empty tag
			{
				int offset = pathtag.getTagOffset();
				int length = pathtag.getTagOffset()+pathtag.getTagLength();
				String xdoc = xmldocument.substring (0, offset)
					+ newsubtree+ xmldocument.substring (length);
				return xdoc;
			}
			else // not found
			{
				log.deb("make_persistent_collect: tag "+path[path.length-1]+" not found");
				// A missing single-level path is appended at the end of the document.
				if (path.length == 1)
				{
					// top-level
					log.deb("make_persistent_collect: appending immediate");
					String xdoc = xmldocument+newsubtree;
					return xdoc;
				}
				else
				{
					// try parent tag
					String[] parentpath = new String[path.length-1];
					for (int i = 0; i < parentpath.length; i++)
					{
						parentpath[i] = path[i];
					}
					stat = pathtag.findTag (xmldocument, parentpath);
					if (stat == 1)		// element tag
					{
						log.deb("make_persistent_collect: appending "+path[path.length-1]+" to "+parentpath[parentpath.length-1]);
						// append tag to element tag
						int length = pathtag.getTagOffset()+pathtag.getTagLength();
						stat = endtag.findEndTag(xmldocument, pathtag);
						if (stat == 2)	// end tag
						{
							// searches for \s+ </endtag>
							int j = endtag.getTagOffset();
							// Backs up over spaces and tabs before the parent's end tag, so the
							// subtree is inserted ahead of that indentation. A newline stops the
							// scan.
							while (j > length)
							{
								char c = xmldocument.charAt(j-1);
								if (c != '\t' && c != ' ') break;
								--j;
							}
							length = j;
						}
						else
						{
							log.err("make_persistent_collect: no end tag for "+pathtag.getTag());
						}
						String xdoc = xmldocument.substring (0, length)
							+ newsubtree+ xmldocument.substring (length);
						return xdoc;
					}
					else if (stat == 3)	// empty tag
					{
						// replace parent <emptytag/> with "<emptytag>newsubtree</emptytag>"
						log.deb("make_persistent_collect: parent tag "+pathtag.getTag()+" is EMPTY_TAG");
						int start = pathtag.getTagOffset()+pathtag.getTagLength();
						// start-2 drops the "/>" of the empty tag. Example: "<p/>" becomes
						// "<p>\r\n" + newsubtree + "</p>".
						String xdoc = xmldocument.substring (0, start-2)+">\r\n"
							+ newsubtree + "</"+pathtag.getTagName()+">" + xmldocument.substring (start);
						return xdoc;
					}
				}
				log.err("make_persistent_collect: parent tag "+path[path.length-1]+ " not found");
			}
		}
		else
		{
			// With an empty document, only a single-level path is accepted and becomes the whole
			// document; deeper paths return null.
			if (path.length == 1)
			{
				// top-level
				log.deb("make_persistent_collect: immediate below empty assoc");
				xmldocument = new String(newsubtree);
				return xmldocument;
			}
		}
		log.err("make_persistent_collect: no idea");
		return null;
	}

	/*
	 * called from script
	 */
	public int makePersistent (String[] path, String newsubtree)
	{
		if (path != null && path[0] != null)
		{
			String newdocument = make_persistent_collect (xmldata, newsubtree, path);
			if (newdocument != null)
			{
				xmldata = newdocument;
				log.deb ("makePersistent: \n" + newdocument);
			}
			else
			{
				log.err ("makePersistent: make_persistent_collect returned null");
				return -2;
			}
		}
		else
		{
			log.err ("makePersistent: no path");
			return -1;
		}
		return 0;
	}

	public synchronized int addTransaction (Transaction t)
	{
		log.deb("addTransaction: "
				+t.hashCode()+" transid "+t.getTransactionId());
		mTransactionlist.add(t);
		return 0;
	}

	public synchronized int getTransactionListSize ()
	{
		return mTransactionlist.size();
	}

	private synchronized int removeTransaction (Transaction t)
	{
		log.deb("removeTransaction: "
				+t.hashCode()+" transid "+t.getTransactionId());
		mTransactionlist.remove(t);
		return 0;
	}

	/**
	 * Returns the smallest positive timer, or 900000 when none is positive. Example: timers 0,
	 * 3000 and 20000 give 3000.
	 */
	public synchronized long pollTransactionTimers (long now)
	{
		// XXX: 15min hardcoded timeout
		final long MAXQUEUETIME = (15 * 60 * 1000);
		long dequeTimeout = MAXQUEUETIME;

		Iterator<Transaction> i = mTransactionlist.iterator();
		while (i.hasNext())
		{
			Transaction t = i.next();
			long t_timer = t.pollTimer (now);

			if (t_timer > 0 && t_timer < dequeTimeout)
			{
				dequeTimeout = t_timer;
			}
		}
		return dequeTimeout;
	}

	/**
	 * Returns a snapshot copy, so callers can iterate it while the list changes.
	 */
	public synchronized Transaction [] listTransactions()
	{
		Transaction transactions[] = new Transaction[0];
		transactions = mTransactionlist.toArray(transactions);
		return transactions;
	}

	/**
	 * Cancels nothing directly. It enqueues cancel buffers, newest transaction first, for the
	 * association thread to handle; skip is compared by identity.
	 */
	public synchronized void cancelAllTransactions (Transaction skip)
	{
		Transaction transactions[] = new Transaction[0];
		transactions = mTransactionlist.toArray(transactions);

		// cancel transactions in reverse order ..
		for (int j=transactions.length-1;j>=0;j--)
		{
			Transaction t = transactions[j];
			if (t != skip)
				(new TransactionCancelBuffer(this, t)).enqueue();
		}
	}

	/**
	 * True only if t is in this list by identity and reports this association as its owner. An
	 * owner mismatch is logged and yields false.
	 */
	public synchronized boolean validateTransaction(Transaction t)
	{
		boolean assocfound = true;

		if (mTransactionlist == null)
		{
			assocfound = false;
		}
		else
		{
			Iterator<Transaction> i = mTransactionlist.iterator();
			while (i.hasNext())
			{
				Transaction t2 = i.next();
				if (t2 == t) 
				{
					if (t2.getAssociation() == this)
					{
						return true;
					}
					else
					{
						log.err("validateTransaction: "
							+t.hashCode()+" transid "+t.getTransactionId()+" assoc mismatch: ");
						break;
					}
				}
			}
			assocfound = false;
		}
		return assocfound;
	}

	/**
	 * Combines the registry check with the per-association check and logs a warning when either
	 * fails.
	 */
	public static boolean validateTransaction(
			Association assoc, 
			Transaction t) {

		if (validateAssociation (assoc)) {
			if (assoc.validateTransaction (t)) {
				return true;
			}
		}
		PalLog log = PalLog.getInstance();
		log.warn("validateTransaction: "
						+ t.hashCode() + " transid "
						+ t.getTransactionId() + " could not be validated");
		return false;
	}

	/**
	 * Linear scan that returns the first match, or null if none matches.
	 */
	public synchronized Transaction getTransactionById (long id)
	{
		Iterator<Transaction> i = mTransactionlist.iterator();
		while (i.hasNext())
		{
			Transaction t = i.next();
			if (t.getTransactionId() == id)
			{
				return t;
			}
		}
		return null;
	}

	public int getPersistentRestError()
	{
		return persistent_rest_error;
	}

	public void setPersistentRestError (int err)
	{
		persistent_rest_error = err;
	}

	/**
	 * The class is loaded by name and must be a LuaTable with a public no-argument constructor.
	 * Any other failure, including a failed cast, is logged as an error.
	 */
	private void instantiateLuaLib (String name, String classname)
	{
		try 
		{
			/*
			 * expected is an instance of LuaTable or a subclass
			 * with a no-argument constructor
			 */
			LuaTable ltable = (LuaTable)java.lang.Class.forName(classname).newInstance();
			luaglobals.set (LuaValue.valueOf(name), ltable);
			log.deb("instantiated lua lib "+name);
		}
		catch (ClassNotFoundException nt) { 
			log.deb("No lua lib "+name+" = "+classname);
		}
		catch (Exception e) { 
			log.err("Lua lib "+name+" = "+classname, e);
		}
	}
}
