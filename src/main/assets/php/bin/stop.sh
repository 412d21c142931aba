# Stand-in for the bundled PHP runtime's stop script: it undoes what start.sh left.
# usage: ./stop.sh APP_DIR   (run from APP_DIR/php/bin)
bin="$1/php/bin"
rm -f "$bin/port" "$bin/ua"
