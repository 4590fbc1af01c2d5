#!/usr/bin/env bash
# Builds the MIDlet suite and opens it in MicroEmulator's window, its proxy at 127.0.0.1:${1:-8080}.
set -e
cd "$(dirname "$0")"
port=${1:-8080}
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath
java -Dwebviewer.proxy=http://127.0.0.1:$port/Web/ -cp "$(cat target/classpath)" \
  org.microemu.app.Main --appclasspath target/webviewer-lite-1.5.1.jar WebViewerMidlet
