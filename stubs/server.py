#!/usr/bin/env python3
"""Stand-in for the flower shop's server, written from the app's calls alone.

Serves the app's endpoints from one JSON data file, read on every request (so it can be edited
while the server runs); orders are written back to it. /user.json comes from the file's "update",
/user.apk and photo paths from a folder of files (404 when absent).

    python3 stubs/server.py [port [data.json [files-folder]]]    # defaults: 8080, stubs/data.json, stubs/files
"""
import datetime
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, 'data.json')
FILES = os.path.abspath(sys.argv[3] if len(sys.argv) > 3 else os.path.join(HERE, 'files'))
LISTS = {'/api/flowers': 'flowers', '/api/products': 'products',
         '/api/publications': 'publications', '/api/shops': 'shops'}
lock = threading.Lock()


def load():
    with open(DATA, encoding='utf-8') as f:
        return json.load(f)


def save(data):
    with open(DATA + '.tmp', 'w', encoding='utf-8') as f:
        json.dump(data, f, ensure_ascii=False, indent=2)
    os.replace(DATA + '.tmp', DATA)


def find(items, item_id):
    return next((i for i in items if i['id'] == item_id), None)


class Shop(BaseHTTPRequestHandler):
    def answer(self, code, body, kind='application/json; charset=utf-8'):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        data = load()
        if url.path == '/api/settings':
            return self.answer(200, data['settings'])
        if url.path in LISTS:
            return self.answer(200, data[LISTS[url.path]])
        if url.path == '/api/notices':
            after = int(query.get('after', '0'))
            return self.answer(200, [n for n in data['notices'] if n['id'] > after])
        if url.path == '/api/orders/status':
            for order in data['orders']:
                if str(order['id']) == query.get('id') and order['phone'] == query.get('phone'):
                    return self.answer(200, {k: order[k] for k in ('id', 'status', 'product_name', 'reply_by')})
            return self.answer(404, {'error': 'Заявка не найдена: проверьте номер и телефон'})
        if url.path == '/user.json':
            return self.answer(200, data['update'])
        path = os.path.normpath(os.path.join(FILES, url.path.lstrip('/')))
        if path.startswith(FILES + os.sep) and os.path.isfile(path):
            with open(path, 'rb') as f:
                return self.answer(200, f.read(), 'application/octet-stream')
        self.answer(404, {'error': 'Не найдено'})

    def do_POST(self):
        if urlsplit(self.path).path != '/api/orders':
            return self.answer(404, {'error': 'Не найдено'})
        order = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        with lock:
            data = load()
            product = find(data['products'], order.get('product_id'))
            if not order.get('customer_name') or not order.get('phone'):
                return self.answer(400, {'error': 'Укажите имя и телефон'})
            if order.get('product_id') is not None and product is None:
                return self.answer(400, {'error': 'Такого букета больше нет'})
            if order.get('shop_id') is not None and find(data['shops'], order['shop_id']) is None:
                return self.answer(400, {'error': 'Такой торговой точки нет'})
            minutes = data['settings']['reply_minutes']
            reply_by = datetime.datetime.now(datetime.timezone.utc) + datetime.timedelta(minutes=minutes)
            order.update(id=max([o['id'] for o in data['orders']], default=0) + 1, status='new',
                         product_name=product['name'] if product else '',
                         reply_by=reply_by.strftime('%Y-%m-%dT%H:%M:%SZ'))
            data['orders'].append(order)
            save(data)
        self.answer(200, {'id': order['id'], 'reply_minutes': minutes})


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', PORT), Shop).serve_forever()
