#!/bin/bash
# Builds target/discovery.jar and runs all tests. The tests open multicast sockets, so they run
# inside a private network namespace whose only interface is loopback: no packet leaves the machine.
set -euo pipefail
cd "$(dirname "$0")"
SUREFIRE_VERSION=3.2.5

# Maven cannot reach its registry inside the namespace: resolve everything first, by building
# without the tests and fetching the JUnit 4 provider that the test run loads.
mvn -q -B package
mvn -q -B dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:$SUREFIRE_VERSION

unshare -rn sh -c 'ip link set lo up && ip link set lo multicast on && mvn -o -B -DskipTests=false package'
