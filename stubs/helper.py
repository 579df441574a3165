#!/usr/bin/env python3
"""Stand-in for the privileged tunnel helper, an OS service that drives a network device and is
not rebuilt here. On its control port it takes one JSON line and answers one JSON line:
  {"cmd": "up", "type", "engine", "host", "port", ...}  checks that the entry answers a TCP connect,
                                                        keeps its engine and type, answers {"ok": true}
  {"cmd": "down"}                                       ends the tunnel
  {"cmd": "status"}                                     {"up", "engine", "type", "rx", "tx"}
While up, its probe port answers HTTP GET with 204, and GET /bytes/N with N bytes (503 while down).
It stands for the network beyond the tunnel: rx counts the bytes it has really sent back through the
tunnel since it came up, tx the bytes it has received.

Usage: helper.py [CONTROL_PORT [PROBE_PORT]]   (0 takes a free one; prints "CONTROL_PORT PROBE_PORT")
"""
import json, socket, socketserver, sys, threading

tunnel = {"up": False, "engine": "", "type": "", "rx": 0, "tx": 0}
LOCK = threading.Lock()


class Control(socketserver.StreamRequestHandler):
    def handle(self):
        try:
            request = json.loads(self.rfile.readline())
            answer = command(request)
        except (ValueError, OSError) as e:
            answer = {"ok": False, "error": str(e)}
        self.wfile.write((json.dumps(answer) + "\n").encode())


def command(request):
    cmd = request.get("cmd")
    if cmd == "status":
        with LOCK:
            return dict(tunnel)
    if cmd == "down":
        with LOCK:
            tunnel.update(up=False, engine="", type="")
        return {"ok": True}
    if cmd == "up":
        # The engine needs its server: an entry that does not take a connection fails here.
        socket.create_connection((request["host"], int(request["port"])), timeout=3).close()
        with LOCK:
            tunnel.update(up=True, engine=request.get("engine", ""), type=request.get("type", ""), rx=0, tx=0)
        return {"ok": True}
    return {"ok": False, "error": "unknown command %r" % cmd}


class Probe(socketserver.BaseRequestHandler):
    def handle(self):
        received = b""
        while b"\r\n\r\n" not in received:
            chunk = self.request.recv(4096)
            if not chunk:
                break
            received += chunk
        with LOCK:
            up = tunnel["up"]
        path = received.split(b" ")[1] if received.count(b" ") > 1 else b"/"
        size = int(path[7:]) if up and path.startswith(b"/bytes/") and path[7:].isdigit() else 0
        status = "503 Service Unavailable" if not up else "200 OK" if size else "204 No Content"
        reply = ("HTTP/1.1 %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n" % (status, size)).encode() + bytes(size)
        self.request.sendall(reply)
        if up:
            with LOCK:
                tunnel["rx"] += len(reply)
                tunnel["tx"] += len(received)


def serve(handler, port):
    server = socketserver.ThreadingTCPServer(("127.0.0.1", port), handler)
    server.daemon_threads = True
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return server.server_address[1]


if __name__ == "__main__":
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    ports = [int(a) for a in sys.argv[1:3]] + [0, 0]
    print(serve(Control, ports[0]), serve(Probe, ports[1]), flush=True)
    threading.Event().wait()
