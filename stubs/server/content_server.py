#!/usr/bin/env python3
# Stand-in for the app's content server: the GIF list, the GIFs and the songs, served from this folder.
# Run: python3 content_server.py [port]   (default 8765, on 127.0.0.1)
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.dirname(os.path.abspath(__file__))
TYPES = {"gifs": "image/gif", "songs": "audio/mpeg"}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/gifs.json":
            names = sorted(n for n in os.listdir(os.path.join(ROOT, "gifs")) if n.endswith(".gif"))
            self.reply(json.dumps([{"gif": n} for n in names]).encode(), "application/json")
            return
        folder, _, name = path.lstrip("/").partition("/")
        file = os.path.join(ROOT, folder, name)
        if folder in TYPES and name and "/" not in name and os.path.isfile(file):
            with open(file, "rb") as f:
                self.reply(f.read(), TYPES[folder])
        else:
            self.send_error(404)

    def reply(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
