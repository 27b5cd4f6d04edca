#!/usr/bin/env bash
# Starts (or, with "stop", stops) the local RTMP server: rtmp://127.0.0.1:1935/live/NAME,
# recorded to /tmp/eil-rtmp/record/NAME.flv, with its control API on http://127.0.0.1:8085/control.
dir=/tmp/eil-rtmp
conf="$(cd "$(dirname "$0")" && pwd)/nginx.conf"
if [ -f $dir/nginx.pid ]; then
    kill "$(cat $dir/nginx.pid)" 2>/dev/null
    for _ in $(seq 50); do [ -f $dir/nginx.pid ] || break; sleep 0.1; done
    rm -f $dir/nginx.pid
fi
[ "$1" = stop ] && exit 0
mkdir -p $dir/record && chmod 777 $dir/record
exec nginx -p $dir/ -e $dir/error.log -c "$conf"
