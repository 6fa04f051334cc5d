# redsocks.sh start SOCKSPORT | stop: runs redsocks on port 8394, passing connections to 127.0.0.1:SOCKSPORT, or stops it
cd /data/data/com.itsolution.smartvpn/files || exit 1
if [ "$1" = start ]; then
printf 'base {\n daemon = on;\n redirector = iptables;\n}\nredsocks {\n local_ip = 0.0.0.0;\n local_port = 8394;\n ip = 127.0.0.1;\n port = %s;\n type = socks5;\n}\n' "$2" > redsocks.conf
./redsocks -c redsocks.conf -p redsocks.pid
else
[ ! -f redsocks.pid ] || kill $(cat redsocks.pid); rm -f redsocks.pid
fi
