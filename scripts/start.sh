#!/usr/bin/env bash
# Starts the whole server here: builds the jar if needed, brings up MariaDB with the schema
# (scripts/db.sh), starts the stand-ins of stubs/ (MongoDB, SMTP, Apple gateway, GCM), then runs
# the server with all four managers pointed at them. Further options (-n, -D) go to the server.
# INT or TERM stops the server as Main handles it, and the stand-ins with it.
set -eu
cd "$(dirname "$0")/.."
mongo_port=${MONGO_PORT:-27018} smtp_port=${SMTP_PORT:-2525} gcm_port=${GCM_PORT:-8089}
feed_db=${FEED_DB:-mall1} feed=${FEED:-stubs/StationStat.json}

[ -f target/IndoorRouteServerL2.jar ] && [ -d target/test-classes/stubs ] && [ -d target/stub-lib ] \
	|| mvn -B -q package -DskipTests
bash scripts/db.sh

cp="target/test-classes:target/stub-lib/*"
java -cp "$cp" stubs.MongoStandIn "$mongo_port" "$feed_db" "$feed" & stubs=$!
java -cp "$cp" stubs.SmtpStandIn "$smtp_port" watcher@example.com standin & stubs="$stubs $!"
java -cp "$cp" stubs.ApnsStandIn 2195 stubs/apns_standin.p12 standin & stubs="$stubs $!"
java -cp "$cp" stubs.GcmStandIn "$gcm_port" standin-key & stubs="$stubs $!"
trap 'kill $stubs 2>/dev/null' EXIT
for port in "$mongo_port" "$smtp_port" 2195 "$gcm_port"; do
	for i in $(seq 60); do (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null && break; sleep 0.5; done
done

java -Djdk.net.hosts.file=stubs/hosts -DgcmUrl="http://localhost:$gcm_port/gcm/send" -DgcmKey=standin-key \
	-DsmtpHost=localhost -DsmtpPort="$smtp_port" -DsmtpAccount=watcher@example.com -DsmtpPassword=standin \
	-jar target/IndoorRouteServerL2.jar -c db.properties -t sandbox -a stubs/apns_standin.p12 -p standin \
	-o "$mongo_port" "$@" &
server=$!
# A background job ignores INT, so both signals reach the server as TERM.
trap 'kill -TERM $server' INT TERM
wait $server || wait $server
