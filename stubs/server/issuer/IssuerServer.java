/*
 * Stand-in for the card issuer's activation routing and activation servers, for tests and local
 * runs only. A small SOAP 1.1 server over HTTPS that answers the methods the app calls from an
 * accounts file, issuing tickets, seeds, templates and images itself and keeping them in memory.
 */
package issuer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every path answers: GET with a short text, POST with a SOAP reply
 * {@code <{Method}Response><{Method}Result><Field>value</Field>...</{Method}Result></{Method}Response>}.
 * StatusCode "0" is success. An unknown method or a malformed request gets a SOAP Fault (HTTP 500).
 */
public class IssuerServer {

    static final String NAMESPACE = "http://apps.example/clientappservices/";
    static final String ACTIVATION_URL = "https://apps.example/clientappservices/ClientAppService.svc";
    static final String APPS_URL = "https://apps.example/";
    /** Months an account runs from activation (the seed's accountMonths). */
    static final int ACCOUNT_MONTHS = 24;
    static final String MAX_APP_FAILURES = "3";
    static final String CARD = "01";
    static final String ID = "02";
    static final String CARD_BIN = "453201";
    static final String ID_BIN = "900201";
    /** Account states the accounts file may hold, with the message AccountCheckRequest gives. */
    static final Map<Integer, String> STATES = new LinkedHashMap<Integer, String>();

    static {
        STATES.put(0, "Account active");
        STATES.put(518, "An update is ready for your account");
        STATES.put(502, "Account blocked. Please contact support");
        STATES.put(503, "Account suspended. Please contact support");
        STATES.put(505, "Account closed. Please contact support");
    }

    /** One line of the accounts file, and what activation made for it. */
    private static final class Account {
        final String code;
        final String holder;
        final String institution;
        int state;
        String accountNumber;
        int revision;

        Account(String code, String holder, String institution, int state) {
            this.code = code;
            this.holder = holder;
            this.institution = institution;
            this.state = state;
        }

        boolean isCard() {
            return product(code).equals(CARD);
        }

        boolean isActivated() {
            return accountNumber != null;
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** Ticket to activation code, from step one until step two uses it up. */
    private final Map<String, String> tickets = new HashMap<String, String>();
    private final Set<String> accountNumbers = new HashSet<String>();

    private IssuerServer(int port, Path keyStore, char[] password, Path accounts) throws Exception {
        loadAccounts(accounts);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "issuer-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the loopback address at port (0 picks a free port) with the key in a PKCS12 store. */
    public static IssuerServer start(int port, Path keyStore, char[] password, Path accounts) throws Exception {
        return new IssuerServer(port, keyStore, password, accounts);
    }

    /**
     * Starts from system properties: mpay.soap.port (443), issuer.keystore
     * (target/issuer/server.p12), issuer.accounts (stubs/server/accounts.csv); password "changeit".
     */
    public static IssuerServer start() throws Exception {
        return start(Integer.parseInt(System.getProperty("mpay.soap.port", "443")),
                Paths.get(System.getProperty("issuer.keystore", "target/issuer/server.p12")),
                "changeit".toCharArray(),
                Paths.get(System.getProperty("issuer.accounts", "stubs/server/accounts.csv")));
    }

    /** The port it listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start().port());
    }

    // ---- accounts file ----

    /** Lines starting with '#' and blank lines are skipped; the first other line is the header. */
    private void loadAccounts(Path file) throws IOException {
        boolean header = true;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            if (header) {
                header = false;
                continue;
            }
            String[] f = line.split(",", -1);
            if (f.length != 4) {
                throw new IOException("Expected 4 fields in " + file + ": " + line);
            }
            String code = normalise(f[0]);
            int state = Integer.parseInt(f[3].trim());
            if (code.length() != 16 || !STATES.containsKey(state)
                    || !(product(code).equals(CARD) || product(code).equals(ID))) {
                throw new IOException("Bad account in " + file + ": " + line);
            }
            accounts.put(code, new Account(code, f[1].trim(), f[2].trim(), state));
        }
    }

    private static String normalise(String code) {
        return code == null ? "" : code.replace("-", "").trim().toUpperCase(Locale.ROOT);
    }

    private static String product(String code) {
        return code.length() < 8 ? "" : code.substring(6, 8);
    }

    private Account find(String code) {
        return accounts.get(normalise(code));
    }

    // ---- methods ----

    private synchronized Map<String, String> dispatch(String method, Map<String, String> p) throws Exception {
        switch (method) {
            case "LocateActivationServer": return locate(p);
            case "ActivationStepOneRequest": return stepOne(p);
            case "MultiActivationStepOneRequest": return multiStepOne(p);
            case "MultiActivationStepTwoRequest": return multiStepTwo(p);
            case "ActivationStepThreeRequest": return stepThree(p);
            case "AccountCheckRequest": return accountCheck(p);
            default: return null;
        }
    }

    private static Map<String, String> status(int code, String message) {
        Map<String, String> reply = new LinkedHashMap<String, String>();
        reply.put("StatusCode", String.valueOf(code));
        reply.put("StatusMessage", message);
        return reply;
    }

    private static Map<String, String> notFound() {
        return status(101, "Activation code not found");
    }

    private Map<String, String> locate(Map<String, String> p) {
        if (find(p.get("ActivationCode")) == null) {
            return notFound();
        }
        Map<String, String> reply = status(0, "Activation server located");
        reply.put("ACTIVATION_URL", ACTIVATION_URL);
        return reply;
    }

    private Map<String, String> stepOne(Map<String, String> p) {
        Account account = find(p.get("ActivationCode"));
        if (account == null) {
            return notFound();
        }
        Map<String, String> reply = status(0, "Activation ticket issued");
        reply.put("ActivationTicket", ticket(account));
        reply.put("InstitutionName", account.institution);
        return reply;
    }

    private Map<String, String> multiStepOne(Map<String, String> p) {
        Account primary = find(p.get("PrimaryActivationCode"));
        if (primary == null) {
            return notFound();
        }
        if (!primary.isCard()) {
            return status(106, "Activation code does not match the product");
        }
        Account secondary = null;
        if (given(p.get("SecondaryActivationCode"))) {
            secondary = find(p.get("SecondaryActivationCode"));
            if (secondary == null) {
                return notFound();
            }
            if (secondary.isCard()) {
                return status(106, "Activation code does not match the product");
            }
        }
        Map<String, String> reply = status(0, "Activation tickets issued");
        reply.put("PrimaryActivationTicket", ticket(primary));
        reply.put("PrimaryInstitutionName", primary.institution);
        if (secondary != null) {
            reply.put("SecondaryActivationTicket", ticket(secondary));
            reply.put("SecondaryInstitutionName", secondary.institution);
        }
        return reply;
    }

    private Map<String, String> multiStepTwo(Map<String, String> p) throws IOException {
        Account primary = useTicket(p.get("PrimaryActivationTicket"));
        if (primary == null) {
            return status(102, "Invalid activation ticket");
        }
        Map<String, String> reply = status(0, "Activation complete");
        reply.put("EncoderToken", hex(16));
        reply.put("IssuerName", primary.institution);
        reply.put("ImageOne", background(primary, 1));
        reply.put("IconOne", icon(primary, 1));
        reply.put("IconTwo", icon(primary, 2));
        reply.put("SeedData", activate(primary));
        reply.put("MaxAppFailures", MAX_APP_FAILURES);
        reply.put("ReActivationURL", APPS_URL + "clientappservices/ReActivation.svc");
        reply.put("DecoderURL", APPS_URL + "clientappservices/Decoder.svc");
        reply.put("EncoderURL", APPS_URL + "clientappservices/Encoder.svc");
        reply.put("ManagementURL", APPS_URL + "management/");
        reply.put("ImagesURL", APPS_URL + "images/");
        reply.put("Height", p.get("Height"));
        reply.put("Width", p.get("Width"));
        reply.put("PrimaryXmlData", template(primary.holder, primary.institution, primary.revision));
        if (given(p.get("SecondaryActivationTicket"))) {
            Account secondary = useTicket(p.get("SecondaryActivationTicket"));
            if (secondary == null) {
                reply.put("SecondaryStatusCode", "102");
                reply.put("SecondaryStatusMessage", "Invalid activation ticket");
            } else {
                reply.put("SecondaryStatusCode", "0");
                reply.put("SecondaryStatusMessage", "Activation complete");
                reply.put("SecondarySeedData", activate(secondary));
                reply.put("SecondaryImageOne", background(secondary, 1));
                reply.put("SecondaryIconOne", icon(secondary, 1));
                reply.put("SecondaryIconTwo", icon(secondary, 2));
                reply.put("SecondaryXmlData", template(secondary.holder, secondary.institution, secondary.revision));
            }
        }
        return reply;
    }

    private Map<String, String> stepThree(Map<String, String> p) throws IOException {
        Account account = find(p.get("ActivationCode"));
        if (account == null) {
            return notFound();
        }
        if (!account.isActivated()) {
            return status(103, "Account not activated");
        }
        account.revision++;
        Map<String, String> reply = status(0, "Account updated");
        reply.put("IconOne", icon(account, 1));
        reply.put("IconTwo", icon(account, 2));
        reply.put("BackgroundImage", background(account, account.revision));
        reply.put("XmlTemplate", template(account.holder, account.institution, account.revision));
        if (account.state == 518) {
            account.state = 0;
        }
        return reply;
    }

    private Map<String, String> accountCheck(Map<String, String> p) {
        Account account = find(p.get("ActivationCode"));
        if (account == null) {
            return notFound();
        }
        if (!account.isActivated()) {
            return status(103, "Account not activated");
        }
        if (!account.accountNumber.equals(p.get("MiriAccountNumber") == null ? "" : p.get("MiriAccountNumber").trim())) {
            return status(104, "Account number does not match");
        }
        return status(account.state, STATES.get(account.state));
    }

    /** A value the app really sent: not null, blank or the text "NULL". */
    private static boolean given(String value) {
        return value != null && !value.trim().isEmpty() && !value.trim().equals("NULL");
    }

    private String ticket(Account account) {
        String ticket = hex(16);
        tickets.put(ticket, account.code);
        return ticket;
    }

    private Account useTicket(String ticket) {
        String code = ticket == null ? null : tickets.remove(ticket.trim());
        return code == null ? null : accounts.get(code);
    }

    /** Gives the account a new account number and seed; returns the seed as sent (Base64). */
    private String activate(Account account) {
        String number;
        do {
            number = String.valueOf(1000000 + random.nextInt(9000000));
        } while (!accountNumbers.add(number));
        long now = System.currentTimeMillis();
        account.accountNumber = number;
        account.revision = 1;
        return makeSeed(random, now, ACCOUNT_MONTHS, number, account.isCard() ? CARD_BIN : ID_BIN);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        }
        return s.toString();
    }

    // ---- seed ----

    /**
     * The SeedData for one account: Base64 (no line breaks) of 992 ASCII digits and characters,
     * [0,13) start ms, [13,26) embedded ms, [26,28) seed version "01", [28,31) issuer,
     * [31,41) expiry MM/dd/yyyy (last day of the month months ahead), [41,51) comboLockKey1,
     * [51,951) digitArrayTable (90 permutations of 0-9), [951,958) account number,
     * [958,968) comboLockKey2, [968,978) randomizerKeyValue, [978,984) BIN, [984,987) accountMan,
     * [987,989) months, [989,992) CVV. Everything not given is drawn from random, in that order.
     */
    public static String makeSeed(Random random, long startMillis, int months, String accountNumber, String bin) {
        if (months < 0 || months > 36 || startMillis < 0 || startMillis > 9999999999999L
                || !accountNumber.matches("[0-9]{7}") || !bin.matches("[0-9]{6}")) {
            throw new IllegalArgumentException("Bad seed input");
        }
        StringBuilder s = new StringBuilder(992);
        s.append(String.format(Locale.ROOT, "%013d", startMillis));
        s.append(String.format(Locale.ROOT, "%013d", startMillis));
        s.append("01");
        s.append(digits(random, 3));
        s.append(expiry(startMillis, months));
        s.append(digits(random, 10));
        for (int row = 0; row < 90; row++) {
            int[] digits = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
            for (int i = 9; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int t = digits[i];
                digits[i] = digits[j];
                digits[j] = t;
            }
            for (int d : digits) {
                s.append(d);
            }
        }
        s.append(accountNumber);
        s.append(digits(random, 10));
        s.append(digits(random, 10));
        s.append(bin);
        s.append(digits(random, 3));
        s.append(String.format(Locale.ROOT, "%02d", months));
        s.append(digits(random, 3));
        if (s.length() != 992) {
            throw new IllegalStateException("Seed length " + s.length());
        }
        return Base64.getEncoder().encodeToString(s.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static String digits(Random random, int count) {
        StringBuilder s = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    /** Last day of the month that lies months after startMillis (local time), as MM/dd/yyyy. */
    static String expiry(long startMillis, int months) {
        LocalDate date = Instant.ofEpochMilli(startMillis).atZone(ZoneId.systemDefault()).toLocalDate().plusMonths(months);
        date = date.withDayOfMonth(date.lengthOfMonth());
        return date.format(DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.ROOT));
    }

    // ---- template and images ----

    /**
     * The page template: {@code <product UserFullName="First+Last" Revision="n">} with one element
     * per page (Welcome, Password, Primary, QRCode, SelectPayment, Support, Panel1, Panel2), each
     * naming its background image and holding its HTML in CDATA. Only Primary and QRCode carry the
     * mirivar fields.
     */
    public static String template(String holder, String institution, int revision) {
        String who = html(holder);
        String bank = html(institution);
        String fields = "<p>Number: <mirivar datafield=\"MiriNumber\"></mirivar></p>"
                + "<p>Security code: <mirivar datafield=\"MiriCVV\"></mirivar></p>"
                + "<p>Valid thru: <mirivar datafield=\"MiriExpireDate\"></mirivar></p>";
        StringBuilder x = new StringBuilder();
        x.append("<product UserFullName=\"").append(html(holder.trim().replace(' ', '+')))
                .append("\" Revision=\"").append(revision).append("\">");
        page(x, "Welcome", "Image1", "<h2>Welcome, " + who + "</h2><p>Your " + bank
                + " account is ready.</p><p>Template revision " + revision + "</p>");
        page(x, "Password", "DefaultImage", "<p>" + bank + "</p><p>Enter your password to continue.</p>");
        page(x, "Primary", "Image1", "<p>" + bank + "</p><img src=\"[MiriImage,ICON1]\"/>" + fields);
        page(x, "QRCode", "DefaultImage", "<p>Show this code to pay.</p>" + fields);
        page(x, "SelectPayment", "DefaultImage", "<p>Choose a single, recurring or NFC payment.</p>");
        page(x, "Support", "DefaultImage", "<p>For help with your account, contact " + bank + " support.</p>");
        page(x, "Panel1", "DefaultImage", "<p>Each payment number works once and then expires.</p>");
        page(x, "Panel2", "Image1", "<p>" + who + ", keep your password to yourself.</p>");
        return x.append("</product>").toString();
    }

    private static void page(StringBuilder x, String name, String image, String html) {
        x.append('<').append(name).append(" image=\"").append(image).append("\"><![CDATA[")
                .append(html).append("]]></").append(name).append('>');
    }

    /** Escapes for HTML text and attribute values; also keeps "]]>" out of CDATA. */
    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Background 254x160: blue for a card, green for an ID, a little lighter each revision. */
    private static String background(Account account, int revision) throws IOException {
        int base = account.isCard() ? 0x1F4E8C : 0x2E7D32;
        int shift = 12 * (revision - 1);
        int rgb = 0;
        for (int channel = 16; channel >= 0; channel -= 8) {
            rgb = (rgb << 8) | ((((base >> channel) & 0xff) + shift) % 256);
        }
        return png(254, 160, rgb);
    }

    /** Icons 64x64: orange and white for a card, teal and white-grey for an ID. */
    private static String icon(Account account, int which) throws IOException {
        if (account.isCard()) {
            return png(64, 64, which == 1 ? 0xF2A900 : 0xFAFAFA);
        }
        return png(64, 64, which == 1 ? 0x00897B : 0xECEFF1);
    }

    /** A solid-colour PNG as Base64. */
    static String png(int width, int height, int rgb) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // ---- HTTP and SOAP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (method.equals("GET") || method.equals("HEAD")) {
                send(exchange, 200, "text/plain; charset=utf-8",
                        "Issuer stand-in: POST SOAP 1.1 requests to any path.\n", method.equals("HEAD"));
            } else if (method.equals("POST")) {
                byte[] body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = in.readAllBytes();
                }
                answer(exchange, body);
            } else {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD, POST");
                send(exchange, 405, "text/plain; charset=utf-8", "Method not allowed\n", false);
            }
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, byte[] body) throws IOException {
        Element call;
        Map<String, String> params = new LinkedHashMap<String, String>();
        try {
            call = parse(body);
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    params.put(localName(n), n.getTextContent());
                }
            }
        } catch (Exception e) {
            fault(exchange, "soap:Client", "Malformed SOAP request: " + e.getMessage());
            return;
        }
        String method = localName(call);
        Map<String, String> reply;
        try {
            reply = dispatch(method, params);
        } catch (Exception e) {
            fault(exchange, "soap:Server", "Server error: " + e);
            return;
        }
        if (reply == null) {
            fault(exchange, "soap:Client", "Unknown method: " + method);
            return;
        }
        StringBuilder x = new StringBuilder(envelopeStart());
        x.append('<').append(method).append("Response xmlns=\"").append(NAMESPACE).append("\"><")
                .append(method).append("Result>");
        for (Map.Entry<String, String> field : reply.entrySet()) {
            if (field.getValue() != null) {
                x.append('<').append(field.getKey()).append('>').append(xml(field.getValue()))
                        .append("</").append(field.getKey()).append('>');
            }
        }
        x.append("</").append(method).append("Result></").append(method).append("Response>");
        x.append("</soap:Body></soap:Envelope>");
        send(exchange, 200, "text/xml; charset=utf-8", x.toString(), false);
    }

    private static String envelopeStart() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    }

    private static void fault(HttpExchange exchange, String code, String message) throws IOException {
        String x = envelopeStart() + "<soap:Fault><faultcode>" + code + "</faultcode><faultstring>"
                + xml(message) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
        send(exchange, 500, "text/xml; charset=utf-8", x, false);
    }

    private static void send(HttpExchange exchange, int status, String type, String text, boolean head)
            throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** The method element: the first element child of the envelope's Body. */
    private static Element parse(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Element soapBody = firstElement(document.getDocumentElement(), "Body");
        Element call = soapBody == null ? null : firstElement(soapBody, null);
        if (call == null) {
            throw new IOException("no method in the SOAP Body");
        }
        return call;
    }

    private static Element firstElement(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(n)))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String localName(Node node) {
        String name = node.getLocalName();
        if (name == null) {
            name = node.getNodeName();
            name = name.substring(name.indexOf(':') + 1);
        }
        return name;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
