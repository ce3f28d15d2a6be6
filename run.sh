#!/usr/bin/env bash
# Starts an app in the phone runtime stand-in, with its web server on this machine.
#   ./run.sh areachecker check.txt      ./run.sh galsavel 1.0
# or the example of the game's Bluetooth session layer on the emulated stack:
#   ./run.sh session
set -e
cd "$(dirname "$0")"
case "$1" in
    areachecker) dir=002_areachecker; main=jp.co.ixvano.areachecker.AreaCheckerApp ;;
    galsavel) dir=001_galsavel; main=com.galsavel.App ;;
    session) dir=001_galsavel ;;
    *) echo "usage: ./run.sh areachecker|galsavel [app parameters] | ./run.sh session"; exit 2 ;;
esac
shift
port=${PORT:-8000}
mvn -q install -DskipTests
mvn -q -pl "$dir" dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="$dir/target/classes:$(cat "$dir/target/classpath.txt")"
if [ "$main" = "" ]; then
    java -cp "$cp" com.intel.bluetooth.emu.EmuServer >/dev/null 2>&1 &
    trap 'kill $!' EXIT
    sleep 2
    java -Dbluecove.stack=emulator -cp "$dir/target/test-classes:$cp" com.galsavel.net.SessionExample
    exit
fi
python3 -m http.server --bind 127.0.0.1 "$port" --directory "$dir/web" >/dev/null 2>&1 &
trap 'kill $!' EXIT
java -Dixvano.sourceURL="http://127.0.0.1:$port/" -Dixvano.scratchpad="${SCRATCHPAD:-$HOME/.ixvano-scratchpad}" \
    -cp "$cp" com.ixvano.ui.Launcher "$main" "$@"
