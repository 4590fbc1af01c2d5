#!/usr/bin/env bash
# Builds the MIDlet suite, starts the page proxy stand-in (stubs/PageProxy.java) on 127.0.0.1:${1:-8080}
# and opens the suite in MicroEmulator's window with webviewer.proxy pointing at it.
set -e
cd "$(dirname "$0")"
port=${1:-8080}
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath
java -cp "target/test-classes:$(cat target/classpath)" PageProxy "$port" &
trap "kill $!" EXIT
java -Dwebviewer.proxy=http://127.0.0.1:$port/Web/ -cp "$(cat target/classpath)" \
  org.microemu.app.Main --appclasspath target/webviewer-lite-1.5.1.jar WebViewerMidlet
