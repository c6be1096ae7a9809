// A stand-in for the messaging server, which can't be had: written for this project's tests and
// trials from what the client (MailConnection, MailClient, MailMessage, MessageHandler,
// ContactManager) sends and parses. It listens on 127.0.0.1 only. Accounts and contact lists come
// from a small data file (users.txt); everything else lives in memory while it runs.
// Start: java -cp CLASSES server.MailServer REDIRECT_PORT PROTOCOL_PORT [stubs/server/users.txt]
package server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class MailServer {
    static final int MAGIC = 0xDEADBEEF, VERSION = 0x10009, PING_SECONDS = 30;
    static final String[] FIELDS = {"Username", "Domain", "Nickname", "FirstName", "LastName", "Sex",
            "Birthday", "Phone", "Location"};
    static final String USAGE = "usage: online USER [STATUS] | offline USER | msg FROM TO TEXT | typing FROM TO"
            + " | askauth FROM TO TEXT | authorize FROM TO | mail TO FROM SUBJECT";

    static class User {
        String email, password, nick, first, last, sex, birthday, location, phone;
        final List<String> groups = new ArrayList<String>();     // index = group id; null = removed
        final List<Contact> contacts = new ArrayList<Contact>(); // 20 + index = contact id; null = removed
        final List<Stored> stored = new ArrayList<Stored>();     // offline messages
        int unread, total;
    }

    static class Contact { String email, nick, phones; int group, flags, serverFlags; }

    static class Stored { long id; String from, text; int flags; }

    /** Little-endian packet data; strings one byte a char, chars above 0xFF shifted down by 0x350. */
    static class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        Out i(int v) { for (int k = 0; k < 32; k += 8) b.write(v >>> k); return this; }
        Out l(long v) { return i((int) v).i((int) (v >>> 32)); }
        Out s(String s) {
            i(s.length());
            for (char c : s.toCharArray()) b.write(c > 0xFF ? c - 0x350 : c);
            return this;
        }
    }

    static class In {
        final byte[] d;
        int p;
        In(byte[] d) { this.d = d; }
        boolean more() { return p + 4 <= d.length; }
        int i() {
            if (!more()) throw new IllegalArgumentException("too short");
            p += 4;
            return (d[p - 4] & 255) | (d[p - 3] & 255) << 8 | (d[p - 2] & 255) << 16 | (d[p - 1] & 255) << 24;
        }
        long l() { return (i() & 0xFFFFFFFFL) | (long) i() << 32; }
        String s() {
            int n = i();
            if (n < 0 || n > d.length - p) throw new IllegalArgumentException("bad length " + n);
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < n; k++) { int c = d[p++] & 255; sb.append((char) (c >= 0xC0 ? c + 0x350 : c)); }
            return sb.toString();
        }
        String opt() { return more() ? s() : ""; }
    }

    /** A connected account: a client socket, or a console user (no socket; prints instead). */
    class Session implements Runnable {
        final Socket socket;
        User user;
        int status;
        Session(Socket socket) { this.socket = socket; }

        void send(int cmd, int seq, Out data) {
            if (socket == null) return;
            byte[] d = data.b.toByteArray();
            Out o = new Out().i(MAGIC).i(VERSION).i(seq).i(cmd).i(d.length);
            o.b.write(new byte[24], 0, 24);
            o.b.write(d, 0, d.length);
            synchronized (this) {
                try { socket.getOutputStream().write(o.b.toByteArray()); } catch (IOException e) { close(); }
            }
        }

        void close() { try { socket.close(); } catch (IOException e) { } }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                byte[] h = new byte[44];
                while (true) {
                    in.readFully(h);
                    In hi = new In(h);
                    int magic = hi.i(), version = hi.i(), seq = hi.i(), cmd = hi.i(), len = hi.i();
                    if (magic != MAGIC || version < 0x10000 || len < 0 || len > 1 << 20) { print("bad header"); break; }
                    byte[] d = new byte[len];
                    in.readFully(d);
                    try { handle(this, seq, cmd, new In(d)); } catch (RuntimeException e) {
                        print("bad packet " + hex(cmd) + ": " + e.getMessage());
                    }
                }
            } catch (IOException e) { }
            disconnected(this);
        }
    }

    public int redirectPort, protocolPort;
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final ThreadLocal<StringBuilder> capture = new ThreadLocal<StringBuilder>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Session> online = new LinkedHashMap<String, Session>();
    private final Set<Session> sockets = new HashSet<Session>();
    private ServerSocket redirect, protocol;
    private int messageId, mailId;
    private long storedId;

    public MailServer(String dataFile) throws IOException {
        for (String line : java.nio.file.Files.readAllLines(new File(dataFile).toPath(), StandardCharsets.UTF_8)) {
            line = line.replace("\uFEFF", "").trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = Arrays.copyOf(line.split("\\s*\\|\\s*", -1), 10);
            for (int k = 0; k < f.length; k++) if (f[k] == null) f[k] = "";
            try {
                if (f[0].equals("user")) {
                    User u = new User();
                    u.email = f[1].toLowerCase(); u.password = f[2]; u.nick = f[3]; u.first = f[4]; u.last = f[5];
                    u.sex = f[6]; u.birthday = f[7]; u.location = f[8]; u.phone = f[9];
                    users.put(u.email, u);
                } else if (f[0].equals("group")) {
                    user(f[1]).groups.add(f[2]);
                } else if (f[0].equals("contact")) {
                    Contact c = new Contact();
                    c.email = f[2].toLowerCase(); c.nick = f[3]; c.group = Integer.parseInt(f[4]); c.phones = f[5];
                    c.serverFlags = f[6].isEmpty() ? 0 : Integer.decode(f[6]);
                    c.flags = f[7].isEmpty() ? 0 : Integer.decode(f[7]);
                    user(f[1]).contacts.add(c);
                } else throw new IllegalArgumentException();
            } catch (RuntimeException e) {
                throw new IOException(dataFile + ": line not understood: " + line);
            }
        }
    }

    public void start(int redirectPort, int protocolPort) throws IOException {
        redirect = listen(redirectPort);
        protocol = listen(protocolPort);
        this.redirectPort = redirect.getLocalPort();
        this.protocolPort = protocol.getLocalPort();
        final String address = "127.0.0.1:" + this.protocolPort;
        daemon(() -> {
            while (!redirect.isClosed()) {
                try (Socket c = redirect.accept()) {
                    c.getOutputStream().write((address + "\n").getBytes(StandardCharsets.US_ASCII));
                    print("redirect: sent " + address);
                } catch (IOException e) { }
            }
        });
        daemon(() -> {
            while (!protocol.isClosed()) {
                try {
                    Session s = new Session(protocol.accept());
                    synchronized (this) { sockets.add(s); }
                    daemon(s);
                } catch (IOException e) { }
            }
        });
        print("listening on 127.0.0.1: redirect port " + this.redirectPort + ", protocol port " + this.protocolPort);
    }

    private static ServerSocket listen(int port) throws IOException {
        return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    private static void daemon(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }

    public void stop() {
        try { redirect.close(); protocol.close(); } catch (Exception e) { }
        synchronized (this) {
            for (Session s : sockets) s.close();
            sockets.clear();
            online.clear();
        }
        print("stopped");
    }

    /** The one way the server prints: to the log, to a running command()'s result, to stdout. */
    void print(String line) {
        synchronized (log) {
            log.add(line);
            StringBuilder c = capture.get();
            if (c != null) c.append(line).append('\n');
            byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
            System.out.write(b, 0, b.length);
            System.out.flush();
        }
    }

    private User user(String email) { return users.get(email.trim().toLowerCase()); }

    private static Contact find(User u, String email) {
        for (Contact c : u.contacts) if (c != null && c.email.equalsIgnoreCase(email)) return c;
        return null;
    }

    private static boolean validGroup(User u, int g) { return g >= 0 && g < u.groups.size() && u.groups.get(g) != null; }

    private static String hex(int v) { return "0x" + Integer.toHexString(v); }

    private static String statusName(int st) {
        return st == 1 ? "online" : st == 2 ? "away" : st == 0 ? "offline" : st < 0 ? "invisible" : "status " + hex(st);
    }

    /** The status viewer sees of email: 0 when offline, invisible, or invisible to the viewer. */
    private int shown(String email, String viewer) {
        Session s = online.get(email.toLowerCase());
        if (s == null) return 0;
        Contact c = find(s.user, viewer);
        int flags = c == null ? 0 : c.flags;
        if ((flags & 4) != 0) return 0;
        if (s.status >= 0) return s.status;
        return (flags & 8) == 0 ? 0 : Math.max(1, s.status & 0x7FFFFFFF);
    }

    private void sendStatus(User of, Session to) {
        if (to == null || find(to.user, of.email) == null) return;
        int st = shown(of.email, to.user.email);
        to.send(0x100F, 0, new Out().i(st).s(of.email));
        if (to.socket == null) print(to.user.email + " (console) sees " + of.email + " " + statusName(st));
    }

    /** 0x100F to every connected user who lists u. */
    private void notifyWatchers(User u) {
        for (Session v : online.values()) sendStatus(u, v);
    }

    synchronized void handle(Session s, int seq, int cmd, In in) {
        if (cmd == 0x1001) { s.send(0x1002, seq, new Out().i(PING_SECONDS)); return; }
        if (cmd == 0x1006) return;
        if (cmd == 0x1038) { login(s, seq, in.s(), in.s(), in.i(), in.opt()); return; }
        if (s.user == null) { print("packet " + hex(cmd) + " before login"); return; }
        User me = s.user;
        switch (cmd) {
        case 0x1008: {
            int flags = in.i();
            int st = route(me.email, in.s(), flags, in.s(), in.opt());
            if ((flags & 0x404) == 0) s.send(0x1012, seq, new Out().i(st));
            break;
        }
        case 0x1011: print(me.email + " received from " + in.s() + " message " + in.i()); break;
        case 0x1022:
            s.status = in.i();
            print(me.email + " changes status: " + statusName(s.status));
            notifyWatchers(me);
            break;
        case 0x1019: add(s, seq, in); break;
        case 0x101B: modify(s, seq, in); break;
        case 0x1020: authorize(me.email, in.s()); break;
        case 0x101E: {
            long id = in.l();
            for (Iterator<Stored> it = me.stored.iterator(); it.hasNext(); )
                if (it.next().id == id) { it.remove(); print(me.email + " deletes offline message " + id); }
            break;
        }
        case 0x1029: search(s, seq, in); break;
        case 0x1039: {
            in.i();
            String number = in.s(), text = in.s();
            // This stub only prints the SMS to its log and answers 1 for a plus followed by 10 to
            // 15 digits, 2 otherwise; unlike the real service, no message is delivered anywhere.
            boolean ok = number.matches("\\+[0-9]{10,15}");
            print("SMS from " + me.email + " to " + number + ": " + text + (ok ? "" : " (not a phone number)"));
            s.send(0x1040, seq, new Out().i(ok ? 1 : 2));
            break;
        }
        default: print("unknown packet " + hex(cmd) + " from " + me.email);
        }
    }

    private void login(Session s, int seq, String login, String password, int status, String client) {
        User u = user(login);
        if (u == null || !u.password.equals(password)) {
            print("login failed: " + login + (u == null ? " (no such user)" : " (wrong password)"));
            s.send(0x1005, seq, new Out().s("Invalid login"));
            return;
        }
        Session old = online.remove(u.email);
        if (old != null && old != s) {
            old.send(0x1013, 0, new Out().i(1));
            old.user = null;
            try { if (old.socket != null) old.socket.shutdownOutput(); } catch (IOException e) { old.close(); }
            print(u.email + " logged in again, earlier connection closed");
        }
        s.user = u;
        s.status = status;
        online.put(u.email, s);
        print("login ok: " + u.email + " " + statusName(status) + " (" + client + ")");
        s.send(0x1004, seq, new Out());
        s.send(0x1015, 0, new Out().s("MESSAGES.TOTAL").s("" + u.total).s("MESSAGES.UNREAD").s("" + u.unread)
                .s("MRIM.NICKNAME").s(u.nick));
        // drop removed groups and contacts: the client numbers them afresh from this list
        int[] gid = new int[u.groups.size()];
        for (int k = 0, n = 0; k < gid.length; k++) gid[k] = u.groups.get(k) == null ? 0 : n++;
        for (Contact c : u.contacts) if (c != null) c.group = validGroup(u, c.group) ? gid[c.group] : 0;
        u.groups.removeAll(Collections.singleton((String) null));
        u.contacts.removeAll(Collections.singleton((Contact) null));
        Out list = new Out().i(0).i(u.groups.size()).s("us").s("uussuus");
        for (String g : u.groups) list.i(0).s(g);
        for (Contact c : u.contacts)
            list.i(c.flags).i(c.group).s(c.email).s(c.nick).i(c.serverFlags).i(shown(c.email, u.email)).s(c.phones);
        s.send(0x1037, 0, list);
        for (Stored m : u.stored) {
            String b = "----=_Part_" + m.id;
            s.send(0x101D, 0, new Out().l(m.id).s("From: " + m.from + "\nX-MRIM-Flags: " + Integer.toHexString(m.flags)
                    + "\nBoundary: " + b + "\n\n" + m.text + "\r\n" + b));
        }
        if (!u.stored.isEmpty()) print(u.stored.size() + " offline message(s) sent to " + u.email);
        s.send(0x1033, 0, new Out().i(u.unread));
        notifyWatchers(u);
    }

    /** Delivers a message as its sender would send it; returns the status for the sender. */
    private int route(String from, String to, int flags, String text, String rtf) {
        print(from + " -> " + to + ": " + describe(flags, text));
        User r = user(to);
        if (r == null) { print("no such user: " + to); return 0x8006; }
        Session rs = online.get(r.email);
        if (rs != null) {
            rs.send(0x1009, 0, new Out().i(++messageId).i(flags).s(from).s(text).s(rtf));
        } else if ((flags & 0x400) == 0) {
            Stored m = new Stored();
            m.id = ++storedId; m.from = from; m.flags = flags; m.text = text;
            r.stored.add(m);
            print("stored offline for " + r.email + " (id " + m.id + ")");
        }
        return 0;
    }

    /** Message text for printing; an authorization request's Base64 (int 2, LPS nick, LPS text) decoded. */
    private static String describe(int flags, String text) {
        if ((flags & 0x400) != 0) return "(typing)";
        if ((flags & 8) == 0) return text;
        try {
            In in = new In(Base64.getDecoder().decode(text.trim()));
            in.i();
            String nick = in.s();
            return "authorization request (" + nick + "): " + in.s();
        } catch (RuntimeException e) { return "authorization request " + text; }
    }

    private void add(Session s, int seq, In in) {
        User u = s.user, added = null;
        int flags = in.i(), group = in.i(), st = 0, id = 0;
        String email = in.s(), name = in.s(), phones = in.opt(), auth = in.opt();
        if ((flags & 2) != 0) {
            if (u.groups.size() - Collections.frequency(u.groups, null) >= 20) st = 6;
            else { u.groups.add(email); id = u.groups.size() - 1; }
            print(u.email + " adds group " + email + (st == 0 ? ": id " + id : ": over 20 groups"));
        } else {
            added = user(email);
            if (added == null) st = 3;
            else if (find(u, added.email) != null) st = 5;
            else {
                Contact c = new Contact();
                c.email = added.email;
                c.nick = name.isEmpty() ? c.email : name;
                c.phones = phones;
                c.group = validGroup(u, group) ? group : 0;
                c.flags = flags & 0x1C;
                c.serverFlags = 1;
                u.contacts.add(c);
                id = 20 + u.contacts.size() - 1;
            }
            print(u.email + " adds contact " + email + " (" + name + "): "
                    + (st == 0 ? "id " + id : st == 3 ? "no such user" : "already listed"));
        }
        s.send(0x101A, seq, new Out().i(st).i(id));
        if (st == 0 && added != null) {
            sendStatus(added, s);
            if (!auth.isEmpty()) route(u.email, added.email, 8, auth, "");
        }
    }

    private void modify(Session s, int seq, In in) {
        User u = s.user;
        int id = in.i(), flags = in.i(), group = in.i();
        String email = in.s(), name = in.s(), phones = in.opt(), what = null;
        Contact c = null;
        if ((flags & 2) != 0) {
            if (validGroup(u, id)) {
                what = ((flags & 1) != 0 ? "removes group " : "renames group ") + u.groups.get(id) + ((flags & 1) != 0 ? "" : " to " + email);
                u.groups.set(id, (flags & 1) != 0 ? null : email);
            }
        } else if (id >= 20 && id - 20 < u.contacts.size() && (c = u.contacts.get(id - 20)) != null) {
            if ((flags & 1) != 0) { what = "removes contact " + c.email; u.contacts.set(id - 20, null); }
            else {
                if (validGroup(u, group)) c.group = group;
                if (!name.isEmpty()) c.nick = name;
                if (!phones.isEmpty()) c.phones = phones;
                c.flags = flags & 0x1C;
                what = "sets contact " + c.email + ": group " + c.group + ", nick " + c.nick + ", flags " + hex(c.flags);
            }
        }
        print(u.email + " modify " + id + " (flags " + hex(flags) + "): " + (what == null ? "bad data" : what));
        s.send(0x101C, seq, new Out().i(what == null ? 1 : 0));
        if (c != null) sendStatus(u, online.get(c.email));
    }

    /** by authorizes email: email's entry for by loses server flag 1. */
    private void authorize(String by, String email) {
        User x = user(email);
        if (x == null) { print(by + " authorizes " + email + ": no such user"); return; }
        Contact c = find(x, by);
        if (c != null) c.serverFlags &= ~1;
        print(by + " authorizes " + x.email);
        Session xs = online.get(x.email);
        if (xs != null) {
            xs.send(0x1021, 0, new Out().s(by));
            if (users.containsKey(by)) sendStatus(users.get(by), xs);
        }
    }

    private void search(Session s, int seq, In in) {
        String[] f = new String[10];
        StringBuilder asked = new StringBuilder();
        while (in.more()) {
            int k = in.i();
            String v = in.s().trim();
            if (k >= 0 && k < f.length && !v.isEmpty()) { f[k] = v; asked.append(' ').append(k).append('=').append(v); }
        }
        if ("0".equals(f[9])) f[9] = null;
        List<String[]> rows = new ArrayList<String[]>();
        for (User u : users.values()) {
            int at = u.email.indexOf('@');
            String[] v = {u.email.substring(0, at), u.email.substring(at + 1), u.nick, u.first, u.last, u.sex,
                    u.birthday, u.phone, u.location};
            boolean ok = true;
            for (int k = 0; k < 6; k++) ok &= f[k] == null || v[k].equalsIgnoreCase(f[k]);
            int age = age(u.birthday);
            ok &= f[7] == null || age >= number(f[7]);
            ok &= f[8] == null || age <= number(f[8]) && age >= 0;
            ok &= f[9] == null || shown(u.email, s.user.email) != 0;
            if (ok) rows.add(v);
        }
        print(s.user.email + " searches" + asked + ": " + rows.size() + " found");
        Out o = new Out().i(rows.isEmpty() ? 0 : 1).i(FIELDS.length).i(50).i((int) (System.currentTimeMillis() / 1000));
        for (String n : FIELDS) o.s(n);
        for (String[] v : rows) for (String x : v) o.s(x);
        s.send(0x1028, seq, o);
    }

    private static int number(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; } }

    /** Age in years from YYYY-MM-DD, -1 when unknown. */
    private static int age(String birthday) {
        if (!birthday.matches("\\d{4}-.*")) return -1;
        Calendar now = Calendar.getInstance();
        String today = String.format("%02d-%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        int age = now.get(Calendar.YEAR) - number(birthday.substring(0, 4));
        return today.compareTo(birthday.substring(5)) < 0 ? age - 1 : age;
    }

    synchronized void disconnected(Session s) {
        s.close();
        sockets.remove(s);
        if (s.user != null && online.get(s.user.email) == s) {
            online.remove(s.user.email);
            print("disconnected: " + s.user.email);
            notifyWatchers(s.user);
        }
    }

    /** One console line, acting as the named user would; returns what it printed. */
    public String command(String line) {
        StringBuilder out = new StringBuilder();
        capture.set(out);
        try { console(line.trim()); } finally { capture.remove(); }
        return out.toString();
    }

    private synchronized void console(String line) {
        String[] a = line.split("\\s+", 4);
        String c = a[0];
        int n = line.isEmpty() ? 0 : a.length;
        User u = n > 1 ? user(a[1]) : null;
        String from = u != null ? u.email : n > 1 ? a[1] : null;
        if (c.matches("online|offline|authorize|mail") && n > 1 && u == null) {
            print("no such user: " + a[1]);
        } else if (c.equals("online") && (n == 2 || n == 3)) {
            Integer st = n == 3 ? parseStatus(a[2]) : Integer.valueOf(1);
            Session s = online.get(u.email);
            if (st == null) print(USAGE);
            else if (s != null && s.socket != null) print(u.email + " is connected from a client; use the client");
            else {
                if (s == null) online.put(u.email, s = new Session(null));
                s.user = u;
                s.status = st;
                print(u.email + " is " + statusName(st) + " (console)");
                for (Stored m : u.stored) print(m.from + " -> " + u.email + " (offline): " + describe(m.flags, m.text));
                u.stored.clear();
                notifyWatchers(u);
            }
        } else if (c.equals("offline") && n == 2) {
            Session s = online.get(u.email);
            if (s == null) print(u.email + " is not online");
            else if (s.socket != null) disconnected(s);
            else {
                online.remove(u.email);
                print(u.email + " goes offline (console)");
                notifyWatchers(u);
            }
        } else if (c.equals("msg") && n == 4) {
            route(from, a[2], 0, a[3], "");
        } else if (c.equals("typing") && n == 3) {
            route(from, a[2], 0x400, " ", "");
        } else if (c.equals("askauth") && n == 4) {
            Out o = new Out().i(2).s(u != null ? u.nick : from).s(a[3]);
            route(from, a[2], 8, Base64.getEncoder().encodeToString(o.b.toByteArray()), "");
        } else if (c.equals("authorize") && n == 3) {
            authorize(u.email, a[2]);
        } else if (c.equals("mail") && n == 4) {
            u.unread++;
            u.total++;
            print("mail to " + u.email + " from " + a[2] + ": " + a[3] + " (unread " + u.unread + ")");
            Session s = online.get(u.email);
            if (s != null) s.send(0x1048, 0, new Out().i(u.unread).s(a[2]).s(a[3])
                    .i((int) (System.currentTimeMillis() / 1000)).i(++mailId));
        } else {
            print(USAGE);
        }
    }

    /** online, away, invisible or a number (0x80000001 is invisible); null when none of them. */
    private static Integer parseStatus(String s) {
        int k = Arrays.asList("online", "away", "invisible").indexOf(s.toLowerCase());
        try { return k >= 0 ? new int[] {1, 2, 0x80000001}[k] : (int) (long) Long.decode(s); }
        catch (NumberFormatException e) { return null; }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java server.MailServer REDIRECT_PORT PROTOCOL_PORT [DATA_FILE]");
            System.exit(2);
        }
        MailServer server = new MailServer(args.length > 2 ? args[2] : "stubs/server/users.txt");
        server.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; )
            if (!line.trim().isEmpty()) server.command(line);
        while (true) Thread.sleep(60000); // stdin closed: keep serving
    }
}
