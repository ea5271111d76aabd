/*
 * Lua-callable entry that walks a path of child tables from the association table, encodes the
 * last table found as XML and stores it in the association's attach data. It returns a status code
 * to the script.
 */
package SelbeBex.common;

import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class MakePersistentFunction extends VarArgFunction {
	private ScriptLog			log = ScriptLog.getInstance();

	public Varargs invoke (Varargs args)
	{

		LuaTable xmldocument = args.checktable(1);
		// Arguments are the association table followed by path names. Example:
		// pal.makePersistent(association, "a", "b") gives pathlen 2 and path {"a","b"}.
		int pathlen = args.narg() - 1;
		String [] path = new String[pathlen];
		int stat = 0;


		// The back pointer is read from the first argument before the walk replaces xmldocument
		// with child tables.
		LuaValue dstassoc = xmldocument.get(LuaValue.valueOf(Association.ASSOCIATION_PTR));

		for (int i = 0; i < pathlen; i++)
		{
			path[i] = args.tojstring(i+2);
			LuaValue tv = LuaXmlTable.getChild(xmldocument, path[i]);
			if (tv == null || tv.istable() == false)
			{
				String parent = (i > 0) ? path[i-1] : "association";
				log.err("lua:MakePersistent: no child "+path[i]+" in "+parent);
				stat = -1;
				break;
			}
			xmldocument = tv.checktable();
		}
		if (dstassoc == null || dstassoc.isuserdata() == false)
		{
			// nothing is stored
			log.err("lua:MakePersistent: first arg must be association");
			stat = -1;
		}
		else if (pathlen == 0)
		{
			log.err("lua:MakePersistent: no path");
			stat = -1;
		}
		else if (stat != 0 || xmldocument == null || xmldocument.istable() == false)
		{
			log.err("lua:MakePersistent: "+path[pathlen-1]+" is not a table");
			stat = -1;
		}
		else
		{
			// append entire table-tree to association
			Association assoc = (Association)dstassoc.checkuserdata();
			// Encoded with the last path name and the path depth.
			String subdocument = LuaXmlTable.encodeXml
				(xmldocument, path[pathlen-1], pathlen);

			// stat is -1 for argument errors found here, otherwise makePersistent's 0 or -2.
			stat = assoc.makePersistent (path, subdocument);
		}
		return LuaValue.varargsOf ( 
			new LuaValue[] { 
				LuaValue.valueOf(stat), 
		});
	}
}
