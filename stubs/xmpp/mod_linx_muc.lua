-- mod_linx_muc: what the Linx app expects of its MUC service beyond a stock Prosody MUC.
-- Load it on the MUC component (see prosody.cfg.lua).
--  * Room directory as disco#items nodes of the MUC host: the host lists the node "user"
--    ("My Chat Rooms"); "user" lists the categories (option linx_muc_categories) and the rooms the
--    asker owns; a category node lists the public rooms whose disco_node_id names it.
--  * The room configuration form takes disco_node_id; a submitted form without FORM_TYPE (Smack's
--    Form sends none) is taken as a room configuration form.
--  * The occupant count of a room's disco#info is labelled "Number of participants"; the room's
--    owner (the user part of the owner's JID, the app's userid) is the field labelled "Owner".
--  * An affiliation change by nick (the app bans and unbans by nick) for a nick not in the room
--    names the user who holds that nick reserved; a ban by nick reserves it.
--  * Directed presence from an occupant to another occupant's room/nick: unavailable mutes that
--    occupant's private messages (whispers) to the sender and tells it with a linx:muc IQ whose id
--    starts with "mute"; available unmutes. A muted whisper bounces with not-acceptable.

local st = require "util.stanza";
local jid = require "util.jid";
local uuid = require "util.uuid".generate;

local mod_muc = module:depends("muc");
local categories = module:get_option("linx_muc_categories", {});
local mutes = {}; -- [room jid \0 muter bare jid \0 muted bare jid] = true

module:hook("host-disco-items", function(event)
	event.reply:tag("item", { jid = module.host, node = "user", name = "My Chat Rooms" }):up();
end, 1);

module:hook("host-disco-items-node", function(event)
	local node, reply = event.node, event.reply;
	local asker = jid.bare(event.stanza.attr.from);
	local known = node == "user";
	for _, category in ipairs(categories) do
		if node == "user" then
			reply:tag("item", { jid = module.host, node = category.node, name = category.name }):up();
		end
		known = known or category.node == node;
	end
	if not known then return; end
	event.exists = true;
	for room in mod_muc.all_rooms() do
		if (node == "user" and room:get_affiliation(asker) == "owner")
		or (node ~= "user" and room._data.linx_node == node and room:get_public()) then
			reply:tag("item", { jid = room.jid, name = room:get_name() or jid.split(room.jid) }):up();
		end
	end
end);

module:hook("muc-config-form", function(event)
	table.insert(event.form, { name = "disco_node_id", type = "text-single", label = "Category", value = event.room._data.linx_node });
end);

module:hook("muc-config-submitted/disco_node_id", function(event)
	if event.value ~= event.room._data.linx_node then
		event.room._data.linx_node = event.value;
		event.status_codes["104"] = true;
	end
end);

module:hook("iq-set/bare/http://jabber.org/protocol/muc#owner:query", function(event)
	local form = event.stanza.tags[1]:get_child("x", "jabber:x:data");
	if form and form.attr.type == "submit" and form.tags[1] then
		for field in form:childtags("field") do
			if field.attr.var == "FORM_TYPE" then return; end
		end
		form:add_direct_child(st.stanza("field", { var = "FORM_TYPE" })
			:text_tag("value", "http://jabber.org/protocol/muc#roomconfig"));
	end
end, 1);

module:hook("muc-disco#info", function(event)
	for _, field in ipairs(event.form) do
		if field.name == "muc#roominfo_occupants" then field.label = "Number of participants"; end
	end
	for owner in event.room:each_affiliation("owner") do
		table.insert(event.form, { name = "linx#roominfo_owner", type = "text-single", label = "Owner" });
		event.formdata["linx#roominfo_owner"] = (jid.split(owner));
		break;
	end
end, -1);

module:hook("iq-set/bare/http://jabber.org/protocol/muc#admin:query", function(event)
	local item = event.stanza.tags[1]:get_child("item");
	local room = mod_muc.get_room_from_jid(jid.bare(event.stanza.attr.to));
	if room and item and item.attr.nick and item.attr.affiliation and not item.attr.jid
	and not room:get_occupant_by_nick(room.jid.."/"..item.attr.nick) then
		item.attr.jid = room:get_registered_jid(item.attr.nick);
	end
end, 1);

module:hook("presence/full", function(event)
	local stanza = event.stanza;
	local type = stanza.attr.type;
	if type ~= nil and type ~= "unavailable" then return; end
	local room = mod_muc.get_room_from_jid(jid.bare(stanza.attr.to));
	local own_nick = room and room:get_occupant_jid(stanza.attr.from);
	local target = own_nick and own_nick ~= stanza.attr.to and room:get_occupant_by_nick(stanza.attr.to);
	if not target then return; end
	local key = room.jid.."\0"..jid.bare(stanza.attr.from).."\0"..target.bare_jid;
	if type == "unavailable" then
		mutes[key] = true;
		for session in target:each_session() do
			module:send(st.iq({ type = "set", id = "mute"..uuid(), from = own_nick, to = session })
				:tag("query", { xmlns = "linx:muc" }));
		end
	else
		mutes[key] = nil;
	end
	return true;
end, -1);

module:hook("message/full", function(event)
	local stanza = event.stanza;
	if stanza.attr.type == "groupchat" or stanza.attr.type == "error" then return; end
	local room = mod_muc.get_room_from_jid(jid.bare(stanza.attr.to));
	local target = room and room:get_occupant_jid(stanza.attr.from) and room:get_occupant_by_nick(stanza.attr.to);
	if target and mutes[room.jid.."\0"..target.bare_jid.."\0"..jid.bare(stanza.attr.from)] then
		event.origin.send(st.error_reply(stanza, "cancel", "not-acceptable", "Muted by this occupant"));
		return true;
	end
end, -1);
