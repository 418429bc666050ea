-- Stand-in for the app's XMPP server: Debian's prosody on 127.0.0.1, configured by start.sh,
-- which fills in @DIR@ (its run directory), @MODULES@ (its copy of this folder's modules) and
-- @HTTP@ (the loopback port of the backend stand-in's account and roster calls). The users' domain is the service
-- name the app connects to; the other hosts are the service names the app's code addresses.

pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
plugin_paths = { "@MODULES@" }
log = { @LOG@ = "@DIR@/prosody.log" }

storage = "memory"
authentication = "internal_hashed"
c2s_require_encryption = true
allow_registration = false

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
http_ports = { @HTTP@ }
http_interfaces = { "127.0.0.1" }
-- the app's HTTP presence check goes to https://<xmpp host>:443/presence
https_ports = { 443 }
https_interfaces = { "127.0.0.1" }
https_ssl = { certificate = "@DIR@/cert.pem"; key = "@DIR@/key.pem" }
ssl = { certificate = "@DIR@/cert.pem"; key = "@DIR@/key.pem" }
http_default_host = "xmpp.service.example"

modules_enabled = {
	"roster"; "saslauth"; "tls"; "disco"; "ping"; "posix"; "private"; "vcard";
	"offline"; "http"; "oncam";
}
modules_disabled = { "s2s" }

VirtualHost "xmpp.service.example"

-- rooms: live-call rooms, in-call chat, groups; the other room service names the app's code
-- uses are names of this one (mod_oncam); a room is open from its first join, as the in-call
-- chat's rooms are never configured
Component "conference.xmpp.service.example" "muc"
	modules_enabled = { "oncam" }
	muc_room_default_public = true
	muc_room_locking = false
	muc_tombstones = false
Component "conference.xmpp.example" "oncam"
	oncam_rooms_of = "conference.xmpp.service.example"
Component "conference.chat.example" "oncam"
	oncam_rooms_of = "conference.xmpp.service.example"
Component "conference.chat-host.example" "oncam"
	oncam_rooms_of = "conference.xmpp.service.example"
Component "conference.chatweb.example" "oncam"
	oncam_rooms_of = "conference.xmpp.service.example"
Component "muc.xmpp.service.example" "oncam"
	oncam_rooms_of = "conference.xmpp.service.example"

-- pubsub payloads of a call
Component "pubsub.xmpp.service.example" "pubsub"
	modules_enabled = { "oncam" }

-- the server's own services (mod_oncam): call-signalling relay, queries, permissions, storage,
-- media fan-out; a stanza to <user>@<one of these names> goes to that user
Component "forward.xmpp.example" "oncam"
Component "xmpp.example" "oncam"
Component "chatweb.service.example" "oncam"
Component "perm.chatweb.example" "oncam"
Component "perm.chat.app.example" "oncam"
Component "storage.chatweb.example" "oncam"
Component "storage.chat.example" "oncam"
Component "storage.messaging.example" "oncam"
Component "media.xmpp.service.example" "oncam"
Component "chatweb.example" "oncam"
Component "messaging.example" "oncam"
Component "chat.example" "oncam"
Component "calls.xmpp.example" "oncam"
Component "relay.callhub.example" "oncam"
Component "forward.chat.example" "oncam"
Component "forward.chatweb.example" "oncam"
Component "forward.service.example" "oncam"
Component "perm.service.example" "oncam"
Component "upload.chat.example" "oncam"
