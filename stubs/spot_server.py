#!/usr/bin/env python3
"""Stand-in for the app's spot server (its own backend, which can't be had here).

Serves GET /spots, POST /spots (add or replace a spot, with base64 JPEG images)
and GET /images/<name>. Spots are kept in memory only; the JSON file is never written.
Usage: python3 spot_server.py [--port 8765] [--host 127.0.0.1] [--images DIR] [spots.json]
"""
import argparse, base64, json, os, tempfile, threading, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TYPES = {"Hall", "Shop", "Park", "Street"}
DEFAULTS = {"id": None, "type": None, "name": "", "desc": "", "img_urls": [], "lat": 0, "lon": 0, "rating": 0,
            "fav": False, "price": 0, "open_hrs": None, "web": "", "is_valid": False, "obstacles": []}
spots, lock, IMG_DIR = [], threading.Lock(), None


def normalize(d):
    """Return the spot with every key the app reads (others dropped); raises ValueError on an unknown type."""
    if not isinstance(d, dict) or d.get("type") not in TYPES:
        raise ValueError("missing or unknown type")
    return {k: v if d.get(k) is None else d[k] for k, v in DEFAULTS.items()}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body=b"", ctype="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def fail(self, code, msg):
        self.send(code, {"error": msg})

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/spots":
            with lock:
                return self.send(200, spots)
        name = path[len("/images/"):] if path.startswith("/images/") else ""
        file = os.path.join(IMG_DIR, name)
        if name and os.path.basename(name) == name and name[0] != "." and os.path.isfile(file):
            with open(file, "rb") as f:
                return self.send(200, f.read(), "image/jpeg")
        self.fail(404, "not found")

    def do_POST(self):
        if self.path.split("?")[0] != "/spots":
            return self.fail(404, "not found")
        try:
            data = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)))
            spot = normalize(data)
            blobs = [base64.b64decode(i) for i in data.get("images") or []]
        except (ValueError, TypeError) as e:
            return self.fail(400, "bad request: %s" % e)
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        urls = []
        for blob in blobs:
            name = uuid.uuid4().hex + ".jpg"
            with open(os.path.join(IMG_DIR, name), "wb") as f:
                f.write(blob)
            urls.append("http://%s/images/%s" % (host, name))
        spot["img_urls"] = urls
        with lock:
            if spot["id"] is None:
                spot.update(id=uuid.uuid4().hex, is_valid=False)
                spots.append(spot)
            else:
                i = next((i for i, s in enumerate(spots) if s["id"] == spot["id"]), None)
                if i is None:
                    return self.fail(404, "unknown id")
                spot["is_valid"] = spots[i]["is_valid"]
                spots[i] = spot
        self.send(200, spot)


def main():
    global IMG_DIR
    p = argparse.ArgumentParser(description="Stand-in spot server")
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--images", help="image dir (default: a fresh temp dir)")
    p.add_argument("spots", nargs="?", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "spots.json"))
    a = p.parse_args()
    IMG_DIR = a.images or tempfile.mkdtemp(prefix="spot_images_")
    os.makedirs(IMG_DIR, exist_ok=True)
    with open(a.spots, encoding="utf-8") as f:
        spots.extend(normalize(s) | {"id": str(s.get("id") or uuid.uuid4().hex)} for s in json.load(f))
    srv = ThreadingHTTPServer((a.host, a.port), Handler)
    print("Spot server listening on http://%s:%d/spots (images in %s)" % (a.host, srv.server_port, IMG_DIR), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
