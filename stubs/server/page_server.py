#!/usr/bin/env python3
"""Stand-in for the program's own page server (the hosts in Settings.hostList), for runs on this machine.

It listens on 127.0.0.1 (port from the first argument, default 8642) for the requests that
ServerConnection.sendRequest sends, over HTTP POST (server "http://127.0.0.1:8642/") or a plain
socket (server "socket://127.0.0.1:8643", the port after the HTTP one). A GET (the link that
Settings.openConnection keeps to homeUrl) gets the page of the path asked for. Each answer is computed
from the address asked for, in the record form PageLoader reads:
  'U' address, 'T' title, 'X' text, 'L' link text + address, 'C' colour field text + form address
  (query n=<name>) + int colour + boolean alpha, 'M' message name + key/value pairs,
  'R' resource name + bytes, 'E' end.  Strings are Java writeUTF, numbers big-endian.
  server:gettitle?u=A   -> message "title" (u, t): t the title of the page answered for address A
  server:pack?N=TEXT    -> resource N (icons_data, icons_map, lang) holding TEXT's bytes
  server:NAME?QUERY     -> message NAME with QUERY's pairs (settings, quota, server, config, ...)
  any other address     -> a page listing the address's parts, query, post data and its links;
                           a path ending in /colour also holds a colour field posting to <path>/set?n=bg;
                           report=A in the query adds message "report" (u=A, none when A is empty), which
                           the client answers on its form page (s=1&u=<name of A>, or s=0);
                           over HTTP an address with dl=N in its query gets N bytes as an attachment (a file)
Python 3 standard library only. Point the client at it with Settings.addServer.
"""
import http.server
import socketserver
import struct
import sys
import threading
from urllib.parse import parse_qsl, urlsplit


def java_utf(s):
    out = bytearray()
    for ch in s:
        c = ord(ch)
        units = [c] if c < 0x10000 else [0xD800 + ((c - 0x10000) >> 10), 0xDC00 + ((c - 0x10000) & 0x3FF)]
        for u in units:
            if 0 < u < 0x80:
                out.append(u)
            elif u < 0x800:
                out += bytes([0xC0 | (u >> 6), 0x80 | (u & 0x3F)])
            else:
                out += bytes([0xE0 | (u >> 12), 0x80 | ((u >> 6) & 0x3F), 0x80 | (u & 0x3F)])
    return struct.pack('>H', len(out)) + bytes(out)


def read_exact(f, n):
    data = b''
    while len(data) < n:
        part = f.read(n - len(data))
        if not part:
            raise EOFError
        data += part
    return data


def read_utf(f):
    n = struct.unpack('>H', read_exact(f, 2))[0]
    return read_exact(f, n).decode('utf-8', 'replace')


def read_request(f):
    url, post, key, referer = read_utf(f), read_utf(f), read_utf(f), read_utf(f)
    options = struct.unpack('>i', read_exact(f, 4))[0]
    count = struct.unpack('>H', read_exact(f, 2))[0]
    positions = [struct.unpack('>i', read_exact(f, 4))[0] for _ in range(count)]
    read_exact(f, 8)  # the client's session id
    return url, post, key, referer, options, positions


def message(name, pairs):
    out = b'M' + java_utf(name) + struct.pack('>H', len(pairs))
    for k, v in pairs:
        out += java_utf(k) + java_utf(v)
    return out


def title_of(address):
    parts = urlsplit(address if '://' in address else 'http://' + address)
    segment = [p for p in parts.path.split('/') if p]
    return (segment[-1] if segment else parts.hostname or address) + ' - ' + (parts.hostname or '')


def page_title(address):
    # the 'T' record of the page this server answers for the address (after its 'U' record)
    page = answer(address, '', '', '', 0, [])
    n = struct.unpack('>H', page[1:3])[0]
    m = struct.unpack('>H', page[4 + n:6 + n])[0]
    return page[6 + n:6 + n + m].decode('utf-8')


def answer(url, post, key, referer, options, positions):
    if url.startswith('server:'):
        name, _, query = url[len('server:'):].partition('?')
        pairs = parse_qsl(query or post, keep_blank_values=True)
        if name == 'gettitle':
            target = dict(pairs).get('u', '')
            # no 'd': a slot's third field is its image (bytes), which a message can't carry
            return message('title', [('u', target), ('t', page_title(target))]) + b'E'
        if name == 'pack':
            out = b''
            for k, v in pairs:
                data = v.encode('utf-8')
                out += b'R' + java_utf(k) + struct.pack('>i', len(data)) + data
            return out + b'E'
        return message(name, pairs) + b'E'
    parts = urlsplit(url)
    out = b'U' + java_utf(url) + b'T' + java_utf(title_of(url))
    lines = ['Address: ' + url, 'Host: ' + (parts.hostname or ''), 'Path: ' + (parts.path or '/')]
    lines += ['Query %s = %s' % kv for kv in parse_qsl(parts.query, keep_blank_values=True)]
    lines += ['Posted %s = %s' % kv for kv in parse_qsl(post, keep_blank_values=True)]
    if referer:
        lines.append('From: ' + referer)
    if options & 1:
        lines.append('Reloaded')
    for line in lines:
        out += b'X' + java_utf(line)
    base = url.split('?')[0].split('#')[0].rstrip('/')
    if parts.path not in ('', '/'):
        parent = base.rsplit('/', 1)[0] + '/'
        out += b'L' + java_utf('Up: ' + parent) + java_utf(parent)
    for i in range(1, 4):
        out += b'L' + java_utf('Link %d: %s/%d' % (i, parts.path.rstrip('/'), i)) + java_utf('%s/%d' % (base, i))
    if base.endswith('/colour'):
        out += b'C' + java_utf('Background') + java_utf(base + '/set?n=bg') + struct.pack('>i', 0x336699) + b'\x00'
    asked = dict(parse_qsl(parts.query, keep_blank_values=True)).get('report')
    if asked is not None:
        out += message('report', [('u', asked)] if asked else [])
    return out + b'E'


class Http(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            request = read_request(self.rfile)
            sys.stderr.write('http request %s post %s\n' % (request[0], request[1]))
            body = answer(*request)
            size = dict(parse_qsl(urlsplit(request[0]).query)).get('dl')
            if size is not None:
                # a file: dl=N bytes (i * 31 + 7), sent as an attachment the client saves to the card
                return self.send(200, bytes((i * 31 + 7) & 255 for i in range(int(size))), True)
            status = 200
        except Exception as e:
            body = b'X' + java_utf('Bad request: %s' % e) + b'E'
            status = 400
        self.send(status, body)

    def do_GET(self):
        # the link kept to homeUrl (Settings.openConnection): the page of the path asked for
        self.send(200, answer('http://%s%s' % (self.headers.get('Host', '127.0.0.1'), self.path), '', '', '', 0, []))

    def send(self, status, body, attachment=False):
        self.send_response(status)
        if attachment:
            self.send_header('Content-Disposition', 'attachment')
        self.send_header('Content-Type', 'application/octet-stream')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write('http %s\n' % (fmt % args))


class Socket(socketserver.StreamRequestHandler):
    def handle(self):
        request = read_request(self.rfile)
        sys.stderr.write('socket %s\n' % request[0])
        self.wfile.write(answer(*request))


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    raw = socketserver.ThreadingTCPServer(('127.0.0.1', port + 1), Socket)
    threading.Thread(target=raw.serve_forever, daemon=True).start()
    http.server.ThreadingHTTPServer.allow_reuse_address = True
    sys.stderr.write('page server on http://127.0.0.1:%d/ and socket://127.0.0.1:%d\n' % (port, port + 1))
    http.server.ThreadingHTTPServer(('127.0.0.1', port), Http).serve_forever()


if __name__ == '__main__':
    main()
