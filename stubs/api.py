#!/usr/bin/env python3
"""Stand-in for DalleTor's account API, the product's own server, which can't be had here.

It serves the paths that core/Api.kt calls with real accounts, passwords, sessions and devices, kept
in memory (and saved to STATE_FILE when one is named, so that a restart keeps them). Nodes, plans,
notices and local ranges come from data.json beside it; node entries point at this machine, where
it is the node too: GET /node/bytes/N?user=DEVICE sends N bytes and counts them to that device's
account for the day, and /api/usage sums those days.
Billing is not rebuilt: every account is unpaid. Trials and expiry are checked.

Usage: api.py [PORT [STATE_FILE]]   (PORT 0 takes a free one; the port is printed on the first line)
"""
import datetime, hashlib, ipaddress, json, os, re, secrets, socket, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")))
STATE_FILE = sys.argv[2] if len(sys.argv) > 2 else None
LOCK = threading.Lock()
state = {"accounts": {}, "sessions": {}, "trial_devices": [], "quality": []}
if STATE_FILE and os.path.exists(STATE_FILE):
    state = json.load(open(STATE_FILE))


class Fail(Exception):
    def __init__(self, status, message, code=""):
        super().__init__(message)
        self.status, self.message, self.code = status, message, code


def now():
    return datetime.datetime.now(datetime.timezone.utc)


def closed_port():
    s = socket.socket()
    s.bind(("127.0.0.1", 0))
    port = s.getsockname()[1]
    s.close()
    return port


OFFLINE_PORT = closed_port()  # the offline node's entries point here, where nothing listens


def hash_password(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), bytes.fromhex(salt), 100_000).hex()


def subscription(acct):
    sub = acct.get("sub")
    if not sub:
        return {"plan_name": "", "active": False}
    out = dict(sub)
    out["active"] = sub.get("free") is not True and sub["expires_at"] > now().isoformat()
    return out


def new_sub(name, days, terms, trial=False):
    return {"plan_name": name, "trial": trial, "device_limit": terms["device_limit"], "speed_down_kbps": 0,
            "data_gb": terms.get("data_gb", 0),
            "expires_at": (now() + datetime.timedelta(days=days)).isoformat(timespec="seconds")}


def country_of(address):
    ip = ipaddress.ip_address(address)
    for net, cc in DATA["where"].items():
        if ip.version == ipaddress.ip_network(net).version and ip in ipaddress.ip_network(net):
            return cc
    return ""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def do_GET(self): self.handle_call("GET")
    def do_POST(self): self.handle_call("POST")
    def do_DELETE(self): self.handle_call("DELETE")

    def handle_call(self, method):
        url = urlsplit(self.path)
        size = int(self.headers.get("Content-Length") or 0)
        self.body = json.loads(self.rfile.read(size)) if size else {}
        self.query = parse_qs(url.query)
        try:
            with LOCK:
                status, answer = 200, self.route(method, url.path)
                if STATE_FILE and (method != "GET" or url.path.startswith("/node/")):
                    json.dump(state, open(STATE_FILE, "w"))
        except Fail as f:
            status, answer = f.status, {"error": f.message, "code": f.code}
        raw = answer if isinstance(answer, bytes) else json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/octet-stream" if isinstance(answer, bytes) else "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    # ---- helpers ----

    def token(self):
        cookie = self.headers.get("Cookie") or ""
        return dict(p.strip().split("=", 1) for p in cookie.split(";") if "=" in p).get("dalletor_session")

    def account(self):
        email = state["sessions"].get(self.token())
        if email is None:
            raise Fail(401, "Please sign in again")
        return email, state["accounts"][email]

    def start_session(self, email):
        token = secrets.token_urlsafe(24)
        state["sessions"][token] = email
        return token

    def trial_offered(self, acct):
        terms = DATA["trial"]
        device = self.headers.get("X-Device-Id") or ""
        return terms["available"] and not acct.get("trial_used") and device not in state["trial_devices"]

    def add_device(self, acct, body, device=None):
        """Adds a device, or updates [device], the one that this machine (hw_id) registered before."""
        if device is None:
            device = {"id": secrets.token_hex(6), "hw_id": body.get("hw_id", "")}
            acct["devices"].append(device)
        device.update(name=body.get("name", ""), platform=body.get("platform", ""),
                      public_key=body.get("public_key", ""), last_active=now().isoformat(timespec="seconds"))
        return device["id"]

    def locations(self, sub, device_id):
        port = self.server.server_address[1]
        out = []
        for n in DATA["nodes"]:
            if sub["active"] or (sub.get("free") and n["free"]):
                entry_port = port if n["online"] else OFFLINE_PORT
                entries = [dict(e, host="127.0.0.1", port=entry_port, user=device_id) for e in n["entries"]]
                out.append({"node_id": n["id"], "name": n["name"], "country_code": n["country_code"], "city": n["city"],
                            "online": n["online"], "load": n["load"], "entries": entries})
        return out

    # ---- the paths ----

    def route(self, method, path):
        if path == "/healthz":
            return {"ok": True}
        m = re.fullmatch(r"/node/bytes/(\d+)", path)
        if m:
            # The node: what it sends to a tunnel's user (rx) and receives from it (tx) counts for the day.
            user = (self.query.get("user") or [""])[0]
            owner = next((a for a in state["accounts"].values() for d in a["devices"] if d["id"] == user), None)
            if owner is None:
                raise Fail(403, "Unknown user")
            day = owner.setdefault("usage", {}).setdefault(now().date().isoformat(), [0, 0])
            day[0] += int(m.group(1))
            day[1] += len(self.raw_requestline) + len(str(self.headers))
            return bytes(int(m.group(1)))
        if country_of(self.client_address[0]) in DATA["blocked_countries"]:
            raise Fail(403, "Not available in your region", "region_blocked")
        b = self.body
        if path in ("/api/auth/register", "/api/auth/login"):
            email, password = str(b.get("email", "")), str(b.get("password", ""))
            acct = state["accounts"].get(email)
            if path.endswith("login"):
                if not acct or hash_password(password, acct["salt"]) != acct["password"]:
                    raise Fail(401, "Invalid email or password")
                return {"token": self.start_session(email)}
            if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
                raise Fail(400, "Invalid email address")
            if not 8 <= len(password) <= 64:
                raise Fail(400, "Password must be 8-64 characters")
            if acct:
                raise Fail(409, "This email is already registered")
            salt = secrets.token_hex(16)
            state["accounts"][email] = {"salt": salt, "password": hash_password(password, salt), "devices": []}
            return {"token": self.start_session(email)}
        if path == "/api/app/config":
            latest = DATA["latest"]
            build = int((self.query.get("build") or ["0"])[0])
            return {"update": {"version": latest["version"], "url": latest["url"]} if build < latest["build"] else None,
                    "free": {"available": DATA["free"]["available"]},
                    "trial": {k: DATA["trial"][k] for k in ("available", "days", "data_gb", "all_servers")},
                    "local": {"enabled": True, "countries": sorted(DATA["local"])}}
        if path == "/api/app/where":
            return {"country": country_of(self.client_address[0])}
        if path.startswith("/api/app/local/"):
            ranges = DATA["local"].get(path.rsplit("/", 1)[1])
            if ranges is None:
                raise Fail(404, "No list for that country")
            return ranges
        if path == "/api/free/start":
            if not DATA["free"]["available"]:
                raise Fail(404, "Free access is not available")
            email = "free:" + secrets.token_hex(6)
            sub = {"plan_name": "Free", "free": True, "device_limit": DATA["free"]["device_limit"],
                   "speed_down_kbps": DATA["free"]["speed_down_kbps"], "expires_at": ""}
            state["accounts"][email] = acct = {"devices": [], "sub": sub}
            device = self.add_device(acct, dict(b, platform=""))
            return {"token": self.start_session(email), "device_id": device}

        email, acct = self.account()
        sub = subscription(acct)
        if path == "/api/auth/logout":
            state["sessions"].pop(self.token())
            return {}
        if path == "/api/me":
            me = {"email": "" if email.startswith("free:") else email, "subscription": sub}
            if self.trial_offered(acct) and not sub["active"]:
                me["trial"] = {k: DATA["trial"][k] for k in ("days", "data_gb", "all_servers")}
            return me
        if path == "/api/trial":
            if not DATA["trial"]["available"]:
                raise Fail(403, "Trials are off", "trial_off")
            if not self.trial_offered(acct):
                raise Fail(409, "A trial was already used", "trial_used")
            acct["trial_used"] = True
            state["trial_devices"].append(self.headers.get("X-Device-Id") or "")
            acct["sub"] = new_sub("Trial", DATA["trial"]["days"], DATA["trial"], trial=True)
            return {"subscription": subscription(acct)}
        if path == "/api/devices" and method == "GET":
            return [{k: d[k] for k in ("id", "name", "platform", "last_active")} for d in acct["devices"]]
        if path == "/api/devices" and method == "POST":
            if not sub["active"]:
                raise Fail(402, "No active plan", "no_plan")
            known = next((d for d in acct["devices"] if b.get("hw_id") and d.get("hw_id") == b["hw_id"]), None)
            if known is None and len(acct["devices"]) >= sub["device_limit"]:
                raise Fail(403, "Device limit reached", "device_limit")
            return {"id": self.add_device(acct, b, known)}
        m = re.fullmatch(r"/api/devices/([^/]+)(/profile)?", path)
        if m:
            device = next((d for d in acct["devices"] if d["id"] == m.group(1)), None)
            if device is None:
                raise Fail(404, "Unknown device")
            if m.group(2) is None and method == "DELETE":
                acct["devices"].remove(device)
                return {}
            if sub.get("free") and not DATA["free"]["available"]:
                return {"free_off": True}
            device["last_active"] = now().isoformat(timespec="seconds")
            return {"subscription": sub, "locations": self.locations(sub, device["id"]), "support_email": DATA["support_email"]}
        if path == "/api/nodes":
            return [{k: n[k] for k in ("id", "name", "country_code", "city", "online")} for n in DATA["nodes"]]
        if path == "/api/plans":
            return DATA["plans"]
        if path == "/api/usage":
            since = (now() - datetime.timedelta(days=int((self.query.get("days") or ["30"])[0]))).date().isoformat()
            days = [v for k, v in acct.get("usage", {}).items() if k > since]
            return {"period_rx": sum(d[0] for d in days), "period_tx": sum(d[1] for d in days),
                    "data_limit_gb": sub.get("data_gb", 0)}
        if path == "/api/announcements":
            lang = (self.query.get("lang") or ["en"])[0]
            return [{"id": a["id"], "tone": a["tone"], "url": a["url"],
                     "title": a["title"].get(lang, a["title"]["en"]), "body": a["body"].get(lang, a["body"]["en"])}
                    for a in DATA["announcements"]]
        if path == "/api/quality" and method == "POST":
            state["quality"].append({"email": email, "results": b.get("results", [])})
            return {}
        raise Fail(404, "Not found")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
