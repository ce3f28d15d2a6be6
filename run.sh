#!/usr/bin/env bash
# Starts an app in the phone runtime stand-in, with its web server on this machine.
#   ./run.sh areachecker check.txt      ./run.sh galsavel 1.0
set -e
cd "$(dirname "$0")"
case "$1" in
    areachecker) dir=002_areachecker; main=jp.co.ixvano.areachecker.AreaCheckerApp ;;
    galsavel) dir=001_galsavel; main=com.galsavel.App ;;
    *) echo "usage: ./run.sh areachecker|galsavel [app parameters]"; exit 2 ;;
esac
shift
port=${PORT:-8000}
mvn -q install -DskipTests
mvn -q -pl "$dir" dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
python3 -m http.server --bind 127.0.0.1 "$port" --directory "$dir/web" >/dev/null 2>&1 &
trap 'kill $!' EXIT
java -Dixvano.sourceURL="http://127.0.0.1:$port/" -Dixvano.scratchpad="${SCRATCHPAD:-$HOME/.ixvano-scratchpad}" \
    -cp "$dir/target/classes:$(cat "$dir/target/classpath.txt")" com.ixvano.ui.Launcher "$main" "$@"
