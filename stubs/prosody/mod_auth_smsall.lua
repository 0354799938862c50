-- Stands in for the app server's XMPP rules: accounts from stubs/users, ':' in room names, receipts, room roles.
local st = require "util.stanza";
local jid_bare, jid_node = require "util.jid".bare, require "util.jid".node;
local nodeprep = require "util.encodings".stringprep.nodeprep;
local new_sasl = require "util.sasl".new;
local filters = require "util.filters";
local PROPS = "http://www.jivesoftware.com/xmlns/xmpp/properties";

local function prop(stanza, name)
	local props = stanza:get_child("properties", PROPS);
	if not props then return nil; end
	for p in props:childtags("property") do
		if p:get_child_text("name") == name then return p:get_child_text("value") or ""; end
	end
end

local function set_prop(stanza, name, value)
	local props = stanza:get_child("properties", PROPS);
	if not props then props = st.stanza("properties", { xmlns = PROPS }); stanza:add_direct_child(props); end
	props:maptags(function (p) if p.name == "property" and p:get_child_text("name") == name then return nil; end return p; end);
	props:add_direct_child(st.stanza("property"):text_tag("name", name):text_tag("value", value, { type = "string" }));
end

if module:get_host_type() == "component" then
	-- Room messages carry the sender's occupant role.
	module:hook("muc-occupant-groupchat", function (event)
		if event.occupant then set_prop(event.stanza, "role", event.occupant.role or "none"); end
	end, -10);
	return;
end

local host = module.host;
local users_file = module:get_option_string("smsall_users", "stubs/users");

local function users()
	local list = {};
	local f = io.open(users_file);
	if not f then return list; end
	for line in f:lines() do
		local ident, password, name, phone = line:match("^([^#\t][^\t]*)\t([^\t]*)\t?([^\t]*)\t?([^\t]*)");
		if ident then list[nodeprep(ident) or ident] = { password = password, name = name, phone = phone }; end
	end
	f:close();
	return list;
end

local provider = {};
function provider.test_password(username, password)
	local user = users()[username];
	if user and user.password == password then return true; end
	return nil, "Auth failed. Invalid username or password.";
end
function provider.get_password(username) return (users()[username] or {}).password; end
function provider.set_password() return nil, "The accounts are read from stubs/users."; end
function provider.create_user() return nil, "The accounts are read from stubs/users."; end
function provider.delete_user() return nil, "The accounts are read from stubs/users."; end
function provider.user_exists(username) return users()[username] ~= nil; end
function provider.users() return pairs(users()); end
function provider.get_sasl_handler()
	-- MyService logs in as "ident@host": the login name loses its "@host" before nodeprep.
	return new_sasl(host, {
		nodeprep = function (name) return nodeprep((name:gsub("@.*$", ""))); end;
		plain = function (_, username)
			local password = provider.get_password(username);
			if not password then return "", nil; end
			return password, true;
		end;
	});
end
module:provides("auth", provider);

-- Every user has the others in his roster.
module:hook("roster-load", function (event)
	for ident, user in pairs(users()) do
		local contact = ident.."@"..host;
		if ident ~= event.username and not event.roster[contact] then
			event.roster[contact] = { subscription = "both", name = user.name, groups = {} };
		end
	end
end);

-- Room names "owner:name" travel as "owner\3aname" inside the server.
local function map_jids(stanza, from, to)
	local changed = false;
	local function walk(tag)
		for _, key in ipairs({ "to", "from", "jid" }) do
			local node, rest = (tag.attr[key] or ""):match("^([^@/]+)(@.*)$");
			if node and node:find(from, 1, true) then
				tag.attr[key] = node:gsub(from, to)..rest;
				changed = true;
			end
		end
		for _, child in ipairs(tag.tags) do walk(child); end
	end
	walk(stanza);
	return changed;
end
local function filter_in(stanza)
	if type(stanza) == "table" and stanza.attr then map_jids(stanza, ":", "\\3a"); end
	return stanza;
end
local function filter_out(stanza)
	if type(stanza) == "table" and stanza.attr then
		local copy = st.clone(stanza);
		if map_jids(copy, "\\3a", ":") then return copy; end
	end
	return stanza;
end
local function add_filters(session)
	if session.type == "c2s_unauthed" or session.type == "c2s" then
		filters.add_filter(session, "stanzas/in", filter_in);
		filters.add_filter(session, "stanzas/out", filter_out);
	end
end
filters.add_filter_hook(add_filters);
function module.unload() filters.remove_filter_hook(add_filters); end

-- A delivered receipt with dlr_ack ends here; an accepted chat message gets the server's own receipt.
local function on_message(event)
	local origin, stanza = event.origin, event.stanza;
	if prop(stanza, "dlr_ack") and stanza:get_child("x", "jabber:x:event") then return true; end
	if stanza.attr.type == "chat" and stanza:get_child("body") and origin.type == "c2s" then
		local to = jid_bare(stanza.attr.to);
		local node = jid_node(to);
		if node and provider.user_exists(node) and to:match("@(.*)$") == host then
			local receipt = st.message({ type = "chat", from = to, to = origin.full_jid, id = stanza.attr.id })
				:tag("x", { xmlns = "jabber:x:event" }):tag("delivered"):up():text_tag("id", stanza.attr.id or ""):up();
			set_prop(receipt, "status", "sent");
			origin.send(receipt);
		end
	end
end
module:hook("pre-message/bare", on_message);
module:hook("pre-message/full", on_message);
module:hook("pre-message/host", on_message);

-- The app marks itself unavailable when a chat closes; its service, still connected, takes chat messages.
module:hook("message/bare", function (event)
	local stanza = event.stanza;
	local user = stanza.attr.type == "chat" and prosody.bare_sessions[jid_bare(stanza.attr.to)];
	if not user then return; end
	for _, session in pairs(user.sessions) do if session.presence then return; end end
	for _, session in pairs(user.sessions) do session.send(stanza); end
	return true;
end, 1);
