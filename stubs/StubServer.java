/*
 * StubServer: a stand-in for the data server that the niapijava library connects to,
 * for trying and testing the library here. It is not that server: it serves the catalog
 * file it is given, keeps one table in memory for each table of the catalog, and answers
 * what the client sends in the same framed text protocol (FS GS RS US, windows-1251).
 * It uses none of the library's classes, on the JDK alone.
 *
 * Start from the project's root:
 *   java stubs/StubServer.java [port=7777] [catalog=stubs/catalog.xml] [login=demo]
 *        [password=demo] [ping=10000] [partInsert=false]
 * port=0 takes a free port; either way the first line printed is "listening on N".
 * ping is the ping interval in milliseconds (0: no pings); partInsert=true announces part
 * inserts. Every message read and sent is printed, separators shown as <FS> <GS> <RS> <US>.
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StubServer {

    static final char FS = 0x1c, GS = 0x1d, RS = 0x1e, US = 0x1f;
    static final Charset CP1251 = Charset.forName("windows-1251");
    // the stub's own address name, sent with status 201 and used as sender of addressed messages
    static final String ADDRESS = "stub";

    static class Table {
        String name;
        boolean addressed;
        Set<Integer> fields = new TreeSet<>();
        Map<Long, Map<Integer, String>> rows = new LinkedHashMap<>();
        long nextId = 1;
    }

    // an update filter of one connection: id, AND or OR, one condition
    static class UpdateFilter {
        String id;
        boolean and;
        int field;
        char sign;
        String value;
    }

    static Map<String, String> settings = new HashMap<>();
    static Map<String, Table> tables = new HashMap<>();
    static Map<String, Table> transactions = new HashMap<>();
    static List<Connection> connections = new CopyOnWriteArrayList<>();
    static ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    static byte[] catalogXml;
    static String catalogVersion;
    static int addressedCount = 0;

    public static void main(String[] args) throws Exception {
        settings.put("port", "7777");
        settings.put("catalog", "stubs/catalog.xml");
        settings.put("login", "demo");
        settings.put("password", "demo");
        settings.put("ping", "10000");
        settings.put("partInsert", "false");
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0 || !settings.containsKey(arg.substring(0, eq))) {
                throw new IllegalArgumentException("expected one of " + settings.keySet() + " as name=value: " + arg);
            }
            settings.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        loadCatalog();
        ServerSocket server = new ServerSocket(Integer.parseInt(settings.get("port")), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + server.getLocalPort());
        for (int n = 1; ; n++) {
            Connection connection = new Connection(server.accept(), n);
            connections.add(connection);
            new Thread(connection::run, "connection " + n).start();
        }
    }

    static void loadCatalog() throws Exception {
        catalogXml = Files.readAllBytes(Paths.get(settings.get("catalog")));
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(catalogXml)).getDocumentElement();
        catalogVersion = root.getAttribute("ver");
        readTables(root, "tables", tables);
        readTables(root, "transactions", transactions);
    }

    static void readTables(Element root, String section, Map<String, Table> into) {
        for (Element list : children(root)) {
            if (!list.getTagName().equals(section)) continue;
            for (Element element : children(list)) {
                Table table = new Table();
                table.name = element.getTagName().toUpperCase();
                table.addressed = element.getAttribute("addressed").equals("1");
                for (Element part : children(element)) {
                    if (!part.getTagName().equals("struct")) continue;
                    for (Element field : children(part)) table.fields.add(Integer.parseInt(field.getAttribute("num")));
                }
                into.put(table.name, table);
            }
        }
    }

    static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) result.add((Element) n);
        }
        return result;
    }

    static String show(String message) {
        return message.replace("" + FS, "<FS>").replace("" + GS, "<GS>").replace("" + RS, "<RS>").replace("" + US, "<US>");
    }

    static String[] split(String s, char separator) {
        return s.split(String.valueOf(separator), -1);
    }

    // = ! < [ > ]: compared as numbers when both sides are numbers, else as text
    static boolean matches(Map<Integer, String> row, int field, char sign, String argument) {
        String value = row.getOrDefault(field, "");
        int c;
        try {
            c = Double.compare(Double.parseDouble(value), Double.parseDouble(argument));
        } catch (NumberFormatException e) {
            c = value.compareTo(argument);
        }
        switch (sign) {
            case '=': return c == 0;
            case '!': return c != 0;
            case '<': return c < 0;
            case '[': return c <= 0;
            case '>': return c > 0;
            case ']': return c >= 0;
            default: throw new IllegalArgumentException("unknown condition " + sign);
        }
    }

    static String fields(Map<Integer, String> row, Set<Integer> only) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, String> e : new TreeMap<>(row).entrySet()) {
            if (only == null || only.isEmpty() || only.contains(e.getKey())) {
                sb.append(RS).append(e.getKey()).append(US).append(e.getValue());
            }
        }
        return sb.toString();
    }

    // an insert (2 or 5), a modify (3), a delete (1) or a clear (4) of a table, sent to each subscribed connection
    static void publish(Table table, String code, Long id, Map<Integer, String> row) {
        for (Connection c : connections) {
            if (!c.subscribed.contains(table.name)) continue;
            String message = code + GS + table.name;
            if (row != null) {
                if (!c.passes(table.name, row)) continue;
                message += "" + US + id + fields(row, c.views.get(table.name));
            } else if (id != null) {
                message += "" + US + id;
            }
            c.sendAbout(table, message);
        }
    }

    static class Connection {
        Socket socket;
        int number;
        OutputStream out;
        boolean loggedIn;
        int pings = 0;
        ScheduledFuture<?> ping;
        Set<String> subscribed = ConcurrentHashMap.newKeySet();
        Map<String, List<UpdateFilter>> filters = new ConcurrentHashMap<>();
        Map<String, Set<Integer>> views = new ConcurrentHashMap<>();

        Connection(Socket socket, int number) throws IOException {
            this.socket = socket;
            this.number = number;
            this.out = socket.getOutputStream();
        }

        void print(String text) {
            System.out.println("#" + number + " " + text);
        }

        synchronized void send(String message) {
            print("out " + show(FS + message + FS));
            try {
                out.write((FS + message + FS).getBytes(CP1251));
                out.flush();
            } catch (IOException e) {
                print("send failed: " + e);
            }
        }

        // what concerns an addressed table goes out wrapped in 500, with flag 1 (not crypted)
        void sendAbout(Table table, String message) {
            if (table.addressed) {
                send("500" + GS + ADDRESS + US + ADDRESS + "." + settings.get("login") + US + (++addressedCount) + GS + "1" + GS + message);
            } else {
                send(message);
            }
        }

        void run() {
            send("200" + GS + "2004");
            int interval = Integer.parseInt(settings.get("ping"));
            if (interval > 0) {
                ping = timer.scheduleAtFixedRate(() -> send("100" + GS + "50" + US + (++pings)), interval, interval, TimeUnit.MILLISECONDS);
            }
            try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
                ByteArrayOutputStream frame = null;
                int b;
                while ((b = in.read()) != -1) {
                    if (b != FS) {
                        if (frame != null) frame.write(b);
                    } else if (frame == null) {
                        frame = new ByteArrayOutputStream();
                    } else {
                        String message = new String(frame.toByteArray(), CP1251);
                        frame = null;
                        print("in  " + show(FS + message + FS));
                        synchronized (StubServer.class) {
                            handle(message);
                        }
                    }
                }
            } catch (Exception e) {
                print("failed: " + e);
            } finally {
                if (ping != null) ping.cancel(false);
                connections.remove(this);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                print("closed");
            }
        }

        void handle(String message) throws Exception {
            String[] groups = split(message, GS);
            String code = groups[0];
            if (code.equals("500")) {
                // FS 500 GS sender US path US number GS flag GS inner message FS
                String[] parts = message.split(String.valueOf(GS), 4);
                if (parts.length == 4 && parts[2].equals("1")) {
                    handle(parts[3]);
                } else {
                    print("addressed message refused: only flag 1 (not crypted) is served");
                }
                return;
            }
            if (!loggedIn && !code.equals("100")) {
                print("ignored before login");
                return;
            }
            String[] head = groups.length > 1 ? split(split(groups[1], RS)[0], US) : new String[]{""};
            Table table = tables.get(head[0].toUpperCase());
            switch (code) {
                case "100":
                    command(head);
                    return;
                case "200":
                    return;
                case "120":
                case "130":
                    read(code, groups, head, table);
                    return;
            }
            Table transaction = transactions.get(head[0].toUpperCase());
            if (code.equals("2") && transaction != null) {
                execute(transaction, groups[1]);
                return;
            }
            if (table == null) {
                print("unknown table or message, not handled");
                return;
            }
            switch (code) {
                case "2": {
                    Map<Integer, String> row = values(groups[1]);
                    long id = table.nextId++;
                    row.put(0, String.valueOf(id));
                    table.rows.put(id, row);
                    publish(table, settings.get("partInsert").equals("true") ? "5" : "2", id, row);
                    break;
                }
                case "3": {
                    long id = Long.parseLong(head[1]);
                    Map<Integer, String> row = table.rows.get(id);
                    if (row == null) {
                        print("no row " + id);
                        break;
                    }
                    row.putAll(values(groups[1]));
                    row.put(0, String.valueOf(id));
                    publish(table, "3", id, row);
                    break;
                }
                case "1": {
                    long id = Long.parseLong(head[1]);
                    if (table.rows.remove(id) != null) publish(table, "1", id, null);
                    else print("no row " + id);
                    break;
                }
                case "4":
                    table.rows.clear();
                    publish(table, "4", null, null);
                    break;
                case "106":
                    subscribed.add(table.name);
                    break;
                case "103":
                    subscribed.remove(table.name);
                    break;
                case "122": {
                    // GS table US filter id US request id US AND|OR GS sign RS field US value
                    UpdateFilter filter = new UpdateFilter();
                    filter.id = head[1];
                    filter.and = head[3].equalsIgnoreCase("AND");
                    String[] condition = split(groups[2], RS);
                    filter.sign = condition[0].charAt(0);
                    filter.field = Integer.parseInt(split(condition[1], US)[0]);
                    filter.value = split(condition[1], US)[1];
                    List<UpdateFilter> list = filters.computeIfAbsent(table.name, k -> new ArrayList<>());
                    list.removeIf(f -> f.id.equals(filter.id));
                    list.add(filter);
                    break;
                }
                case "123": {
                    List<UpdateFilter> list = filters.get(table.name);
                    if (list != null) list.removeIf(f -> f.id.equals(head[1]));
                    break;
                }
                case "121": {
                    Set<Integer> view = new TreeSet<>();
                    String[] records = split(groups[1], RS);
                    for (int i = 1; i < records.length; i++) view.add(Integer.parseInt(records[i]));
                    if (view.isEmpty()) {
                        views.remove(table.name);
                    } else {
                        view.add(0);
                        views.put(table.name, view);
                    }
                    break;
                }
                default:
                    print("message not handled");
            }
        }

        // 100: GS code US arguments
        void command(String[] units) throws IOException {
            if (units[0].equals("1")) {
                if (units.length == 3 && units[1].equals(settings.get("login")) && units[2].equals(settings.get("password"))) {
                    loggedIn = true;
                    send("200" + GS + "1");
                    send("200" + GS + "101" + US + "session-" + number);
                    send("200" + GS + "201" + US + ADDRESS);
                } else {
                    send("200" + GS + "2" + US + "wrong login or password");
                    socket.shutdownOutput();
                }
            } else if (units[0].equals("54") && settings.get("partInsert").equals("true")) {
                send("200" + GS + "54");
            }
        }

        // 120 (answered with 220) and 130 (answered with 230):
        // GS table US request id [RS field]... [GS [RS field US sign value]...]
        void read(String code, String[] groups, String[] head, Table table) throws Exception {
            String reply = (code.equals("120") ? "220" : "230") + GS + head[0] + US + head[1];
            Set<Integer> wanted = new TreeSet<>();
            String[] records = split(groups[1], RS);
            for (int i = 1; i < records.length; i++) wanted.add(Integer.parseInt(records[i]));
            List<String[]> conditions = new ArrayList<>();
            if (groups.length > 2) {
                String[] parts = split(groups[2], RS);
                for (int i = 1; i < parts.length; i++) conditions.add(split(parts[i], US));
            }
            if (code.equals("120") && head[0].equals("CATALOG") && head[1].equals("0")) {
                sendCatalog(conditions);
                return;
            }
            if (table == null) {
                print("unknown table, not handled");
                return;
            }
            StringBuilder rows = new StringBuilder();
            for (Map<Integer, String> row : table.rows.values()) {
                boolean all = true;
                for (String[] c : conditions) {
                    all &= matches(row, Integer.parseInt(c[0]), c[1].charAt(0), c[1].substring(1));
                }
                if (all) rows.append(GS).append(fields(row, wanted));
            }
            if (rows.length() > 0) sendAbout(table, reply + rows);
            sendAbout(table, reply);
        }

        // the catalog goes out when the client's version (condition on field 2 with '!') differs:
        // Base64 of MD5 (16 bytes), length (4 bytes big-endian), deflated XML, in field 4 of the rows
        void sendCatalog(List<String[]> conditions) throws Exception {
            String clientVersion = null;
            for (String[] c : conditions) {
                if (c[0].equals("2") && c[1].startsWith("!")) clientVersion = c[1].substring(1);
            }
            String reply = "220" + GS + "CATALOG" + US + "0";
            if (!catalogVersion.equals(clientVersion)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bytes);
                data.write(MessageDigest.getInstance("MD5").digest(catalogXml));
                data.writeInt(catalogXml.length);
                DeflaterOutputStream zip = new DeflaterOutputStream(data);
                zip.write(catalogXml);
                zip.finish();
                data.flush();
                String base64 = Base64.getEncoder().encodeToString(bytes.toByteArray());
                StringBuilder rows = new StringBuilder();
                for (int i = 0; i < base64.length(); i += 512) {
                    rows.append(GS).append(RS).append(4).append(US).append(base64, i, Math.min(base64.length(), i + 512));
                }
                send(reply + rows);
            }
            send(reply);
        }

        // GS name US record id (RS field US value)...: the fields after the head
        Map<Integer, String> values(String group) {
            Map<Integer, String> row = new TreeMap<>();
            String[] records = split(group, RS);
            for (int i = 1; i < records.length; i++) {
                String[] units = split(records[i], US);
                row.put(Integer.parseInt(units[0]), units[1]);
            }
            return row;
        }

        void execute(Table transaction, String group) {
            Map<Integer, String> row = values(group);
            for (Integer field : row.keySet()) {
                if (!transaction.fields.contains(field)) {
                    print("transaction " + transaction.name + " refused: no field " + field);
                    return;
                }
            }
            print("transaction " + transaction.name + " executed: " + row);
        }

        // the update filters of a table hold, taken in order, each joined to the ones before by its AND or OR
        boolean passes(String table, Map<Integer, String> row) {
            Boolean result = null;
            for (UpdateFilter f : filters.getOrDefault(table, new ArrayList<>())) {
                boolean m = matches(row, f.field, f.sign, f.value);
                result = result == null ? m : f.and ? result && m : result || m;
            }
            return result == null || result;
        }
    }
}
