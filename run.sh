#!/usr/bin/env bash
# Starts Pogoda in MicroEmulator's window against the forecast site's stand-in (stubs/),
# building the suite first if needed; the stand-in stops when the window closes.
# The stand-in's port: PORT (default 8765).
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8765}
[ -f target/pogoda.jar ] && [ -f target/classpath.txt ] ||
	mvn -B -q package -DskipTests dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt
java stubs/ForecastServer.java "$port" &
stub=$!
trap 'kill $stub' EXIT
for i in $(seq 50); do
	(exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
	sleep 0.2
done
# by its class name MIDlet-1 starts at once; given the jar alone, MicroEmulator shows its launcher
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$(cat target/classpath.txt)" \
	org.microemu.app.Main --appclasspath target/pogoda.jar Pogoda
