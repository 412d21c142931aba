# Stand-in for the bundled PHP runtime's start script: it starts no server, it only leaves the
# files that LadderServiceMgr.initPHPEnv reads afterwards.
# usage: ./start.sh APP_DIR EXTERNAL_STORAGE_DIR   (run from APP_DIR/php/bin)
# writes APP_DIR/php/bin/port (the port of the local help page on 127.0.0.2) and
#        APP_DIR/php/bin/ua   (the user agent that the help page's WebView sends)
bin="$1/php/bin"
printf '%s\n' 18081 > "$bin/port" || exit 1
printf '%s\n' 'Mozilla/5.0 (Linux; Android) LadderVPN/1.6.0' > "$bin/ua" || exit 1
