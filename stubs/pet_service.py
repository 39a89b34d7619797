# Stand-in for the REST service that the REST connector calls; not part of graphub.
# Usage: python3 stubs/pet_service.py [PORT] [DATA]   (defaults: 8081, stubs/pets.json)
# Serves the data file's collections read-only: GET /<collection> lists the items whose
# properties equal every query parameter given, GET /<collection>/<id> returns one item or 404.
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8081
DATA_FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "pets.json")
with open(DATA_FILE) as f:
    DATA = json.load(f)


def text(value):
    return value if isinstance(value, str) else json.dumps(value)


def matches(item, query):
    return all(text(item.get(name)) == values[-1] for name, values in query.items())


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        parts = [p for p in url.path.split("/") if p]
        items = DATA.get(parts[0]) if parts else None
        if items is None or len(parts) > 2:
            return self.send(404, {"error": "not found"})
        if len(parts) == 1:
            return self.send(200, [i for i in items if matches(i, parse_qs(url.query))])
        found = [i for i in items if str(i.get("id")) == parts[1]]
        self.send(200, found[0]) if found else self.send(404, {"error": "not found"})

    def send(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    print(f"pet service stand-in on http://localhost:{PORT}", flush=True)
    HTTPServer(("localhost", PORT), Handler).serve_forever()
