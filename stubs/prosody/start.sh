#!/usr/bin/env bash
# Starts the stand-in XMPP server (Debian's prosody, see prosody.cfg.lua) on 127.0.0.1 in the
# background, with its data, certificate and log under $ONCAM_PROSODY_DIR (default
# /tmp/oncam-prosody; ONCAM_PROSODY_LOG=debug logs each stanza). Already running: nothing to do.
# Makes a self-signed certificate for the app's service name and a trust store holding only it
# (trust.p12, password "changeit"), which the test run points the app's TLS at. A server
# started from another config or module is restarted. As root, prosody runs as the "prosody"
# user, keeping only the right to bind port 443; it loads a copy of the modules under $DIR, as
# it may not be able to enter this checkout.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
DIR="${ONCAM_PROSODY_DIR:-/tmp/oncam-prosody}"
HTTP="${ONCAM_PROSODY_HTTP:-5280}"
LOG="${ONCAM_PROSODY_LOG:-info}"

up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
STAMP="$DIR:$HTTP:$LOG:$(cat "$HERE/prosody.cfg.lua" "$HERE"/mod_*.lua | md5sum)"

if [ -f "$DIR/prosody.pid" ] && kill -0 "$(cat "$DIR/prosody.pid")" 2>/dev/null; then
	if up && [ "$(cat "$DIR/stamp" 2>/dev/null)" = "$STAMP" ]; then
		exit 0
	fi
	kill "$(cat "$DIR/prosody.pid")"
	for _ in $(seq 1 50); do up || break; sleep 0.1; done
fi
if up; then
	echo "another server listens on 127.0.0.1:5222 (a system prosody? service prosody stop)" >&2
	exit 1
fi
command -v prosody >/dev/null || { echo "prosody is not installed (apt-get install -y prosody)" >&2; exit 1; }

mkdir -p "$DIR/data" "$DIR/certs" "$DIR/modules"
cp "$HERE"/mod_*.lua "$DIR/modules/"
if [ ! -f "$DIR/cert.pem" ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout "$DIR/key.pem" -out "$DIR/cert.pem" \
		-subj "/CN=xmpp.service.example" \
		-addext "subjectAltName=DNS:xmpp.service.example,DNS:*.xmpp.service.example,IP:127.0.0.1" 2>/dev/null
	rm -f "$DIR/trust.p12"
fi
if [ ! -f "$DIR/trust.p12" ]; then
	keytool -importcert -noprompt -alias xmpp -file "$DIR/cert.pem" -keystore "$DIR/trust.p12" \
		-storetype PKCS12 -storepass changeit >/dev/null
fi
sed -e "s#@DIR@#$DIR#g" -e "s#@MODULES@#$DIR/modules#g" -e "s#@HTTP@#$HTTP#g" -e "s#@LOG@#$LOG#g" "$HERE/prosody.cfg.lua" > "$DIR/prosody.cfg.lua"
rm -f "$DIR/prosody.pid" "$DIR/prosody.log"
echo "$STAMP" > "$DIR/stamp"

RUN=()
if [ "$(id -u)" = 0 ]; then
	chown -R prosody:prosody "$DIR"
	RUN=(setpriv --reuid=prosody --regid=prosody --init-groups
		--inh-caps=+net_bind_service --ambient-caps=+net_bind_service --)
fi
setsid "${RUN[@]}" prosody -F --config "$DIR/prosody.cfg.lua" >>"$DIR/console.log" 2>&1 < /dev/null &

for _ in $(seq 1 100); do
	if up && [ -f "$DIR/prosody.pid" ]; then
		exit 0
	fi
	sleep 0.1
done
echo "prosody did not start; see $DIR/prosody.log and $DIR/console.log" >&2
exit 1
