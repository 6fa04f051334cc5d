# pdnsd.sh start LISTEN DNS1 DNS2 | stop: runs pdnsd on LISTEN port 8395, asking DNS1 and DNS2, or stops it
cd /data/data/com.itsolution.smartvpn/files || exit 1
if [ "$1" = start ]; then
printf 'global {\n server_ip = %s;\n server_port = 8395;\n}\nserver {\n label = "upstream";\n ip = %s, %s;\n}\n' "$2" "$3" "$4" > pdnsd.conf
./pdnsd -c pdnsd.conf -d -p pdnsd.pid
else
[ ! -f pdnsd.pid ] || kill $(cat pdnsd.pid); rm -f pdnsd.pid
fi
