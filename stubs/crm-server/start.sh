#!/bin/sh
# Starts the CRM server stand-in (stubs/crm-server, not the real server) on this machine:
#   sh stubs/crm-server/start.sh [port]        (run from the project root; default port 8443)
# It serves https://localhost:<port>/rest/api/private/ from stubs/crm-server/data.json, with a
# self-signed certificate that it makes in target/crm-server/ (server.cer for curl --cacert).
set -e
cd "$(dirname "$0")/../.."
mkdir -p target/crm-server
mvn -B -q -Dstyle.color=never dependency:build-classpath -DincludeGroupIds=com.fasterxml.jackson.core -Dmdep.outputFile=target/crm-server/cp.txt
CP="$(cat target/crm-server/cp.txt)"
javac -d target/crm-server/classes -cp "$CP" stubs/crm-server/java/crmserver/*.java
exec java -cp "target/crm-server/classes:$CP" crmserver.CrmServer "${1:-8443}"
