#!/usr/bin/env python3
"""Stand-in for the privileged tunnel helper, an OS service that drives a network device and is
not rebuilt here. On its control port it takes one JSON line and answers one JSON line:
  {"cmd": "up", "type", "engine", "host", "port", "config": {"user"}, ...}
                                 checks that the entry answers a TCP connect, keeps its engine, type,
                                 node (host, port) and user, answers {"ok": true}
  {"cmd": "down"}                ends the tunnel
  {"cmd": "status"}              {"up", "engine", "type", "rx", "tx", ...}
While up, its probe port answers HTTP GET with 204, and GET /bytes/N with the N bytes that it fetches
from the node, as the tunnel's user, as the node counts them (503 while down).
It stands for the network beyond the tunnel: rx counts the bytes it has really sent back through the
tunnel since it came up, tx the bytes it has received.

Usage: helper.py [CONTROL_PORT [PROBE_PORT]]   (0 takes a free one; prints "CONTROL_PORT PROBE_PORT")
"""
import http.client, json, socket, socketserver, sys, threading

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
            tunnel.update(up=True, engine=request.get("engine", ""), type=request.get("type", ""), rx=0, tx=0,
                          host=request["host"], port=int(request["port"]), user=request.get("config", {}).get("user", ""))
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
            up, node = tunnel["up"], dict(tunnel)
        path = received.split(b" ")[1].decode() if received.count(b" ") > 1 else "/"
        status, body = "204 No Content", b""
        if not up:
            status = "503 Service Unavailable"
        elif path.startswith("/bytes/"):
            status, body = from_node(node, path)
        reply = ("HTTP/1.1 %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n" % (status, len(body))).encode() + body
        self.request.sendall(reply)
        if up:
            with LOCK:
                tunnel["rx"] += len(reply)
                tunnel["tx"] += len(received)


def from_node(node, path):
    """GET /node/PATH from the tunnel's node, as its user: (status line, body)."""
    conn = http.client.HTTPConnection(node["host"], node["port"], timeout=10)
    try:
        conn.request("GET", "/node%s?user=%s" % (path, node["user"]))
        answer = conn.getresponse()
        return "%d %s" % (answer.status, answer.reason), answer.read()
    except OSError:
        return "502 Bad Gateway", b""
    finally:
        conn.close()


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
