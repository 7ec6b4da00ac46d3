#!/usr/bin/env bash
# Starts the stand-ins and then the client: pcscd (Debian's, with the vsmartcard-vpcd reader
# driver) when it is not running, the stand-in company card in its reader, the stand-in server
# (stubs/server.properties), the stand-in web server (stubs/web, uploads to stubs/uploads), and
# the client with a .settings beside ClientSoftware.jar that points it at this machine.
# Build first: mvn -B package
# Under Xvfb, start the display and a tray first and set DISPLAY (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
client=client/target
settings="$client/.settings"
config=stubs/server.properties
touch "$settings"
set_setting() {
    grep -v "^$1=" "$settings" > "$settings.new" || true
    echo "$1=$2" >> "$settings.new"
    mv "$settings.new" "$settings"
}
serial=$(sed -n 's/^companycard\.\([0-9A-Fa-f]*\)=.*/\1/p' "$config" | head -1)
number=$(sed -n 's/^companycard\.[0-9A-Fa-f]*=//p' "$config" | head -1)
set_setting server.name localhost
set_setting server.port "$(sed -n 's/^port=//p' "$config")"
set_setting download.cardserial "$serial"
set_setting download.cardnumber "$number"
# the stand-ins' files are signed under the tests' own root key, not the European one
set_setting signaturecheck.diasable true
web=8080
set_setting update.server "http://localhost:$web/SW/"
set_setting upload.url "http://localhost:$web"
# the update that the stand-in web server offers: this build as 1.0.2, with its libraries
rm -rf stubs/web
mkdir -p stubs/web/SW/lib
cp "$client/ClientSoftware.jar" stubs/web/SW/
cp "$client"/lib/*.jar stubs/web/SW/lib/
{
    printf 'VERSION=1.0\nBUILD=2\nBUILD_DATE=%s\njava.version=17\n' "$(date +%F)"
    i=0
    for f in ClientSoftware.jar $(cd stubs/web/SW && ls lib/*.jar); do
        echo "file$i=$f"
        i=$((i + 1))
    done
    echo "filecount=$i"
} > stubs/web/SW/version.properties

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
if ! pgrep -x pcscd >/dev/null; then
    pcscd -f >/dev/null 2>&1 &
    pids+=($!)
    sleep 2
fi
java -cp stubs/target/stubs.jar stubs.VirtualCompanyCard "$serial" "$number" &
pids+=($!)
# commands for the server (see RemoteServer.push) can be written to stubs/commands
rm -f stubs/commands
mkfifo stubs/commands
(tail -f stubs/commands | java -cp stubs/target/stubs.jar stubs.RemoteServer "$config") &
server=$!
pids+=($server)
java -cp stubs/target/stubs.jar stubs.WebServer "$web" stubs/web stubs/uploads &
pids+=($!)
sleep 2
# the client runs on its own, so that an update (Downloader.jar restarts it) finds the stand-ins
java -jar "$client/ClientSoftware.jar" &
echo "The stand-ins run until Ctrl-C."
wait "$server"
