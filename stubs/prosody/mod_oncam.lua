-- Stand-in for what the app's XMPP server added to plain XMPP, written from the app's packets
-- (org.jivesoftware.* readers, XmppManager, OncamXmppConnection, XmppCallSender and the screens).
-- One module in four places:
--  * on the users' host: the backend stand-in's HTTP calls (accounts, follows), the app's HTTP
--    presence check, roster pages with each contact's profile, and the server's queries (top
--    users and rooms, call history, mute and PPV settings, last activity, public-call roster,
--    auto recordings: see the end);
--  * on the MUC hosts: room members with profiles, room type, stored room messages;
--  * on the pubsub host: users may create the nodes of their calls;
--  * as the component of the server's own service names: call signalling relay (node
--    checkdropincall), permissions (node perm), storage (nodes grpstorage, 11storage, feeds), groups
--    by pass code (node qrgroup), media fan-out, the queries again, and the other domain names the
--    app gives its users (relayed to them).
-- State lives in memory for the life of the server, shared by all hosts; an account created
-- again starts empty.

local st = require "util.stanza";
local jid = require "util.jid";
local json = require "util.json";
local http = require "util.http";
local new_id = require "util.id".short;
local um = require "core.usermanager";
local rm = require "core.rostermanager";

local USER_HOST = module:get_option_string("oncam_user_host", "xmpp.service.example");
local COMMANDS = "http://jabber.org/protocol/commands";
local hosts, bare_sessions = prosody.hosts, prosody.bare_sessions;

local db = module:shared("/*/oncam/db");
for _, k in ipairs { "profiles", "perms", "calls", "history", "feeds", "rooms", "settings", "muc_names", "chats",
		"passcodes", "owner_sets" } do
	db[k] = db[k] or {};
end

local function user_of(j) return (jid.split(j)); end
local function bare(u) return u .. "@" .. USER_HOST; end
local last_ms = 0;
-- the time in ms, one apart at least from the last: a stored message is known by it
local function now_ms()
	last_ms = math.max(math.floor(require "util.time".now() * 1000), last_ms + 1);
	return tostring(last_ms);
end
-- the same in microseconds, the unit of a room's stored messages and of the call history
local function now_us() return now_ms() .. "000"; end
local function property(stanza, name)
	local props = stanza:get_child("properties", "http://www.jivesoftware.com/xmlns/xmpp/properties");
	for prop in (props and props:childtags("property") or function() end) do
		if prop:get_child_text("name") == name then return prop:get_child_text("value"); end
	end
end
-- the stored messages of two users
local function chat_of(a, b)
	local key = a < b and a .. ":" .. b or b .. ":" .. a;
	db.chats[key] = db.chats[key] or {};
	return db.chats[key];
end
local function profile(u) return db.profiles[u] or { username = u }; end
local function settings(u) db.settings[u] = db.settings[u] or {}; return db.settings[u]; end

-- what a granted b ("p_follow" = a follows b): 1 or 0
local function perm(a, b, name)
	local p = db.perms[a] and db.perms[a][b];
	return (p and p[name] == "1") and 1 or 0;
end
-- the pair value the app reads: bit 0 the user's own setting, bit 1 the other's
local function pair(u, c, name) return tostring(perm(u, c, name) + 2 * perm(c, u, name)); end
local function set_perm(a, b, name, value)
	db.perms[a] = db.perms[a] or {};
	db.perms[a][b] = db.perms[a][b] or {};
	db.perms[a][b][name] = value;
end
local function followers(u)
	local list = {};
	for c in pairs(db.perms) do
		if perm(c, u, "p_follow") == 1 then list[#list + 1] = c; end
	end
	table.sort(list);
	return list;
end

-- sends a copy to each of the user's resources
local function push(u, stanza)
	local b = bare_sessions[bare(u)];
	for _, session in pairs(b and b.sessions or {}) do
		local copy = st.clone(stanza);
		copy.attr.to = session.full_jid;
		session.send(copy);
	end
end

local function fields(cmd)
	local f, x = {}, cmd and cmd:get_child("x", "jabber:x:data");
	for field in (x and x:childtags("field") or function() end) do
		f[field.attr.var or ""] = field:get_child_text("value") or "";
		if field.attr.var == "content" then f.content, f.members = field.attr, field:get_child_text("members"); end
	end
	return f;
end

local function reply_command(stanza, node)
	return st.reply(stanza):tag("command", { xmlns = COMMANDS, node = node, status = "completed" });
end

---------------------------------------------------------------- roster and profiles

local function profile_iq(u, contacts)
	local iq = st.iq({ type = "set", id = new_id(), from = USER_HOST }):tag("query", { xmlns = "oncam:iq:roster:profile" });
	for _, cj in ipairs(contacts) do
		local c = user_of(cj);
		local p = profile(c);
		iq:tag("item", { jid = cj, firstname = p.firstname, lastname = p.lastname, url1 = p.url1, url2 = p.url2,
			follow = pair(u, c, "p_follow"), privcall = pair(u, c, "p_priv_call"), dropin = pair(u, c, "p_dropin"),
			fromme = tostring(perm(u, c, "p_follow")), fromroster = tostring(perm(c, u, "p_follow")),
			lastcontacted = tostring(settings(u)["contacted_" .. c] or 0) }):up();
	end
	return iq:up();
end

-- a's roster holds b when either follows the other; following is the presence subscription
local function update_roster(a, b)
	local roster = rm.load_roster(a, USER_HOST);
	local to, from = perm(a, b, "p_follow") == 1, perm(b, a, "p_follow") == 1;
	local sub = (to and from and "both") or (to and "to") or (from and "from") or nil;
	local old = roster[bare(b)] and roster[bare(b)].subscription;
	roster[bare(b)] = sub and { subscription = sub, name = profile(b).username, groups = {} } or nil;
	rm.save_roster(a, USER_HOST, roster, bare(b));
	push(a, profile_iq(a, { bare(b) }));
	rm.roster_push(a, USER_HOST, bare(b));
	if to and old ~= "to" and old ~= "both" then
		module:send(st.presence({ type = "probe", from = bare(a), to = bare(b) }), hosts[USER_HOST]);
	elseif not to and (old == "to" or old == "both") then
		module:send(st.presence({ type = "unavailable", from = bare(b), to = bare(a) }), hosts[USER_HOST]);
	end
end

-- tells both users of a change a made about b (PermNotfPacket)
local function perm_notf(a, b, name, value)
	local iq = st.iq({ type = "result", id = new_id(), from = bare(a) })
		:tag("query", { xmlns = "oncam:perm_notf" })
		:tag("notf", { type = name, toggle = value, user = b, action = "toggle" }):up():up();
	push(b, iq);
	push(a, iq);
end

local function change_perm(a, b, name, value)
	set_perm(a, b, name, value);
	if name == "p_follow" then
		update_roster(a, b);
		update_roster(b, a);
	end
	perm_notf(a, b, name, value);
end

local function roster_page(event)
	local session, stanza = event.origin, event.stanza;
	local q = stanza.tags[1];
	local cursor, single = tonumber(q.attr.cursor), q.attr.user;
	if stanza.attr.type ~= "get" then return; end
	session.interested = true;
	local all, page = {}, {};
	for j in pairs(session.roster) do
		if j then all[#all + 1] = j; end
	end
	table.sort(all);
	if not cursor and not single then -- the whole roster: mod_roster answers after the profiles
		local profiles = profile_iq(session.username, all);
		profiles.attr.to = session.full_jid;
		session.send(profiles);
		return;
	elseif single then
		page[1] = session.roster[bare(single)] and bare(single) or nil;
	else
		for i = cursor + 1, math.min(#all, cursor + (tonumber(q.attr.offset) or 50)) do page[#page + 1] = all[i]; end
	end
	local u = session.username;
	local profiles = profile_iq(u, page);
	profiles.attr.to = session.full_jid;
	session.send(profiles);
	local reply = st.reply(stanza):query("jabber:iq:roster");
	for _, j in ipairs(page) do
		reply:tag("item", { jid = j, subscription = session.roster[j].subscription, name = session.roster[j].name }):up();
	end
	session.send(reply);
	return true;
end

---------------------------------------------------------------- calls

local function history_item(u, call, status)
	db.history[u] = db.history[u] or {};
	for _, item in ipairs(db.history[u]) do
		if item.callid == call.callid then item.callstatus = status; return; end
	end
	table.insert(db.history[u], { callid = call.callid, calltype = call.calltype, user = call.host,
		timestamp = now_us(), callstatus = status });
end

-- a call's pub/sub node (where its shared player state goes) is made as the call starts, its
-- host the owner
local function call_node(callid, host)
	local pubsub_host = hosts["pubsub." .. USER_HOST];
	local service = pubsub_host and pubsub_host.modules.pubsub.get_service();
	if service and service:create(callid, true) then service:set_affiliation(callid, true, bare(host), "owner"); end
end

-- the call-signalling relay: IQ to <user>@forward.<domain> (or forward.<domain> with a hostid)
local function relay_call(event)
	local stanza, cmd = event.stanza, event.stanza.tags[1];
	local sender, target = user_of(stanza.attr.from), user_of(stanza.attr.to);
	local f = fields(cmd);
	local c = f.content or {};
	local callid = c.callid or "";
	local call = db.calls[callid];
	if not call and callid ~= "" then
		call = { callid = callid, calltype = c.calltype == "init" and c.type or (c.calltype or c.type), host = target or c.hostid or sender, members = {} };
		db.calls[callid] = call;
	end
	local recipients = { target };
	if c.type == "joincall" then
		recipients = { c.hostid };
	elseif f.members then -- a private group call goes to its members
		recipients = {};
		for m in f.members:gmatch("%d+") do recipients[#recipients + 1] = m; end
	elseif target == sender then
		recipients = followers(sender);
	end
	if call then
		if c.calltype == "init" then
			call.host, call.live, call.members[sender] = sender, true, true;
			call_node(callid, sender);
			history_item(sender, call, "outgoing");
		elseif c.calltype == "end" then
			call.live = false;
		elseif c.type == "callinvite" then
			history_item(target, call, "missed");
		elseif c.type == "acceptcall" or c.type == "joincall" then
			call.members[sender] = true;
			history_item(sender, call, "incoming");
		end
		-- a live call shows in the followers' presence (CallHistoryPresence)
		if c.calltype == "init" or c.calltype == "end" then
			local p = profile(sender);
			local pres = st.presence({ from = bare(sender) .. "/call_" .. callid, type = not call.live and "unavailable" or nil })
				:tag("callhistory", { xmlns = "oncam:call:presence", callid = callid, calltype = c.type, host = sender,
					host_username = p.username, host_firstname = p.firstname, host_lastname = p.lastname }):up();
			for _, f in ipairs(recipients) do push(f, pres); end
		end
	end
	local relayed = st.iq({ type = "result", id = new_id(), from = stanza.attr.from }):add_child(st.clone(cmd));
	for _, r in ipairs(recipients) do
		if r and r ~= sender then push(r, relayed); end
	end
	if c.type == "joincall" then
		event.origin.send(st.reply(stanza):add_child(st.clone(cmd)));
	else
		event.origin.send(reply_command(stanza, "checkdropincall"));
	end
	return true;
end

local function call_history(event)
	local stanza = event.stanza;
	local u = user_of(stanza.attr.from);
	local q = stanza.tags[1];
	local list = db.history[u] or {};
	local offset, limit = tonumber(q.attr.offset) or 0, tonumber(q.attr.limit) or 25;
	local reply = st.reply(stanza):tag("callhistory", { xmlns = "oncam:call:history" });
	for i = #list - offset, math.max(1, #list - offset - limit + 1), -1 do
		local item = list[i];
		local call, p = db.calls[item.callid] or { members = {} }, profile(item.user);
		reply:tag("item", { callid = item.callid, calltype = item.calltype, user = item.user, username = p.username,
			firstname = p.firstname, lastname = p.lastname, url = p.url1, timestamp = item.timestamp,
			callstatus = item.callstatus });
		for m in pairs(call.members) do
			local mp = profile(m);
			reply:tag("member", { userid = m, firstname = mp.firstname, lastname = mp.lastname }):up();
		end
		reply:up();
	end
	event.origin.send(reply);
	return true;
end

---------------------------------------------------------------- queries

local function top_users(event)
	local me = user_of(event.stanza.attr.from);
	local users = {};
	for u in pairs(db.profiles) do users[#users + 1] = { u = u, views = #followers(u) }; end
	table.sort(users, function(x, y) if x.views ~= y.views then return x.views > y.views; end return x.u < y.u; end);
	local reply = st.reply(event.stanza):tag("query", { xmlns = "oncam:top100:users" });
	for i = 1, math.min(100, #users) do
		local p = profile(users[i].u);
		reply:tag("item", { userid = users[i].u, username = p.username, firstname = p.firstname, lastname = p.lastname,
			url1 = p.url1, url2 = p.url2, views = tostring(users[i].views), follow = tostring(perm(me, users[i].u, "p_follow")) }):up();
	end
	event.origin.send(reply);
	return true;
end

local function top_rooms(event)
	local reply = st.reply(event.stanza):tag("query", { xmlns = "oncam:top100:rooms" });
	for id, call in pairs(db.calls) do
		if call.live then
			local n, p = 0, profile(call.host);
			for _ in pairs(call.members) do n = n + 1; end
			reply:tag("item", { callid = id, calltype = call.calltype, hostid = call.host, username = p.username,
				firstname = p.firstname, lastname = p.lastname, members = tostring(n), url = p.url1 }):up();
		end
	end
	event.origin.send(reply);
	return true;
end

-- the users told when this user starts a public call: the followers, with their setting
local function public_roster(event)
	local me = user_of(event.stanza.attr.from);
	local reply = st.reply(event.stanza):tag("query", { xmlns = "jabber:iq:publicperm:roster" });
	for _, f in ipairs(followers(me)) do
		local p = profile(f);
		reply:tag("item", { jid = bare(f), username = p.username, firstname = p.firstname, lastname = p.lastname,
			url = p.url1, p_pub_call = pair(me, f, "p_pub_call") }):up();
	end
	event.origin.send(reply);
	return true;
end

-- mute until a time: SET <mute ts='…'/>, GET answers the stored time
local function mute_setting(event)
	local stanza = event.stanza;
	local q, s = stanza.tags[1], settings(user_of(stanza.attr.from));
	local ns = q.attr.xmlns;
	local reply = st.reply(stanza):tag("query", { xmlns = ns });
	local mute = q:get_child("mute");
	if stanza.attr.type == "set" and mute and tonumber(mute.attr.ts) then
		s[ns] = mute.attr.ts;
		if ns == "public_call_mute" then reply:tag("success"):up(); end
	elseif stanza.attr.type == "set" then
		if ns == "public_call_mute" then reply:text_tag("failed", ""):text_tag("desc", "no mute time"); end
	elseif ns == "public_call_mute" then
		reply:text_tag("mute", s[ns] and s[ns] ~= "0" and "1" or "0"):text_tag("ts", s[ns] or "0");
	end
	if ns == "dropin_call_mute" then reply.tags[1].attr.favourite = (s[ns] and s[ns] ~= "0") and "1" or "0"; end
	event.origin.send(reply);
	return true;
end

local function ppv_host(event)
	local s = settings(user_of(event.stanza.attr.from));
	event.origin.send(st.reply(event.stanza):tag("query", { xmlns = "ejabberd:iq:ppvcallhost", value = s.ppv or "false" }));
	return true;
end

local function last_active(event)
	local stanza = event.stanza;
	local s = settings(user_of(stanza.attr.from));
	local set = stanza.attr.type == "set";
	if set then s.active = os.time(); end
	event.origin.send(st.reply(stanza):tag("query", { xmlns = "http://jabber.org/protocol/lastactive",
		set = set and "1" or "0", seconds = tostring(os.time() - (s.active or os.time())) }));
	return true;
end

local queries = {
	["oncam:top100:users:query"] = top_users,
	["oncam:top100:rooms:query"] = top_rooms,
	["oncam:call:history:callhistory"] = call_history,
	["jabber:iq:publicperm:roster:query"] = public_roster,
	["public_call_mute:query"] = mute_setting,
	["dropin_call_mute:query"] = mute_setting,
	["ejabberd:iq:ppvcallhost:query"] = ppv_host,
	["http://jabber.org/protocol/lastactive:query"] = last_active,
};

---------------------------------------------------------------- commands

local function perm_command(event)
	local stanza = event.stanza;
	local cmd = stanza.tags[1];
	local me, other = user_of(stanza.attr.from), user_of(stanza.attr.to);
	local f = fields(cmd);
	local reply = reply_command(stanza, "perm");
	if cmd.attr.action == "get" or not f.perm then
		reply:tag("perm_item", { p_follow = pair(me, other, "p_follow"), p_priv_chat = pair(me, other, "p_priv_chat"),
			p_priv_call = pair(me, other, "p_priv_call"), p_dropin = pair(me, other, "p_dropin"),
			p_pub_call = pair(me, other, "p_pub_call") }):up();
	else
		local values = {};
		for v in (f.value or ""):gmatch("[^,]+") do values[#values + 1] = v; end
		local i = 0;
		for name in f.perm:gmatch("[^,]+") do
			i = i + 1;
			if other then change_perm(me, other, name, values[i] == "1" and "1" or "0"); end
		end
	end
	event.origin.send(reply);
	return true;
end

-- stored room messages: execute (roomid, older than timestamp, a time in ms) lists, delete
-- removes one
local function room_storage(event)
	local stanza = event.stanza;
	local cmd = stanza.tags[1];
	local f = fields(cmd);
	local room = f.roomid ~= nil and f.roomid ~= "" and f.roomid or user_of(stanza.attr.to);
	local list = db.rooms[room] or {};
	local reply = reply_command(stanza, "grpstorage");
	if cmd.attr.action == "delete" then
		for i = #list, 1, -1 do
			if list[i].timestamp == f.timestamp then table.remove(list, i); end
		end
	else
		local before = tonumber(f.timestamp);
		for _, m in ipairs(list) do
			if not before or tonumber(m.timestamp) < before * 1000 then
				reply:tag("history_item", { name = m.name, stype = m.stype, msgid = m.msgid, timestamp = m.timestamp }):text(m.body):up();
			end
		end
	end
	event.origin.send(reply);
	return true;
end

-- the posts the user was tagged in, newest first, items start..offset (inclusive)
local function feeds(event)
	local f = fields(event.stanza.tags[1]);
	local list = db.feeds[user_of(event.stanza.attr.from)] or {};
	local reply = reply_command(event.stanza, "feeds");
	for i = #list - (tonumber(f.start) or 0), math.max(1, #list - (tonumber(f.offset) or 9)), -1 do
		local post = list[i];
		local p = profile(post.userid);
		reply:tag("feed_item", { userid = post.userid, username = p.username, fname = p.firstname, lname = p.lastname,
			url1 = p.url1, url2 = p.url2, ts = post.ts }):text(post.body):up();
	end
	event.origin.send(reply);
	return true;
end

-- the stored one-to-one messages with the user addressed: execute lists them (older than
-- timestamp), delete removes the asker's own that a messageid or timestamp field names
local function chat_storage(event)
	local stanza = event.stanza;
	local cmd = stanza.tags[1];
	local me = user_of(stanza.attr.from);
	local list = chat_of(me, user_of(stanza.attr.to) or "");
	local reply = reply_command(stanza, "11storage");
	if cmd.attr.action == "delete" then
		local named, x = {}, cmd:get_child("x", "jabber:x:data");
		for field in (x and x:childtags("field") or function() end) do named[field:get_child_text("value") or ""] = true; end
		for i = #list, 1, -1 do
			if list[i].name == me and (named[list[i].msgid or ""] or named[list[i].timestamp]) then table.remove(list, i); end
		end
	else
		local before = tonumber(fields(cmd).timestamp);
		for _, m in ipairs(list) do
			if not before or tonumber(m.timestamp) < before then
				reply:tag("history_item", { name = m.name, stype = m.stype, msgid = m.msgid, timestamp = m.timestamp }):text(m.body):up();
			end
		end
	end
	event.origin.send(reply);
	return true;
end

-- the private group whose pass code this is: its id and name in the answer's form (none: no such group)
local function pass_code_group(event)
	local room = db.passcodes[fields(event.stanza.tags[1]).passcode or ""];
	local reply = reply_command(event.stanza, "qrgroup");
	if room then
		reply:tag("x", { xmlns = "jabber:x:data", type = "result" });
		for var, value in pairs { groupId = user_of(room.jid), groupName = room:get_name() or "", groupURL = "" } do
			reply:tag("field", { var = var }):tag("value"):text(value):up():up();
		end
	end
	event.origin.send(reply);
	return true;
end

local commands = { checkdropincall = relay_call, perm = perm_command, grpstorage = room_storage, feeds = feeds,
	["11storage"] = chat_storage, qrgroup = pass_code_group };

local function command(event)
	local handler = commands[event.stanza.tags[1].attr.node or ""];
	if handler then return handler(event); end
end

local function query(event)
	local child = event.stanza.tags[1];
	local handler = child and queries[(child.attr.xmlns or "") .. ":" .. child.name];
	if handler then return handler(event); end
end

---------------------------------------------------------------- the users' host

local function http_form(event)
	local form = http.formdecode(event.request.body or "");
	return type(form) == "table" and form or {};
end

local function reset_account(event)
	local f = http_form(event);
	local u = f.user;
	if not u or not f.password then return 400; end
	if um.user_exists(u, USER_HOST) then um.delete_user(u, USER_HOST); end
	if hosts[USER_HOST].roster_cache then hosts[USER_HOST].roster_cache:set(bare(u), nil); end
	for other in pairs(db.perms) do
		if db.perms[other][u] then db.perms[other][u] = nil; update_roster(other, u); end
	end
	db.perms[u], db.history[u], db.feeds[u], db.settings[u] = nil, nil, nil, nil;
	local owned = {};
	for _, h in pairs(hosts) do
		local muc = h.modules and h.modules.muc;
		for room in (muc and muc.all_rooms() or function() end) do
			if room:get_affiliation(bare(u)) == "owner" then owned[#owned + 1] = room; end
		end
	end
	for _, room in ipairs(owned) do room:destroy(); end
	db.profiles[u] = { username = f.username or u, firstname = f.firstname, lastname = f.lastname, url1 = f.url, url2 = f.url };
	local ok, err = um.create_user(u, f.password, USER_HOST);
	if not ok then module:log("error", "account %s: %s", u, tostring(err)); return 500; end
	return 204;
end

local function follow(event)
	local f = http_form(event);
	if not f.from or not f.to then return 400; end
	change_perm(f.from, f.to, "p_follow", f.on == "1" and "1" or "0");
	return 204;
end

-- the server drops the user's connections, as when the user signs in elsewhere
local function kick(event)
	local b = bare_sessions[bare(http_form(event).user or "")];
	for _, session in pairs(b and b.sessions or {}) do session:close({ condition = "conflict" }); end
	return 204;
end

-- the app's HTTP presence check: {"userid": …} → {"status": "online" | "offline"}
local function presence_check(event)
	local body = json.decode(event.request.body or "") or {};
	event.response.headers.content_type = "application/json";
	return json.encode({ status = bare_sessions[bare(tostring(body.userid or ""))] and "online" or "offline" });
end

if module.host == USER_HOST then
	module:depends("http");
	module:provides("http", { name = "oncam", default_path = "/oncam",
		route = { ["POST /account"] = reset_account, ["POST /follow"] = follow, ["POST /kick"] = kick } });
	module:provides("http", { name = "presence", default_path = "/presence", route = { POST = presence_check } });
	module:hook("iq/self/jabber:iq:roster:query", roster_page, 10);
	-- what the rooms send carries the room service name the user addressed
	local function room_name(event)
		local stanza = event.stanza;
		local node, host, resource = jid.split(stanza.attr.from);
		local names = db.muc_names[stanza.attr.to];
		local name = names and names[(node and node .. "@" or "") .. host];
		if name then stanza.attr.from = (node and node .. "@" or "") .. name .. (resource and "/" .. resource or ""); end
	end
	for _, kind in ipairs { "iq/full", "message/full", "presence/full" } do module:hook(kind, room_name, 20); end
	-- a room's answer to its owner's configuration names the owner namespace, as the app reads it
	module:hook("iq/full", function(event)
		local stanza = event.stanza;
		if stanza.attr.type == "result" and db.owner_sets[stanza.attr.id or ""] and #stanza.tags == 0 then
			db.owner_sets[stanza.attr.id] = nil;
			stanza:tag("query", { xmlns = "http://jabber.org/protocol/muc#owner" }):up();
		end
	end, 20);
	-- the one-to-one messages between users are kept (node 11storage); the sender's device gets
	-- the server's ack of each, under the message's id, with the timestamp it is kept under
	local function keep_chat(event)
		local stanza = event.stanza;
		local body, from, to = stanza:get_child_text("body"), user_of(stanza.attr.from), user_of(stanza.attr.to);
		if body and stanza.attr.type == "chat" and from and to and jid.host(stanza.attr.from) == USER_HOST then
			local timestamp = now_ms();
			table.insert(chat_of(from, to), { name = from, body = body, stype = property(stanza, "subtype"),
				msgid = stanza.attr.id, timestamp = timestamp });
			event.origin.send(st.message({ to = stanza.attr.from, from = USER_HOST, id = stanza.attr.id, type = "chat" })
				:tag("ack", { xmlns = "oncam:chat" }):tag("timestamp"):text(timestamp));
		end
	end
	module:hook("message/bare", keep_chat, 30);
	module:hook("message/full", keep_chat, 30);
	-- smack 3.2.1 keeps one MUC status code, the last: a new room's 201 goes after the 110
	module:hook("presence/full", function(event)
		local x = event.stanza:get_child("x", "http://jabber.org/protocol/muc#user");
		if x and x:get_child("status") then
			local created = false;
			x:maptags(function(tag)
				if tag.name == "status" and tag.attr.code == "201" then created = true; return nil; end
				return tag;
			end);
			if created then x:tag("status", { code = "201" }):up(); end
		end
	end, 10);
	for name in pairs(queries) do
		module:hook("iq/host/" .. name, query);
		module:hook("iq/self/" .. name, query);
	end
	return;
end

---------------------------------------------------------------- MUC hosts

if module:get_option_string("component_module") == "muc" then
	local muc = module:depends("muc");
	module:hook("iq-get/bare/http://jabber.org/protocol/muc#members:query", function(event)
		local room = muc.get_room_from_jid(jid.bare(event.stanza.attr.to));
		if not room then return; end
		local reply = st.reply(event.stanza):tag("query", { xmlns = "http://jabber.org/protocol/muc#members" });
		for member, affiliation in room:each_affiliation() do
			local p = profile(user_of(member));
			reply:tag("item", { jid = member, affiliation = affiliation, username = p.username, firstname = p.firstname,
				lastname = p.lastname, url1 = p.url1, url2 = p.url2 }):up();
		end
		event.origin.send(reply);
		return true;
	end);
	module:hook("iq-set/bare/http://jabber.org/protocol/muc#owner:query", function(event)
		if event.stanza.tags[1]:get_child("x", "jabber:x:data") then db.owner_sets[event.stanza.attr.id or ""] = true; end
	end, 10);
	-- a private room gets a pass code (six digits), which the answer carries
	module:hook("iq-set/bare/http://jabber.org/protocol/muc#roomtype:query", function(event)
		local room = muc.get_room_from_jid(jid.bare(event.stanza.attr.to));
		if not room then return; end
		local q = event.stanza.tags[1];
		local public = q:get_child("room") and q:get_child("room").attr.type == "public" or q:get_child_text("type") == "public";
		room:set_public(public);
		room:set_members_only(not public);
		local reply = st.reply(event.stanza):tag("query", { xmlns = "http://jabber.org/protocol/muc#roomtype" });
		if not public then
			local name = q:get_child_text("name");
			if name and name ~= "" then room:set_name(name); end
			local code = room._data.oncam_passcode;
			while not code or (db.passcodes[code] and db.passcodes[code] ~= room) do
				code = string.format("%06d", math.random(0, 999999));
			end
			room._data.oncam_passcode, db.passcodes[code] = code, room;
			reply:tag("passcode"):text(code):up();
		end
		event.origin.send(reply);
		return true;
	end);
	-- who gives a private room's pass code as the room password becomes a member, and is told so
	module:hook("muc-occupant-pre-join", function(event)
		local room, stanza = event.room, event.stanza;
		local x = stanza:get_child("x", "http://jabber.org/protocol/muc");
		local code = x and x:get_child_text("password", "http://jabber.org/protocol/muc");
		if code and code == room._data.oncam_passcode and not room:get_affiliation(stanza.attr.from) then
			room:set_affiliation(true, jid.bare(stanza.attr.from), "member");
			event.origin.oncam_pass_joined = room.jid;
		end
	end, 10);
	module:hook("muc-occupant-joined", function(event)
		if event.origin.oncam_pass_joined ~= event.room.jid then return; end
		event.origin.oncam_pass_joined = nil;
		module:send(st.presence({ from = event.occupant.nick, to = event.stanza.attr.from })
			:tag("x", { xmlns = "http://jabber.org/protocol/muc#user" })
			:tag("item", { affiliation = "member", role = "participant" }):up():up()
			:tag("qr_pass_success"):up());
	end);
	module:hook("muc-broadcast-message", function(event)
		local stanza = event.stanza;
		local body = stanza:get_child_text("body");
		if not body then return; end
		local room = user_of(event.room.jid);
		local subtype = stanza:find("{http://www.jivesoftware.com/xmlns/xmpp/properties}properties/property/value#");
		db.rooms[room] = db.rooms[room] or {};
		table.insert(db.rooms[room], { name = select(3, jid.split(stanza.attr.from)), body = body, stype = subtype,
			msgid = stanza.attr.id, timestamp = now_us() });
	end);
	return;
end

---------------------------------------------------------------- pubsub

-- the users create the nodes of their calls (the default lets only the service's admins)
if module:get_option_string("component_module") == "pubsub" then
	local pubsub = module:depends("pubsub");
	module:hook("iq/host/http://jabber.org/protocol/pubsub:pubsub", function(event)
		local create = event.stanza.attr.type == "set" and event.stanza.tags[1]:get_child("create");
		local service = pubsub.get_service();
		if not create or not create.attr.node or not service:create(create.attr.node, true) then return; end
		service:set_affiliation(create.attr.node, true, jid.bare(event.stanza.attr.from), "owner");
		event.origin.send(st.reply(event.stanza));
		return true;
	end, 10);
	return;
end

---------------------------------------------------------------- other names of the rooms

-- The app's code names its room service in several ways (one service on its server): each such
-- name passes stanzas on to the one MUC host, and what the rooms send back carries the name the
-- user used (see the users' host).
local MUC_HOST = module:get_option_string("oncam_muc_host", "conference." .. USER_HOST);
if module:get_option_string("oncam_rooms_of") then
	local function to_rooms(event)
		local stanza = st.clone(event.stanza);
		local node, _, resource = jid.split(stanza.attr.to);
		local room = (node and node .. "@" or "") .. MUC_HOST;
		db.muc_names[stanza.attr.from] = db.muc_names[stanza.attr.from] or {};
		db.muc_names[stanza.attr.from][room] = module.host;
		stanza.attr.to = room .. (resource and "/" .. resource or "");
		module:send(stanza);
		return true;
	end
	for _, kind in ipairs { "iq", "message", "presence" } do
		for _, to in ipairs { "host", "bare", "full" } do module:hook(kind .. "/" .. to, to_rooms, 100); end
	end
	return;
end

---------------------------------------------------------------- the server's own services

local function media(event)
	local stanza = event.stanza;
	local sender = user_of(stanza.attr.from);
	if property(stanza, "msgType") == "10004" then
		-- shared with a group: said in its room by the sender
		local muc = hosts[MUC_HOST].modules.muc;
		for r in (property(stanza, "recipients") or ""):gmatch("[^,]+") do
			local room = muc.get_room_from_jid(jid.bare(r):find("@") and jid.bare(r) or r .. "@" .. MUC_HOST);
			local said = st.clone(stanza);
			said.attr.from, said.attr.to, said.attr.type = room and room.jid .. "/" .. sender, room and room.jid, "groupchat";
			if room then room:broadcast_message(said); end
		end
		return true;
	end
	local recipients = followers(sender);
	for prop in (stanza:get_child("properties", "http://www.jivesoftware.com/xmlns/xmpp/properties") or st.stanza("x")):childtags("property") do
		if prop:get_child_text("name") == "recipients" then
			recipients = {};
			for r in (prop:get_child_text("value") or ""):gmatch("[^,]+") do recipients[#recipients + 1] = user_of(r) or r; end
		end
	end
	for _, r in ipairs(recipients) do
		local copy = st.clone(stanza);
		copy.attr.to = bare(r);
		module:send(copy);
		db.feeds[r] = db.feeds[r] or {};
		table.insert(db.feeds[r], { userid = sender, body = stanza:get_child_text("body") or "", ts = os.date("!%Y-%m-%d %H:%M:%S") });
	end
	return true;
end

-- any other stanza to <user>@<service name> goes to that user (one domain on the app's server)
local function to_user(event)
	local stanza = event.stanza;
	local node, _, resource = jid.split(stanza.attr.to);
	if not node then return; end
	local copy = st.clone(stanza);
	copy.attr.to = bare(node) .. (resource and "/" .. resource or "");
	module:send(copy);
	return true;
end

-- to the service itself: a new profile picture, sent as an "avatar" chat message
local function service_message(event)
	local stanza = event.stanza;
	local body = stanza:get_child_text("body");
	if body and stanza:find("{http://www.jivesoftware.com/xmlns/xmpp/properties}properties/property/value#") == "avatar" then
		local p = db.profiles[user_of(stanza.attr.from)];
		if p then p.url1, p.url2 = body, body; end
	end
	return true;
end

local is_media = module.host:match("^media%.") ~= nil;
for _, kind in ipairs { "host", "bare" } do
	module:hook("iq/" .. kind .. "/" .. COMMANDS .. ":command", command);
	for name in pairs(queries) do module:hook("iq/" .. kind .. "/" .. name, query); end
	module:hook("message/" .. kind, is_media and media or kind == "host" and service_message or to_user);
end
for _, kind in ipairs { "iq/bare", "iq/full", "message/full", "presence/bare", "presence/full" } do
	module:hook(kind, to_user, -1);
end

---------------------------------------------------------------- auto recordings

-- The user's auto recordings waiting on the server (oncam:autorecording, asked of the users'
-- host): a GET lists them, a SET with <remove callid='…'/> children deletes those and answers
-- what is left. The backend stand-in adds one with POST /oncam/autorecording (user, callid,
-- hostid, url, len, timestamp in microseconds); an account made again starts with none. The
-- users' host stops reading this file above, so the first of the services to get here once it
-- is up hooks its part there (hosts start in any order).
local function recordings_of(u) db.autorecordings[u] = db.autorecordings[u] or {}; return db.autorecordings[u]; end
local function auto_recordings(event)
	local stanza = event.stanza;
	local list = recordings_of(user_of(stanza.attr.from));
	if stanza.attr.type == "set" then
		for remove in stanza.tags[1]:childtags("remove") do
			for i = #list, 1, -1 do
				if list[i].callid == remove.attr.callid then table.remove(list, i); end
			end
		end
	end
	local reply = st.reply(stanza):tag("query", { xmlns = "oncam:autorecording" });
	for _, item in ipairs(list) do reply:tag("item", item):up(); end
	event.origin.send(reply);
	return true;
end
local function hook_users_host()
	if db.autorecordings_hooked or not hosts[USER_HOST] then return; end
	db.autorecordings_hooked = true;
	module:context(USER_HOST):hook("iq/host/oncam:autorecording:query", auto_recordings);
end
hook_users_host();
module:hook_global("host-activated", hook_users_host);
if not db.autorecordings then
	db.autorecordings = {};
	local server = require "net.http.server";
	module:hook_object_event(server, "POST /oncam/autorecording", function(event)
		local f = http_form(event);
		if not f.user or not f.callid or not f.url then return 400; end
		table.insert(recordings_of(f.user), { callid = f.callid, hostid = f.hostid, url = f.url, len = f.len,
			timestamp = f.timestamp });
		return 204;
	end);
	-- before the users' host's own route makes the account again
	module:hook_object_event(server, "POST /oncam/account", function(event)
		local u = http_form(event).user;
		if u then db.autorecordings[u] = nil; end
	end);
end
