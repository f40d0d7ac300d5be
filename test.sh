#!/bin/bash
# Builds target/discovery.jar and runs all tests, inside a private network namespace whose only
# interface is loopback, so no multicast packet leaves the machine.
set -euo pipefail
cd "$(dirname "$0")"
SUREFIRE_VERSION=3.2.5

# The namespace has no network: resolve first (the build, then the tests' JUnit 4 provider).
mvn -q -B package
mvn -q -B dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:$SUREFIRE_VERSION

unshare -rn sh -c 'ip link set lo up && ip link set lo multicast on && mvn -o -B -DskipTests=false package'
