#!/usr/bin/env bash
# Builds the plug-in, unpacks Keycloak 18.0.2 into target/, and runs it with the plug-in, the
# dealers realm and the security service stand-in of stubs/ on localhost. Keycloak's port is set by
# KC_HTTP_PORT (default 8080), the stand-in's by STUB_PORT (default 8089).
set -e
cd "$(dirname "$0")"
KC_VERSION=18.0.2
KC_HOME=target/keycloak-$KC_VERSION
STUB_PORT=${STUB_PORT:-8089}

mvn -B -q package -DskipTests
if [ ! -d "$KC_HOME" ]; then
    mvn -B -q dependency:unpack -Dartifact=org.keycloak:keycloak-quarkus-dist:$KC_VERSION:zip -DoutputDirectory=target
fi
cp target/keycloakspi-1.0.0.jar "$KC_HOME/providers/"
mkdir -p "$KC_HOME/data/import"
cp realm/dealers.json "$KC_HOME/data/import/"

java stubs/SecurityServiceStub.java stubs/users.txt "$STUB_PORT" &
STUB_PID=$!
trap 'kill $STUB_PID' EXIT
SECURITY_SVC_URL="http://127.0.0.1:$STUB_PORT/" "$KC_HOME/bin/kc.sh" start-dev --import-realm
