package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for the endpoints controlled over SSH, which cannot be had here: a Lifesize (Room,
 * Express, Team) answering the commands that LifesizeNativeSshDispatcher runs on exec channels, and
 * a Cisco IX with the shell commands (call start, call end, call state) that CiscoIxSshSoapDispatcher
 * types at its prompt, and the SOAP calendar service (SendCalendarDisplay at
 * /cgi-bin/tbcss/CalendarService) that it pushes bookings to. Each keeps the call, the microphone's
 * mute and the bookings from what it receives, and checks the username and password (SSH password
 * authentication; the SOAP Authentication header, whose password is Base64).
 *
 * <pre>java -cp "target/test-classes:target/classes:target/test-lib/*" standin.SshDevicesStandIn [lifesizePort [ciscoIxSoapPort [username password]]]</pre>
 * The Cisco IX's SSH port is 22, which its dispatcher always uses (run as root).
 */
public class SshDevicesStandIn {

    public static void main(String[] args) throws Exception {
        String username = args.length > 3 ? args[2] : "admin";
        String password = args.length > 3 ? args[3] : "device-pw";
        Lifesize lifesize = new Lifesize(args.length > 0 ? Integer.parseInt(args[0]) : 8122, username, password);
        CiscoIx ciscoIx = new CiscoIx(22, args.length > 1 ? Integer.parseInt(args[1]) : 8081, username, password);
        lifesize.start();
        ciscoIx.start();
        System.out.println("Lifesize SSH on 127.0.0.1:" + lifesize.getSshPort());
        System.out.println("Cisco IX SSH on 127.0.0.1:22, calendar service on 127.0.0.1:" + ciscoIx.getSoapPort());
    }

    /**
     * An SSH device: its call, microphone and bookings as the commands it received left them.
     */
    public abstract static class Device extends DeviceState {
        final SshServer ssh = SshServer.setUpDefaultServer();
        final String username;
        final String password;

        Device(int sshPort, String username, String password) {
            this.username = username;
            this.password = password;
            ssh.setHost("127.0.0.1");
            ssh.setPort(sshPort);
            ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
            ssh.setPasswordAuthenticator((user, pass, session) -> username.equals(user) && password.equals(pass));
        }

        public void start() throws IOException {
            ssh.start();
        }

        public void stop() throws IOException {
            ssh.stop(true);
        }

        public int getSshPort() {
            return ssh.getPort();
        }

        /**
         * The device's answer to one command line.
         */
        abstract String answer(String command);
    }

    /**
     * A command line run on an exec channel, or the shell, which answers each line it reads after
     * a prompt.
     */
    static class DeviceCommand implements Command, Runnable {
        private final Device device;
        private final String command;
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        DeviceCommand(Device device, String command) {
            this.device = device;
            this.command = command;
        }

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment environment) {
            new Thread(this, "device command").start();
        }

        @Override
        public void run() {
            try {
                if (command != null) {
                    write(device.answer(command));
                } else {
                    write("IX shell\r\n" + device.username + "> ");
                    BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    for (String line; (line = lines.readLine()) != null;) {
                        if (line.trim().equals("exit")) {
                            break;
                        }
                        write(device.answer(line.trim()) + device.username + "> ");
                    }
                }
                exit.onExit(0);
            } catch (IOException e) {
                exit.onExit(1, e.toString());
            }
        }

        private void write(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }

    /**
     * Lifesize Room, Express or Team: one command per exec channel.
     */
    public static class Lifesize extends Device {

        public Lifesize(int sshPort, String username, String password) {
            super(sshPort, username, password);
            ssh.setCommandFactory((channel, command) -> new DeviceCommand(this, command));
        }

        @Override
        String answer(String command) {
            String[] words = command.split("\\s+");
            if (command.equals("control wakeup")) {
                return "ok,00\n";
            } else if (command.startsWith("control call dial -p ") && words.length == 6) {
                dialed(words[5]);
                return "ok,00\n";
            } else if (command.equals("control call hangup -a")) {
                inCall = false;
                return "ok,00\n";
            } else if (command.equals("status call active")) {
                return (inCall ? "1,Connected," + dialed + "\n" : "") + "ok,00\n";
            } else if (command.equals("get audio mute")) {
                return (muted ? "on" : "off") + "\nok,00\n";
            } else if (command.equals("set audio mute on") || command.equals("set audio mute off")) {
                muted = command.endsWith("on");
                return "ok,00\n";
            }
            return "error,01\n";
        }
    }

    /**
     * Cisco IX: call commands at its SSH shell's prompt, and the SOAP calendar service.
     */
    public static class CiscoIx extends Device {
        private final HttpServer soap;
        public final List<String> bookings = Collections.synchronizedList(new ArrayList<>());

        public CiscoIx(int sshPort, int soapPort, String username, String password) throws IOException {
            super(sshPort, username, password);
            ssh.setShellFactory(channel -> new DeviceCommand(this, null));
            soap = HttpServer.create(new InetSocketAddress("127.0.0.1", soapPort), 0);
            soap.createContext("/cgi-bin/tbcss/CalendarService", exchange -> {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String response;
                try {
                    response = sendCalendarDisplay(body);
                } catch (Exception e) {
                    response = null;
                }
                EndpointDevicesStandIn.respond(exchange, response == null ? 500 : 200, "text/xml; charset=UTF-8", response == null
                        ? "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                                + "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>Bad request</faultstring></soapenv:Fault>"
                                + "</soapenv:Body></soapenv:Envelope>"
                        : response);
            });
        }

        @Override
        public void start() throws IOException {
            super.start();
            soap.start();
        }

        @Override
        public void stop() throws IOException {
            soap.stop(0);
            super.stop();
        }

        public int getSoapPort() {
            return soap.getAddress().getPort();
        }

        @Override
        String answer(String command) {
            if (command.startsWith("call start ")) {
                dialed(command.substring("call start ".length()).trim());
                return "OK\r\n";
            } else if (command.equals("call end")) {
                inCall = false;
                return "OK\r\n";
            } else if (command.equals("call state")) {
                return "Call state: " + (inCall ? "ANSWERED" : "IDLE") + "\r\nOK\r\n";
            }
            return "ERROR: unknown command\r\n";
        }

        /**
         * Keeps the meetings of an authenticated request (response code 1); code 2 refuses the
         * credentials.
         */
        private String sendCalendarDisplay(byte[] request) throws Exception {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
            String namespace = "http://soap.cdm.ts.cisco.com/calendarservice";
            String user = text(envelope.getDocumentElement(), namespace, "UserName");
            String pass = text(envelope.getDocumentElement(), namespace, "PassWord");
            int code;
            String message;
            if (username.equals(user) && pass != null && password.equals(new String(Base64.getDecoder().decode(pass), StandardCharsets.UTF_8))) {
                NodeList meetings = envelope.getElementsByTagNameNS(namespace, "Meeting");
                synchronized (bookings) {
                    bookings.clear();
                    for (int i = 0; i < meetings.getLength(); i++) {
                        Element meeting = (Element) meetings.item(i);
                        bookings.add(text(meeting, namespace, "Id") + " " + text(meeting, namespace, "Title") + " " + text(meeting, namespace, "DialString"));
                    }
                }
                code = 1;
                message = "Calendar updated";
            } else {
                code = 2;
                message = "Invalid username or password";
            }
            return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                    + "<c:SendCalendarDisplayResponse xmlns:c=\"" + namespace + "\"><c:Parameters><c:ResponseCode>" + code
                    + "</c:ResponseCode><c:ResponseString>" + message + "</c:ResponseString></c:Parameters></c:SendCalendarDisplayResponse>"
                    + "</soapenv:Body></soapenv:Envelope>";
        }

        private static String text(Element parent, String namespace, String name) {
            Element element = ExchangeStandIn.first(parent, namespace, name);
            return element == null ? null : element.getTextContent();
        }
    }
}
