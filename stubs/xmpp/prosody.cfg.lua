-- Prosody configuration of the Linx stand-in XMPP server (loopback only; used by tests).
-- Started by start.sh, which sets LINX_XMPP_DATA (data, pid and logs) and LINX_XMPP_MODULES
-- (this folder, for mod_linx_muc.lua).

run_as_root = true
pidfile = ENV_LINX_XMPP_DATA .. "/prosody.pid"
data_path = ENV_LINX_XMPP_DATA
plugin_paths = { ENV_LINX_XMPP_MODULES }
certificates = ENV_LINX_XMPP_DATA .. "/certs"
log = { info = ENV_LINX_XMPP_DATA .. "/prosody.log"; error = ENV_LINX_XMPP_DATA .. "/prosody.err" }

c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
modules_disabled = { "s2s" }

-- No certificate on loopback: no STARTTLS, plain and SCRAM logins without TLS.
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"

-- Accounts are created and their passwords changed in-band (the REST stand-in uses Smack's AccountManager).
allow_registration = true

modules_enabled = {
	"roster"; "saslauth"; "disco"; "register"; "offline"; "vcard"; "pep";
	"ping"; "blocklist"; "posix";
}

VirtualHost "chat.example"

Component "conference.chat.example" "muc"
	name = "Linx chat rooms"
	modules_enabled = { "linx_muc" }
	muc_room_default_persistent = true
	muc_tombstones = false
	-- Room categories for the directory (mod_linx_muc): the node a room joins through its
	-- disco_node_id, and the name the app shows. All are listed under the node "user".
	linx_muc_categories = {
		{ node = "general"; name = "General" };
		{ node = "popular"; name = "Popular" };
		{ node = "featured"; name = "Featured" };
	}
