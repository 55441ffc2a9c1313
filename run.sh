#!/usr/bin/env bash
# Starts the stand-in navigation server and the stand-in Bluetooth GPS, then the MIDlet in
# MicroEmulator (on an Xvfb display where there is none). Extra arguments go to MicroEmulator,
# e.g. `./run.sh --rms memory` for a fresh install.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f midlet/target/midlet-1.0.jar ] || [ ! -f stubs/target/stubs-1.0.jar ]; then
  mvn -B -q install -DskipTests
fi
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target-classpath.txt -Dmdep.appendOutput=false -pl stubs >/dev/null
stubs_cp="stubs/target/stubs-1.0.jar:$(cat target-classpath.txt)"
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target-classpath.txt -Dmdep.appendOutput=false -pl midlet \
  -Dmdep.excludeArtifactIds=stubs,junit,hamcrest-core >/dev/null
emu_cp="$(cat target-classpath.txt):$stubs_cp:midlet/target/midlet-1.0.jar"
rm -f target-classpath.txt

radio="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=8990"
java -cp "$stubs_cp" navserver.NavServer & server=$!
java $radio -Dbluecove.emu.rmiRegistry=true -cp "$stubs_cp" gpsdevice.BluetoothGps stubs/gps-nmea.txt & gps=$!
trap 'kill $server $gps 2>/dev/null' EXIT
sleep 2

emulator=(java -Djdk.net.hosts.file=stubs/hosts -Dwmmg.track=stubs/track.csv -Dwmmg.contacts=stubs/contacts.txt
  $radio -Dbluecove.emu.rmiRegistryHost=localhost -cp "$emu_cp"
  org.microemu.app.Main --propertiesjad src/main/jad/wmmg.jad "$@" wmmg.MIDletBoot)
if [ -z "${DISPLAY:-}" ]; then
  command -v xvfb-run >/dev/null || { apt-get update -q && apt-get install -y -q xvfb; } >/dev/null
  xvfb-run -a "${emulator[@]}"
else
  "${emulator[@]}"
fi
