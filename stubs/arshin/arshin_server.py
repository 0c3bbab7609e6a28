#!/usr/bin/env python3
"""
Stand-in for the FGIS "Arshin" verification registry (the `vri` search of fgis.gost.ru), which
can't be reached from here. A small HTTP server on this machine:

    GET /fundmetrology/eapi/vri?mit_number=63259-16&mi_number=4660
        &verification_date_start=2000-01-01&verification_date_end=2099-12-31
        &sort=verification_date+desc&rows=10

answers {"result": {"count", "start", "rows", "items": [...]}} with the records of its data file
(a JSON array of items with mit_number, mi_number, verification_date, valid_date, applicability,
...) that match the type number, the instrument number and the date range, newest first.

Usage: arshin_server.py [--port N] [--data vri.json]   (port 0 picks a free one; the bound port is
printed as "listening on <port>")
"""
import argparse, datetime, json, os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs


def as_date(s):
    for fmt in ("%Y-%m-%d", "%d.%m.%Y"):
        try:
            return datetime.datetime.strptime(s[:10], fmt).date()
        except (TypeError, ValueError):
            pass
    return None


def search(records, q):
    one = lambda k, d=None: q.get(k, [d])[0]
    start, end = as_date(one("verification_date_start", "0001-01-01")), as_date(one("verification_date_end", "9999-12-31"))
    found = [r for r in records
             if (one("mit_number") is None or r.get("mit_number") == one("mit_number"))
             and (one("mi_number") is None or r.get("mi_number") == one("mi_number"))
             and start <= (as_date(r.get("verification_date")) or start) <= end]
    field, _, order = one("sort", "verification_date desc").partition(" ")
    found.sort(key=lambda r: as_date(r.get(field)) or datetime.date.min, reverse=(order != "asc"))
    rows = int(one("rows", "20"))
    return {"result": {"count": len(found), "start": 0, "rows": rows, "items": found[:rows]}}


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "vri.json"))
    args = ap.parse_args()

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlparse(self.path)
            if url.path.rstrip("/") != "/fundmetrology/eapi/vri":
                self.send_error(404)
                return
            with open(args.data, encoding="utf-8") as f:
                body = json.dumps(search(json.load(f), parse_qs(url.query)), ensure_ascii=False).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on", server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
