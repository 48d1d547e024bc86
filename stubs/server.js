// Stand-in for the app's activation/PIN/update server and its file host (playlists, logos,
// stream, update package), for local testing only. Data: stubs/data/, files: stubs/files/.
// Run: node stubs/server.js [port]   (127.0.0.1 only, default port 8080)
'use strict';
const http = require('http'), crypto = require('crypto'), fs = require('fs'), path = require('path');

// Copied as it stands from SecurityUtils.kt; decoded only at run time.
const KEY_BASE64 = 'OTFkMGQ2MzJlZjU4MzliNDdBTVNUVl8yMDI2X1IxYV8=';
const KEY = Buffer.from(KEY_BASE64, 'base64');
const PORT = Number(process.argv[2]) || 8080;
const DATA = path.join(__dirname, 'data'), FILES = path.join(__dirname, 'files');
const TYPES = {
    '.m3u': 'audio/x-mpegurl', '.m3u8': 'application/vnd.apple.mpegurl', '.ts': 'video/mp2t',
    '.png': 'image/png', '.json': 'application/json', '.apk': 'application/vnd.android.package-archive',
};
const TEXT = ['.m3u', '.m3u8', '.json'];
const MAX_TRIES = 3, LOCK_S = 60, SKEW_S = 300, VERIFY_PER_MIN = 20;
const pins = new Map();  // activation code -> { pin, fails, until } (in memory, lost on restart)
const hits = new Map();  // device_id -> times of recent verify requests

const fill = (text, base) => text.split('{base}').join(base);
const readJson = (name, base) => JSON.parse(fs.readFileSync(path.join(DATA, name), 'utf8'),
    (k, v) => (typeof v === 'string' ? fill(v, base) : v));

function send(res, status, body, type = 'text/plain; charset=utf-8') {
    res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) });
    res.end(body);
}
const json = (res, obj) => send(res, 200, JSON.stringify(obj), 'application/json; charset=utf-8');

// null when the request is signed right and on time, else the reason for the 403.
function signError(req, pathname) {
    const ts = String(req.headers['x-timestamp'] || ''), sig = String(req.headers['x-signature'] || '');
    if (!/^\d+$/.test(ts) || !sig) return 'Forbidden: missing signature';
    if (Math.abs(Date.now() / 1000 - Number(ts)) > SKEW_S) return 'Forbidden: timestamp out of range';
    const want = crypto.createHmac('sha256', KEY).update(`${ts}\n${req.method}\n${pathname}`).digest('hex');
    const ok = sig.length === want.length && crypto.timingSafeEqual(Buffer.from(sig), Buffer.from(want));
    return ok ? null : 'Forbidden: bad signature';
}

function account(code, base) {
    const all = readJson('accounts.json', base);
    const a = Object.hasOwn(all, code) && all[code];
    return a && typeof a === 'object' ? a : null;
}

function verify(res, form, base) {
    const code = (form.get('code') || '').trim(), dev = form.get('device_id') || '';
    const now = Date.now(), recent = (hits.get(dev) || []).filter((t) => now - t < 60000);
    if (recent.length >= VERIFY_PER_MIN) return send(res, 429, 'Too many requests, try again later');
    hits.set(dev, [...recent, now]);
    const no = (responseCode, message) => json(res, { statusCode: false, responseCode, message });
    if (!code) return no(400, 'Kode aktivasi wajib diisi.');
    const a = account(code, base);
    if (!a) return no(404, 'Kode aktivasi tidak ditemukan.');
    // yyyy-MM-dd, valid through the whole day (server's local time)
    if (new Date(`${a.expired_at}T23:59:59.999`).getTime() < now) return no(403, 'Kode aktivasi sudah kadaluarsa.');
    const cipher = crypto.createCipheriv('aes-256-ecb', KEY, null);
    const plain = JSON.stringify({ code, ...a });
    const signature = Buffer.concat([cipher.update(plain, 'utf8'), cipher.final()]).toString('base64');
    json(res, { statusCode: true, responseCode: 200, message: 'OK', data: { signature } });
}

function pin(res, form, base) {
    const code = (form.get('code') || '').trim(), action = form.get('action') || '', p = form.get('pin') || '';
    const st = pins.get(code);
    const out = (ok, c, message, remaining = -1, retryAfter = 0) =>
        json(res, { ok, code: c, message, hasPin: !!pins.get(code), remaining, retryAfter });
    if (!account(code, base)) return out(false, 'UNKNOWN_CODE', 'Kode aktivasi tidak ditemukan.');
    if (action === 'status') return st ? out(true, 'HAS_PIN', 'PIN sudah dibuat.') : out(true, 'NO_PIN', 'PIN belum dibuat.');
    if (action === 'create') {
        if (!/^\d{4,6}$/.test(p)) return out(false, 'INVALID', 'PIN harus 4 sampai 6 angka.');
        if (st) return out(false, 'HAS_PIN', 'PIN sudah ada dan tidak bisa dibuat ulang.');
        pins.set(code, { pin: p, fails: 0, until: 0 });
        return out(true, 'OK', 'PIN berhasil disimpan.');
    }
    if (action !== 'check') return out(false, 'INVALID', 'Aksi tidak dikenal.');
    if (!st) return out(false, 'NO_PIN', 'PIN belum dibuat.');
    const left = Math.ceil((st.until - Date.now()) / 1000);
    if (left > 0) return out(false, 'LOCKED', 'PIN terkunci.', 0, left);
    if (p === st.pin) {
        st.fails = 0;
        return out(true, 'OK', 'PIN benar.');
    }
    if (++st.fails < MAX_TRIES) return out(false, 'WRONG_PIN', 'PIN salah.', MAX_TRIES - st.fails);
    st.fails = 0;
    st.until = Date.now() + LOCK_S * 1000;
    out(false, 'LOCKED', `PIN salah ${MAX_TRIES} kali, PIN terkunci.`, 0, LOCK_S);
}

function file(res, pathname, base) {
    let rel;
    try { rel = decodeURIComponent(pathname.slice('/files/'.length)); } catch { rel = ''; }
    const full = path.resolve(FILES, rel), ext = path.extname(full).toLowerCase();
    if (!full.startsWith(FILES + path.sep) || !TYPES[ext] || !fs.existsSync(full) || !fs.statSync(full).isFile()) {
        return send(res, 404, 'Not found');
    }
    const data = fs.readFileSync(full);
    send(res, 200, TEXT.includes(ext) ? fill(data.toString('utf8'), base) : data, TYPES[ext]);
}

http.createServer((req, res) => {
    const pathname = req.url.split('?')[0];
    const base = `http://${req.headers.host || `127.0.0.1:${PORT}`}`;
    // Headers are logged for files only (what playlists ask the player to send).
    res.on('finish', () => console.log(`${new Date().toISOString()} ${req.method} ${req.url} -> ${res.statusCode}` +
        (pathname.startsWith('/files/') ? ` UA="${req.headers['user-agent'] || ''}" Referer="${req.headers.referer || ''}"` +
        (req.headers.origin ? ` Origin="${req.headers.origin}"` : '') : '')));
    const route = `${req.method} ${pathname}`;
    let body = '';
    req.on('data', (c) => { body += c; });
    req.on('end', () => {
        try {
            if (route === 'GET /api/update') return json(res, readJson('update.json', base));
            if (req.method === 'GET' && pathname.startsWith('/files/')) return file(res, pathname, base);
            if (route !== 'POST /api/verify' && route !== 'POST /api/pin') return send(res, 404, 'Not found');
            const err = signError(req, pathname);
            if (err) return send(res, 403, err);
            (route === 'POST /api/pin' ? pin : verify)(res, new URLSearchParams(body), base);
        } catch (e) {
            send(res, 500, `Server error: ${e.message}`);
        }
    });
}).listen(PORT, '127.0.0.1', () => console.log(`Stand-in server on http://127.0.0.1:${PORT}/`));
