#!/usr/bin/env python3
"""Stand-in for the cargo company's CRM server that the FenmeDex client app talks to.

For local starts and tries only; it is not the real server. It serves the calls the app's Api
makes (/api/client/*, /apps/*, /files/*) from state held in memory, seeded from a JSON file
(clients with their shipments, events and chat, and the published release).

    python3 stubs/server.py [--port 8765] [--host 127.0.0.1] [--seed stubs/seed.json]
"""
import argparse
import hashlib
import json
import os
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

DELETE_WINDOW = 600      # seconds an own message may be deleted after sending
FAIL_WINDOW = 15 * 60    # login failures counted over this many seconds
FAIL_LIMIT = 5


class Api(Exception):
    def __init__(self, code, error):
        super().__init__(error)
        self.code, self.error = code, error


class State:
    def __init__(self, seed_path):
        with open(seed_path, encoding="utf-8") as f:
            seed = json.load(f)
        self.lock = threading.Lock()
        self.clients = {c["login"]: c for c in seed["clients"]}
        self.tokens, self.fails, self.files, self.last_send = {}, {}, {}, {}
        self.msgs = []  # every client's chat, each message tagged with its client's login
        for c in seed["clients"]:
            c.setdefault("read_upto", 0)
            for m in c.pop("chat", []):
                m.update(login=c["login"], sent=None, deleted=m.get("deleted", False))
                m.setdefault("author", c["name"] if m["mine"] else "FenmeDex")
                m.setdefault("read", m["mine"])
                self.msgs.append(m)
        for m in self.msgs:
            if m.get("reply_to"):
                self.set_reply(m, m.pop("reply_to"))
        self.next_id = max([m["id"] for m in self.msgs] + [0]) + 1
        rel = seed["release"]
        path = os.path.join(os.path.dirname(os.path.abspath(seed_path)), rel["file"])
        with open(path, "rb") as f:
            data = f.read()
        self.apk_name, self.apk = os.path.basename(path), data
        self.latest = {"client": {
            "version": rel["version"], "build": rel["build"], "url": "/apps/" + self.apk_name,
            "size": len(data), "sha256": hashlib.sha256(data).hexdigest(), "notes": rel.get("notes", "")}}

    def set_reply(self, m, rid):
        r = next((x for x in self.msgs if x["id"] == rid and x["login"] == m["login"] and not x["deleted"]), None)
        if r:
            m["reply"] = {"author": r["author"], "text": r["text"] or (r.get("file") or {}).get("name", "")}

    # ── sign-in ───────────────────────────────────────────────────────
    def login(self, body):
        login, now = str(body.get("login", "")), time.time()
        fails = [t for t in self.fails.get(login, []) if now - t < FAIL_WINDOW]
        self.fails[login] = fails
        if len(fails) >= FAIL_LIMIT:
            raise Api(429, "too_many")
        c = self.clients.get(login)
        if not c or c["password"] != str(body.get("password", "")):
            fails.append(now)
            raise Api(401, "bad_credentials")
        self.fails.pop(login, None)
        token = secrets.token_urlsafe(24)
        self.tokens[token] = {"login": login, "device": str(body.get("device", "")), "since": now}
        return {"token": token, "client": self.public(c)}

    @staticmethod
    def public(c):
        return {"name": c["name"], "code": c["code"], "lang": c["lang"]}

    # ── chat ──────────────────────────────────────────────────────────
    def chat_of(self, c):
        return [m for m in self.msgs if m["login"] == c["login"]]

    def unread(self, c):
        return sum(1 for m in self.chat_of(c) if not m["mine"] and not m["read"] and not m["deleted"])

    @staticmethod
    def del_left(m):
        if not m["mine"] or m["sent"] is None or m["deleted"]:
            return 0
        return max(0, int(m["sent"] + DELETE_WINDOW - time.time()))

    def out(self, m):
        o = {k: m[k] for k in ("id", "mine", "author", "text", "at", "deleted")}
        o["del_left"] = self.del_left(m)
        for k in ("file", "reply"):
            if m.get(k):
                o[k] = m[k]
        return o

    def add_msg(self, c, text, **extra):
        m = {"id": self.next_id, "login": c["login"], "mine": True, "author": c["name"], "text": text,
             "at": time.strftime("%Y-%m-%d %H:%M"), "deleted": False, "read": True, "sent": time.time()}
        m.update(extra)
        self.next_id += 1
        self.msgs.append(m)
        return m

    def chat(self, c, after):
        mine = self.chat_of(c)
        for m in mine:
            if not m["mine"]:
                m["read"] = True
        return {"messages": [self.out(m) for m in mine if m["id"] > after and not m["deleted"]],
                "read_upto": c["read_upto"], "gone": [m["id"] for m in mine if m["deleted"]]}

    def send(self, c, body):
        text = str(body.get("text") or "").strip()
        if not text:
            raise Api(400, "empty")
        now = time.time()
        if now - self.last_send.get(c["login"], 0) < 1:
            raise Api(429, "slow_down")
        self.last_send[c["login"]] = now
        m = self.add_msg(c, text)
        try:
            rid = int(body.get("reply_to") or 0)
        except (TypeError, ValueError):
            rid = 0
        if rid > 0:
            self.set_reply(m, rid)
        return {"ok": True, "id": m["id"]}

    def upload(self, c, q, data):
        name = os.path.basename(q.get("name", "file")) or "file"
        ctype = q.get("type") or "application/octet-stream"
        m = self.add_msg(c, q.get("text", "").strip())
        self.files[m["id"]] = (name, ctype, data)
        m["file"] = {"url": "/files/%d/%s" % (m["id"], quote(name)), "name": name,
                     "image": ctype.startswith("image/"), "archived": False}
        return {"ok": True, "id": m["id"]}

    def delete(self, c, mid):
        m = next((x for x in self.chat_of(c) if x["id"] == mid and x["mine"] and not x["deleted"]), None)
        if m is None:
            raise Api(404, "not_found")
        if self.del_left(m) <= 0:
            raise Api(403, "too_late")
        m.update(deleted=True, text="")
        if m.get("file"):
            self.files.pop(m["id"], None)
            m["file"] = None
        return {"ok": True}

    # ── shipments ─────────────────────────────────────────────────────
    def summary(self, c, since):
        events, top = [], 0
        for s in c.get("shipments", []):
            for e in s.get("events", []):
                top = max(top, e["id"])
                if e["id"] > since:
                    ev = {k: v for k, v in e.items() if k == "status" or k.startswith("status_")}
                    ev.update(id=e["id"], tracking=s["tracking"], comment=e.get("comment", ""))
                    events.append(ev)
        events.sort(key=lambda e: e["id"])
        live = [m for m in self.chat_of(c) if not m["deleted"]]
        last = {"id": live[-1]["id"], "author": live[-1]["author"],
                "text": live[-1]["text"] or (live[-1].get("file") or {}).get("name", "")} if live else {}
        return {"events": events, "max_event_id": top, "chat_unread": self.unread(c), "last_chat": last}


class Handler(BaseHTTPRequestHandler):
    state: State = None
    server_version = "FenmedexStub/1.0"

    def reply(self, code, obj=None, data=None, ctype="application/json; charset=utf-8"):
        if data is None:
            data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n > 0 else b""

    def json_body(self):
        raw = self.body()
        try:
            obj = json.loads(raw.decode("utf-8")) if raw.strip() else {}
        except ValueError:
            raise Api(400, "bad_json")
        if not isinstance(obj, dict):
            raise Api(400, "bad_json")
        return obj

    def client(self):
        auth = self.headers.get("Authorization", "")
        t = self.state.tokens.get(auth[7:].strip()) if auth.startswith("Bearer ") else None
        if not t:
            raise Api(401, "unauthorized")
        return self.state.clients[t["login"]], auth[7:].strip()

    def handle_any(self):
        u = urlsplit(self.path)
        path, q = u.path, {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        st, m = self.state, self.command

        def num(k):
            try:
                return int(q.get(k) or 0)
            except ValueError:
                raise Api(400, "bad_" + k)

        try:
            with st.lock:
                if m == "GET" and path == "/apps/latest.json":
                    return self.reply(200, st.latest)
                if m == "GET" and path == "/apps/" + st.apk_name:
                    return self.reply(200, data=st.apk, ctype="application/vnd.android.package-archive")
                f = re.fullmatch(r"/files/(\d+)/([^/]+)", path)
                if m == "GET" and f and int(f[1]) in st.files and st.files[int(f[1])][0] == unquote(f[2]):
                    name, ctype, data = st.files[int(f[1])]
                    return self.reply(200, data=data, ctype=ctype)
                if m == "POST" and path == "/api/client/login":
                    return self.reply(200, st.login(self.json_body()))
                if not path.startswith("/api/client/"):
                    raise Api(404, "not_found")
                c, token = self.client()
                route = (m, path[len("/api/client"):])
                if route == ("GET", "/me"):
                    return self.reply(200, {"client": st.public(c)})
                if route == ("POST", "/logout"):
                    st.tokens.pop(token, None)
                    return self.reply(200, {"ok": True})
                if route == ("POST", "/push"):
                    c["fcm"] = str(self.json_body().get("fcm", ""))
                    return self.reply(200, {"ok": True})
                if route == ("GET", "/shipments"):
                    return self.reply(200, {"shipments": c.get("shipments", []), "chat_unread": st.unread(c)})
                if route == ("GET", "/summary"):
                    return self.reply(200, st.summary(c, num("since")))
                if route == ("GET", "/chat"):
                    return self.reply(200, st.chat(c, num("after")))
                if route == ("POST", "/chat/send"):
                    return self.reply(200, st.send(c, self.json_body()))
                if route == ("PUT", "/chat/file"):
                    return self.reply(200, st.upload(c, q, self.body()))
                d = re.fullmatch(r"/chat/msg/(\d+)/delete", route[1])
                if m == "POST" and d:
                    return self.reply(200, st.delete(c, int(d[1])))
                raise Api(404, "not_found")
        except Api as e:
            self.reply(e.code, {"error": e.error})

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = handle_any


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(description="Stand-in for the cargo company's CRM server (local tries only).")
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--seed", default=os.path.join(here, "seed.json"))
    a = p.parse_args()
    Handler.state = State(a.seed)
    srv = ThreadingHTTPServer((a.host, a.port), Handler)
    print("CRM stand-in on http://%s:%d (seed %s)" % (a.host, srv.server_address[1], a.seed), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
