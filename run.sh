#!/usr/bin/env bash
# Starts the stand-in navigation server and the stand-in Bluetooth GPS, then the MIDlet in
# MicroEmulator (on an Xvfb display where there is none) with the stand-in SMS network, the phone's
# own number +46701234567; quitting the MIDlet stops all three.
# Extra arguments go to MicroEmulator, e.g. `./run.sh --rms memory` for a fresh install.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f midlet/target/midlet-1.0.jar ] || [ ! -f stubs/target/stubs-1.0.jar ]; then
  mvn -B -q install -DskipTests
fi
cp_file="$PWD/stubs/target/run-classpath.txt"
mvn -B -q dependency:build-classpath -Dmdep.outputFile="$cp_file" -pl stubs >/dev/null
stubs_cp="stubs/target/stubs-1.0.jar:$(cat "$cp_file")"
mvn -B -q dependency:build-classpath -Dmdep.outputFile="$cp_file" -pl midlet \
  -Dmdep.excludeArtifactIds=stubs,junit,hamcrest-core >/dev/null
emu_cp="$(cat "$cp_file"):$stubs_cp:midlet/target/midlet-1.0.jar"
rm -f "$cp_file"

radio="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=8990"
java -cp "$stubs_cp" navserver.NavServer & server=$!
java $radio -Dbluecove.emu.rmiRegistry=true -cp "$stubs_cp" gpsdevice.BluetoothGps stubs/gps-nmea.txt & gps=$!
trap 'kill $server $gps 2>/dev/null' EXIT
sleep 2

emulator=(java -javaagent:stubs/target/stubs-1.0.jar -Djdk.net.hosts.file=stubs/hosts -Dwmmg.track=stubs/track.csv -Dwmmg.contacts=stubs/contacts.txt
  -Dwmmg.sms.number=+46701234567 $radio -Dbluecove.emu.rmiRegistryHost=localhost -cp "$emu_cp"
  org.microemu.app.Main --quit --device phonefix/device.xml --impl smsnet.SmsNetwork --propertiesjad src/main/jad/wmmg.jad "$@" wmmg.MIDletBoot)
if [ -z "${DISPLAY:-}" ]; then
  command -v xvfb-run >/dev/null || { apt-get update -q && apt-get install -y -q xvfb; } >/dev/null
  xvfb-run -a -s "-screen 0 1024x768x24" "${emulator[@]}"
else
  "${emulator[@]}"
fi
