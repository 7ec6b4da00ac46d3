#!/usr/bin/env bash
# Starts the stand-in server (stubs/server.properties) and then the client, with a .settings
# beside ClientSoftware.jar that points the client at this machine. Build first: mvn -B package
# Under Xvfb, start the display and a tray first and set DISPLAY (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
client=002_IxteNix/target
settings="$client/.settings"
touch "$settings"
set_setting() {
    grep -v "^$1=" "$settings" > "$settings.new" || true
    echo "$1=$2" >> "$settings.new"
    mv "$settings.new" "$settings"
}
set_setting server.name localhost
set_setting server.port "$(sed -n 's/^port=//p' stubs/server.properties)"
set_setting download.cardserial "$(sed -n 's/^companycard\.\([0-9A-Fa-f]*\)=.*/\1/p' stubs/server.properties | head -1)"
set_setting download.cardnumber "$(sed -n 's/^companycard\.[0-9A-Fa-f]*=//p' stubs/server.properties | head -1)"
# the stand-ins' files are signed under the tests' own root key, not the European one
set_setting signaturecheck.diasable true

java -cp stubs/target/stubs.jar stubs.RemoteServer stubs/server.properties &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
sleep 1
java -jar "$client/ClientSoftware.jar"
