-- Stand-in for the parts of the PBX's own XMPP/IM server that Debian's prosody 0.12 lacks, as the
-- client (quatezo.android.im) uses them:
--  * room list urn:teles:im:groupchat#sync (iq get to the own server): the rooms the user is
--    affiliated with, with name, affiliation, creation date and password;
--  * leave urn:teles:im:groupchat#revokeMembership (iq set to a room): drops the sender's affiliation;
--  * a room member's request for the room's member, admin and owner lists (muc#admin);
--  * the room config fields the client fills (enablelogging, allowinvites, allowpm, maxusers) and
--    the room creation date in disco#info;
--  * MAM urn:xmpp:mam:1 (the client's Smack 4.2) on top of prosody's mod_mam/mod_muc_mam (mam:2);
--  * the IM file service: POST <http>/files (multipart: from, to, filename, caption, type, file;
--    Basic auth with the XMPP account) answers the key, then sends the file notice
--    <x xmlns='urn:teles:im:filetransfer'/> to the receiver and, as a sent carbon, to the sender;
--    GET <http>/files/<key> downloads;
--  * POST <http>/rooms (Bearer im_admin_secret): the PBX makes a meeting's room.
-- Load it on the user host (option im_muc_host names the MUC component) and on the MUC component.
local st = require "util.stanza";
local jid = require "util.jid";
local uuid = require "util.uuid";
local datetime = require "util.datetime";

local xmlns_sync = "urn:teles:im:groupchat#sync";
local xmlns_revoke = "urn:teles:im:groupchat#revokeMembership";
local mam1, mam2 = "urn:xmpp:mam:1", "urn:xmpp:mam:2";
local is_muc = module:get_host_type() == "component";

-- mam:1 queries are answered by prosody's mam:2 handlers, with the namespaces mapped both ways
local function mam1_query(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	query.attr.xmlns = mam2;
	local form = query:get_child("x", "jabber:x:data");
	for field in (form and form:childtags("field") or function() end) do
		if field.attr.var == "FORM_TYPE" then
			field:maptags(function(v) return st.stanza("value"):text(mam2); end);
		end
	end
	local send = origin.send;
	origin.send = function(s)
		for _, name in ipairs({ "result", "fin" }) do
			local child = s:get_child(name, mam2);
			if child then child.attr.xmlns = mam1; end
		end
		return send(s);
	end
	local ok, ret = pcall(module.fire_event, module, stanza.attr.type == "set" and "iq-set/"..(is_muc and "bare" or "self").."/"..mam2..":query" or "iq-get/"..(is_muc and "bare" or "self").."/"..mam2..":query", event);
	origin.send = send;
	if not ok then error(ret); end
	return ret;
end
local kind = is_muc and "bare" or "self";
module:hook("iq-set/"..kind.."/"..mam1..":query", mam1_query);
module:hook("iq-get/"..kind.."/"..mam1..":query", mam1_query);

if not is_muc then
	module:add_feature(mam1);
	module:hook("account-disco-info", function(event)
		(event.reply or event.stanza):tag("feature", { var = mam1 }):up();
	end);

	local muc_host = module:get_option_string("im_muc_host", "muc."..module.host);
	local function list_rooms(event)
		local origin, stanza = event.origin, event.stanza;
		local user = jid.bare(stanza.attr.from);
		local reply = st.reply(stanza):tag("query", { xmlns = xmlns_sync, serviceUser = "mucsync@"..module.host });
		local muc = prosody.hosts[muc_host] and prosody.hosts[muc_host].modules.muc;
		for room in (muc and muc.each_room() or function() end) do
			local affiliation = room:get_affiliation(user);
			if affiliation then
				local owners = {};
				for who, a in room:each_affiliation("owner") do owners[#owners + 1] = who; end
				reply:tag("room", { jid = room.jid, name = room:get_name() or jid.node(room.jid),
					affiliation = affiliation, owners = table.concat(owners, ","),
					created = room._data.im_created and datetime.datetime(room._data.im_created),
					password = room:get_password(), meetingId = room._data.im_meeting_id }):up();
			end
		end
		origin.send(reply);
		return true;
	end
	module:hook("iq-get/self/"..xmlns_sync..":query", list_rooms);
	module:hook("iq-get/host/"..xmlns_sync..":query", list_rooms);

	-- the file service
	module:depends("http");
	local usermanager = require "core.usermanager";
	local base64 = require "util.encodings".base64;
	local files = {};

	local function account(request)
		local auth = request.headers.authorization or "";
		local user, password = (base64.decode(auth:match("^Basic%s+(.+)$") or "") or ""):match("^([^:]*):(.*)$");
		if user and usermanager.test_password(user, module.host, password) then
			return user;
		end
	end

	local function parts(request)
		local boundary = (request.headers.content_type or ""):match("boundary=([^;]+)");
		local body, fields = request.body or "", {};
		if not boundary then return fields; end
		local delim = "--"..boundary;
		local pos = body:find(delim, 1, true);
		while pos do
			local head_end = body:find("\r\n\r\n", pos, true);
			local next_pos = body:find("\r\n"..delim, pos + #delim, true);
			if not head_end or not next_pos then break; end
			local head = body:sub(pos, head_end);
			local name = head:match('name="([^"]*)"');
			if name then
				fields[name] = { value = body:sub(head_end + 4, next_pos - 1),
					content_type = head:match("[Cc]ontent%-[Tt]ype:%s*([^\r\n]+)") };
			end
			pos = next_pos + 2;
		end
		return fields;
	end

	local function upload(event)
		local user = account(event.request);
		if not user then
			event.response.headers.www_authenticate = 'Basic realm="files"';
			return 401;
		end
		local f = parts(event.request);
		if not (f.file and f.to and f.filename) then return 400; end
		local from, to = user.."@"..module.host, jid.bare(f.to.value);
		local key = uuid.generate();
		files[key] = { data = f.file.value, content_type = f.file.content_type or "application/octet-stream",
			filename = f.filename.value, from = from, to = to };
		local notice = st.message({ type = "chat", from = from, to = to, id = uuid.generate() })
			:tag("x", { xmlns = "urn:teles:im:filetransfer", from = from, to = to, key = key,
				filename = f.filename.value, contentType = files[key].content_type,
				size = tostring(#f.file.value), preview = "false" }):up();
		if f.caption and f.caption.value ~= "" then notice:text_tag("body", f.caption.value); end
		-- the notices follow once the sender has had the answer
		event.response:send(key);
		module:add_timer(1, function()
			module:send(st.clone(notice));
			module:send(st.message({ from = from, to = from, type = "chat" })
				:tag("sent", { xmlns = "urn:xmpp:carbons:2" })
				:tag("forwarded", { xmlns = "urn:xmpp:forward:0" }):add_child(notice));
		end);
		return true;
	end

	local function download(event, key)
		local user = account(event.request);
		local file = files[key or ""];
		if not user then return 401; end
		if not file or event.request.url.query == "preview=true" then return 404; end
		local me = user.."@"..module.host;
		if me ~= file.from and me ~= file.to then return 403; end
		event.response.headers.content_type = file.content_type;
		return file.data;
	end

	-- the PBX makes a meeting's room: jid, name, meetingId, member... (owner: the service user)
	local formdecode = require "util.http".formdecode;
	local secret = module:get_option_string("im_admin_secret");
	local function make_room(event)
		if not secret or event.request.headers.authorization ~= "Bearer "..secret then return 401; end
		local f = formdecode(event.request.body or "");
		local muc = prosody.hosts[muc_host].modules.muc;
		local room = f.jid and (muc.get_room_from_jid(f.jid) or muc.create_room(f.jid));
		if not room then return 400; end
		room:set_name(f.name);
		room:set_members_only(true);
		room:set_persistent(true);
		room:set_whois("anyone");
		room._data.im_meeting_id = f.meetingId;
		room._data.im_created = room._data.im_created or os.time();
		room:set_affiliation(true, "mucsync@"..module.host, "owner");
		for _, field in ipairs(f) do
			if field.name == "member" and not room:get_affiliation(field.value) then
				room:set_affiliation(true, field.value, "member");
				module:send(st.message({ from = room.jid, to = field.value })
					:tag("x", { xmlns = "http://jabber.org/protocol/muc#user" })
					:tag("invite", { from = "mucsync@"..module.host }):up():up());
			end
		end
		room:save(true);
		return 200;
	end
	module:provides("http", { name = "rooms", route = { ["POST"] = make_room; } });

	module:provides("http", {
		default_path = "/files";
		route = { ["POST"] = upload; ["POST /"] = upload; ["GET /*"] = download; };
	});
else
	-- config fields the client sets; allowinvites is prosody's "members may invite"
	local extra = {
		{ name = "muc#roomconfig_enablelogging", type = "boolean", label = "Enable public logging" },
		{ name = "muc#roomconfig_allowpm", type = "list-single", label = "Who may send private messages",
			options = { "anyone", "participants", "moderators", "none" }, default = "anyone" },
		{ name = "muc#roomconfig_maxusers", type = "list-single", label = "Maximum number of occupants",
			options = { "0", "10", "20", "50", "100" }, default = "0" },
	};
	module:hook("muc-config-form", function(event)
		local room = event.room;
		table.insert(event.form, { name = "muc#roomconfig_allowinvites", type = "boolean",
			label = "Allow members to invite", value = room:get_allow_member_invites() });
		for _, f in ipairs(extra) do
			local value = room._data[f.name];
			if value == nil then value = f.default; end
			local field = { name = f.name, type = f.type, label = f.label, value = value };
			if f.options then
				field.options = {};
				for _, o in ipairs(f.options) do
					field.options[#field.options + 1] = { value = o, label = o, default = o == value };
				end
				field.value = nil;
			end
			table.insert(event.form, field);
		end
	end, 80);
	module:hook("muc-config-submitted/muc#roomconfig_allowinvites", function(event)
		if event.room:set_allow_member_invites(event.value) then
			event.status_codes["104"] = true;
		end
	end);
	for _, f in ipairs(extra) do
		module:hook("muc-config-submitted/"..f.name, function(event)
			event.room._data[f.name] = event.value;
		end);
	end
	module:hook("muc-private-message", function(event)
		if event.room._data["muc#roomconfig_allowpm"] == "none" then
			event.origin.send(st.error_reply(event.stanza, "cancel", "not-allowed"));
			return false;
		end
	end);
	module:hook("muc-occupant-pre-join", function(event)
		local max = tonumber(event.room._data["muc#roomconfig_maxusers"] or "0") or 0;
		local count = 0;
		for _ in event.room:each_occupant() do count = count + 1; end
		if max > 0 and count >= max then
			event.origin.send(st.error_reply(event.stanza, "cancel", "service-unavailable"));
			return true;
		end
	end);

	module:hook("muc-room-created", function(event)
		event.room._data.im_created = os.time();
	end);
	module:hook("muc-disco#info", function(event)
		event.reply:tag("feature", { var = mam1 }):up();
		if event.room._data.im_created then
			table.insert(event.form, { name = "x-muc#roominfo_creationdate", type = "text-single" });
			event.formdata["x-muc#roominfo_creationdate"] = datetime.datetime(event.room._data.im_created);
		end
	end);

	-- a member reads the room's affiliation lists (prosody gives them to admins and owners)
	module:hook("iq-get/bare/http://jabber.org/protocol/muc#admin:query", function(event)
		local origin, stanza = event.origin, event.stanza;
		local room = module:depends("muc").get_room_from_jid(jid.bare(stanza.attr.to));
		local item = stanza.tags[1].tags[1];
		if not (room and item and item.attr.affiliation and room:get_affiliation(stanza.attr.from) == "member") then
			return;
		end
		local reply = st.reply(stanza):query("http://jabber.org/protocol/muc#admin");
		for who in room:each_affiliation(item.attr.affiliation) do
			reply:tag("item", { affiliation = item.attr.affiliation, jid = who }):up();
		end
		origin.send(reply);
		return true;
	end, 1);

	module:hook("iq-set/bare/"..xmlns_revoke..":query", function(event)
		local origin, stanza = event.origin, event.stanza;
		local room = module:depends("muc").get_room_from_jid(jid.bare(stanza.attr.to));
		if not room then
			origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
			return true;
		end
		local user = jid.bare(stanza.attr.from);
		local ok, err_type, err_condition = room:set_affiliation(true, user, nil, "left");
		if not ok then
			origin.send(st.error_reply(stanza, err_type or "cancel", err_condition or "not-allowed"));
		else
			origin.send(st.reply(stanza));
		end
		return true;
	end);
end
