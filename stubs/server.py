#!/usr/bin/env python3
"""Stand-in for the ticketing server and its panel, which can't be had here.

It speaks the protocol the app's Services and HTTP classes use: login with a CSRF cookie and a
session cookie, pong, the session and ticket lists, punching tickets by user or by validator
code, the sessions' images, and (over HTTPS) the panel that tells which server a validator code
belongs to. Its state lives in memory, loaded at start from data.json beside this file.

    python3 stubs/server.py --port 18000

serves HTTP on 127.0.0.1:PORT and the panel on 127.0.0.1:443 (HTTPS, the certificate of
panel.ticketing.example in stubs/). The first line it prints is its base URL.
"""
import argparse
import json
import os
import secrets
import ssl
import sys
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
DATE_FORMAT = "%Y-%m-%dT%H:%M:%S"
PUNCH_FORMAT = "%Y-%m-%d %H:%M:%S"


class State:
    def __init__(self, data):
        self.lock = threading.Lock()
        self.passwords = {u["username"]: u["password"] for u in data["users"]}
        self.sessions = {s["id"]: s for s in data["sessions"]}
        self.validator_codes = data["validator_codes"]
        self.csrf_tokens = set()
        self.logged_in = {}  # cdrsessionid -> username
        self.base_url = None

    def punch(self, session_id, code, punch_datetime):
        """Punches an unpunched ticket of the session; returns None, or the 'extra' of a refusal."""
        session = self.sessions.get(str(session_id))
        ticket = next((t for t in session["tickets"] if t["code"] == code), None) if session else None
        if ticket is None:
            return {"code": code, "error": "Entrada no encontrada en esta sesión"}
        if ticket["is_punched"]:
            return {"code": code, "error": "Entrada ya validada", "datetime": ticket["datetime_validator"]}
        ticket["is_punched"] = True
        ticket["datetime_validator"] = datetime.strptime(punch_datetime, PUNCH_FORMAT).strftime(DATE_FORMAT)
        return None


def public_session(session):
    return {k: v for k, v in session.items() if k != "tickets"}


def multipart_fields(body, content_type):
    """Form fields of a multipart body; each value ends at the CRLF before the next separator."""
    boundary = content_type.split("boundary=", 1)[1].strip()
    fields = {}
    for part in ("\r\n" + body).split("\r\n--" + boundary)[1:]:
        if part.startswith("--"):
            break
        head, _, value = part.partition("\r\n\r\n")
        if 'name="' in head:
            name = head.split('name="', 1)[1].split('"', 1)[0]
            fields[name] = value
    return fields


class Replying(BaseHTTPRequestHandler):
    """What both servers share: the state, a quiet log, and one way to answer."""
    state = None

    def log_message(self, fmt, *args):
        pass

    def reply(self, status, body=None, cookie=None, content_type="application/json"):
        data = b"" if body is None else body if isinstance(body, bytes) else \
            (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
        self.send_response(status)
        if cookie:
            self.send_header("Set-Cookie", cookie + "; Path=/")
        if status != 204:
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if status != 204:
            self.wfile.write(data)


class Handler(Replying):
    def cookies(self):
        result = {}
        for item in self.headers.get("Cookie", "").split(";"):
            name, _, value = item.strip().partition("=")
            result[name] = value
        return result

    def user(self):
        return self.state.logged_in.get(self.cookies().get("cdrsessionid"))

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")

    def do_GET(self):
        url = urlparse(self.path)
        state = self.state
        with state.lock:
            if url.path == "/login/":
                token = secrets.token_hex(16)
                state.csrf_tokens.add(token)
                return self.reply(200, "", cookie="csrftoken=" + token, content_type="text/html")
            if url.path.startswith("/media/") and url.path.endswith(".png"):
                session = state.sessions.get(url.path[len("/media/"):-len(".png")])
                if session is None:
                    return self.reply(404, {"detail": "No encontrado"})
                with open(os.path.join(HERE, "media", session["id"] + ".png"), "rb") as f:
                    return self.reply(200, f.read(), content_type="image/png")
            if self.user() is None:
                return self.reply(401, {"detail": "No autenticado"})
            if url.path == "/view/pong":
                return self.reply(200, {"pong": self.user()})
            if url.path == "/validator/get_events_full/":
                return self.reply(200, [public_session(s) for s in state.sessions.values()])
            if url.path == "/validator/get_tickets_user/":
                session = state.sessions.get(parse_qs(url.query).get("session", [""])[0])
                if session is None:
                    return self.reply(400, {"session": ["Sesión desconocida"]})
                return self.reply(200, session["tickets"])
        self.reply(404, {"detail": "No encontrado"})

    def do_POST(self):
        path = urlparse(self.path).path
        state = self.state
        with state.lock:
            if path == "/login/":
                return self.login()
            request = json.loads(self.body() or "{}")
            if path.endswith("_sessioncode/"):
                session_id = state.validator_codes.get(request.get("validator_code"))
                if session_id is None:
                    return self.reply(400, {"validator_code": ["Código de validador no válido"]})
            elif self.user() is None:
                return self.reply(401, {"detail": "No autenticado"})
            else:
                session_id = str(request.get("session"))
            if path == "/validator/get_event_sessioncode/":
                return self.reply(200, [public_session(state.sessions[session_id])])
            if path == "/validator/get_tickets_sessioncode/":
                return self.reply(200, state.sessions[session_id]["tickets"])
            if path in ("/validator/punch_ticket_user/", "/validator/punch_ticket_sessioncode/"):
                ticket = request["ticket"]
                refusal = state.punch(session_id, ticket["code"], ticket["punch_datetime"])
                return self.reply(204) if refusal is None else self.reply(400, {"extra": refusal})
            if path in ("/validator/punch_tickets_user/", "/validator/punch_tickets_sessioncode/"):
                for ticket in request["tickets"]:
                    state.punch(session_id, ticket["code"], ticket["punch_datetime"])
                return self.reply(204)
        self.reply(404, {"detail": "No encontrado"})

    def login(self):
        fields = multipart_fields(self.body(), self.headers.get("Content-Type", ""))
        token = fields.get("csrfmiddlewaretoken")
        if not token or token != self.cookies().get("csrftoken") or token not in self.state.csrf_tokens:
            return self.reply(400, {"__all__": ["Token CSRF no válido"]})
        username = fields.get("username")
        if username not in self.state.passwords or self.state.passwords[username] != fields.get("password"):
            return self.reply(400, {"__all__": ["Usuario o contraseña incorrectos"]})
        session_id = secrets.token_hex(16)
        self.state.logged_in[session_id] = username
        self.reply(200, "", cookie="cdrsessionid=" + session_id, content_type="text/html")


class PanelHandler(Replying):
    def do_GET(self):
        url = urlparse(self.path)
        code = parse_qs(url.query).get("validador", [""])[0]
        known = url.path == "/index.php" and code in self.state.validator_codes
        self.reply(200 if known else 404, self.state.base_url if known else "Código no encontrado",
                   content_type="text/plain; charset=utf-8")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=18000, help="HTTP port (0: any free port)")
    parser.add_argument("--panel-port", type=int, default=443)
    parser.add_argument("--data", default=os.path.join(HERE, "data.json"))
    args = parser.parse_args()

    with open(args.data, encoding="utf-8") as f:
        state = State(json.load(f))
    Replying.state = state

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    state.base_url = "http://127.0.0.1:%d" % server.server_address[1]

    panel = ThreadingHTTPServer(("127.0.0.1", args.panel_port), PanelHandler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "panel.crt"), os.path.join(HERE, "panel.key"))
    panel.socket = context.wrap_socket(panel.socket, server_side=True)
    threading.Thread(target=panel.serve_forever, daemon=True).start()

    print(state.base_url, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    sys.exit(0)


if __name__ == "__main__":
    main()
