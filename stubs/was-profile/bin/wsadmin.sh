#!/bin/bash
# Stand-in for the WebSphere wsadmin command (the app server cannot be had here), for WebsphereClient.
# Usage: wsadmin.sh -user U -password P -f <script> args...  The script is known by its file name; the stand-in does
# the file work of that script in this profile home and prints the success marker that the client looks for.
# Logins are checked against properties/wsadmin.users (lines "user:password").
PROFILE=$(cd "$(dirname "$0")/.." && pwd)
MARK='@!Script Executed Succeed!@'
[ "$1" = -user ] && [ "$3" = -password ] && [ "$5" = -f ] || { echo "WASX7023E: usage: wsadmin -user U -password P -f script args"; exit 105; }
USER_NAME=$2; PASSWORD=$4; SCRIPT=$(basename "$6"); shift 6
echo "WASX7209I: Connecting to the profile $PROFILE as user '$USER_NAME'"
if ! grep -qxF "$USER_NAME:$PASSWORD" "$PROFILE/properties/wsadmin.users" 2>/dev/null; then
  echo "WASX7246E: Cannot establish \"SOAP\" connection: ADMN0022E: Access is denied for user $USER_NAME."
  exit 103
fi
fail() { echo "WASX7017E: $SCRIPT: $*"; exit 1; }
apps() { echo "$PROFILE/config/cells/$1/applications"; }
case "$SCRIPT" in
  validatePassword.jacl) ;;
  install_app.jacl)   # cell node server earPath app
    cell=$1 ear=$4 app=$5; [ -f "$ear" ] || fail "ear $ear not found"
    dir=$PROFILE/installedApps/$cell/$app.ear; repo=$(apps "$cell")/$app.ear
    [ -d "$repo" ] && fail "application $app already exists"
    mkdir -p "$dir" "$repo" && (cd "$dir" && jar xf "$ear") || fail "ear $ear cannot be expanded"
    for war in "$dir"/*.war; do
      [ -f "$war" ] || continue
      mv "$war" "$war.tmp" && mkdir "$war" && (cd "$war" && jar xf "$war.tmp") && rm "$war.tmp" || fail "$war cannot be expanded"
    done
    cp "$ear" "$repo/$app.ear"; echo stopped > "$repo/state"
    echo "ADMA5013I: Application $app installed successfully." ;;
  app_start.jacl|app_stop.jacl)   # cell node server app
    repo=$(apps "$1")/$4.ear; [ -d "$repo" ] || fail "application $4 is not installed"
    if [ "$SCRIPT" = app_start.jacl ]; then echo started > "$repo/state"; else echo stopped > "$repo/state"; fi
    echo "Application $4: $(cat "$repo/state")" ;;
  app_uninstall.jacl)   # cell node server app
    repo=$(apps "$1")/$4.ear; [ -d "$repo" ] || fail "application $4 is not installed"
    rm -rf "$repo" "$PROFILE/installedApps/$1/$4.ear"
    echo "ADMA5106I: Application $4 uninstalled successfully." ;;
  create_queue.jacl)   # node server destName queueName queueJndi mdbName mdbJndi
    q=$PROFILE/config/queues; mkdir -p "$PROFILE/config"; touch "$q"
    grep -q "^$4 " "$q" && fail "queue $4 already exists"
    echo "$4 $3 $5 $6 $7" >> "$q"; echo "Queue $4 created." ;;
  delete_queue.jacl)   # cell node server queueName mdbName
    q=$PROFILE/config/queues; grep -q "^$4 " "$q" 2>/dev/null || fail "queue $4 not found"
    grep -v "^$4 " "$q" > "$q.tmp"; mv "$q.tmp" "$q"; echo "Queue $4 deleted." ;;
  *) fail "unknown script" ;;
esac
echo "$MARK"
