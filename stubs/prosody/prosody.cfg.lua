-- Stands in for the app's XMPP server: Debian's prosody on 127.0.0.1:5222, started by stubs/servers.sh.
local data = ENV_SMSALL_DATA or "/tmp/smsall-xmpp"
local stubs = ENV_SMSALL_STUBS or "stubs"
run_as_root = true
data_path = data
pidfile = data.."/prosody.pid"
log = { info = data.."/prosody.log" }
plugin_paths = { stubs.."/prosody" }
smsall_users = stubs.."/users"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
modules_enabled = { "roster", "saslauth", "disco", "ping" }
modules_disabled = { "s2s", "s2s_auth_certs" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
certificates = data.."/certs"

VirtualHost "chat.example"
	authentication = "smsall"

Component "muc.chat.example" "muc"
	modules_enabled = { "auth_smsall" }
	muc_room_locking = false
