# Stand-in for the VDS-C verification service, which can't be had here: it checks no signature or
# certificate and answers from the posted bytes alone. Usage: verification_service.py PORT
import base64, json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            sent = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
            data = base64.b64decode(sent["text"], validate=True)
            status, reply = 200, {"valid": False, "decoded": {"length": len(data)}, "sealHex": data.hex(),
                                  "detectedEncodingFormat": sent.get("encoding"),
                                  "chainDetails": ["No certificate was checked."]}
        except (ValueError, KeyError, TypeError) as e:
            status, reply = 400, {"error": f"Bad request: {e!r}"}
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(json.dumps(reply).encode())


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
