-- Stand-in for the app's XMPP server (the app's own can't be had): a config for Debian's prosody.
-- Run: prosody -D --config /abs/path/stubs/prosody/prosody.cfg.lua   (stubs/start-servers.sh does it)
-- Data, pid file and log go under $GOUTONG_DATA_DIR/prosody (default /tmp/goutong-servers/prosody).
-- The app logs in with legacy (non-SASL, jabber:iq:auth) auth over plain TCP; the backend makes
-- accounts by in-band registration and pushes from the system account admin@localhost.

local base = (ENV_GOUTONG_DATA_DIR or "/tmp/goutong-servers") .. "/prosody"

-- Runs as whoever starts it (root here): no switch to the "prosody" user.
run_as_root = true
data_path = base .. "/data"
pidfile = base .. "/prosody.pid"
-- No TLS, so no certificates; an existing empty folder keeps prosody from looking beside this file.
certificates = base .. "/certs"
log = {
	info = base .. "/prosody.log";
	error = base .. "/prosody.err";
}

admins = { "admin@localhost" }

-- mod_goutong_conflict.lua beside this file.
plugin_paths = { CFG_CONFIGDIR }

modules_enabled = {
	"roster";
	"saslauth";
	"legacyauth";
	"register";
	"disco";
	"vcard";
	"private";
	"ping";
	"goutong_conflict";
	"offline";
	"time";
	"version";
}
-- No server-to-server, so nothing listens on 5269.
modules_disabled = { "s2s" }

-- Plain TCP on loopback, on the app's port (5222, or $GOUTONG_XMPP_PORT) and the
-- customer-service library's port.
c2s_ports = { tonumber(ENV_GOUTONG_XMPP_PORT) or 5222, 5333 }
c2s_interfaces = { "127.0.0.1", "::1" }
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_hashed"
storage = "internal"

VirtualHost "localhost"
	enabled = true
