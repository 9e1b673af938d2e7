#!/bin/sh
# Stands in for the uplink program: records each call's arguments, one line a call, in
# examples/tps/logs/uplink-calls.txt.
echo "$@" >> "$(dirname "$0")/../logs/uplink-calls.txt"
