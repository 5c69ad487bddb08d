/*
 * Answers configuration discovery requests sent over UDP multicast. start() launches a daemon
 * thread only when both api.uri and api.name are set; that thread joins the multicast group,
 * decodes each datagram as a JSON DiscoveryMessage and drops messages from itself, messages that
 * exclude it, non-commands and commands other than config.ice. A matching request gets a
 * DiscoveryResponse carrying the API URI and host name, the request's salt and this process's
 * UUID, multicast back to the same group and port. Socket errors rebuild the socket; a failed
 * rebuild ends the thread.
 */
package vc.bjn.catalyst.listenerservice.listener;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.config.DiscoveryCommand;
import vc.bjn.catalyst.data.config.DiscoveryMessage;
import vc.bjn.catalyst.data.config.DiscoveryResponse;
import vc.bjn.catalyst.data.config.FromUUID;
import vc.bjn.catalyst.data.config.IceConfig;

@Component
@Profile("default")
public class MulticastConfigListener {
    private static final String API_NAME = "api.name";
    private static final String API_URI = "api.uri";

    private static final Logger LOGGER = LoggerFactory.getLogger(MulticastConfigListener.class);

    @Autowired
    private Environment environment;

    @Autowired
    private ObjectMapper objectMapper;

    private Thread listenerThread;

    /**
     * Must run after injection, since the runnable copies objectMapper into its reply mapper when
     * it is constructed here.
     */
    public void start() {
        if(environment.containsProperty(API_URI) && environment.containsProperty(API_NAME)) {
            listenerThread = new Thread(new ListenerThread());

            listenerThread.setDaemon(true);
            listenerThread.start();
        } else {
            LOGGER.info("api.uri and api.name properties are not both present; not starting configuration discovery listener.");
        }
    }

    public void stop() {
        // There is no thread when start() found the properties missing.
        if (listenerThread != null) {
            // The interrupt flag is only checked at the top of each pass in protocolLoop, so the
            // thread stops after its current receive returns.
            listenerThread.interrupt();
        }
    }

    private class ListenerThread implements Runnable {

        private MulticastSocket socket;

        // The mapper is shared, so replies are written by a copy of it that leaves out nulls.
        private final ObjectMapper replyMapper = objectMapper.copy().setSerializationInclusion(JsonInclude.Include.NON_NULL);

        /**
         * Closes any earlier socket first so the port is released before the new socket binds to
         * it, which lets a rebuild after an error succeed.
         */
        private void prepareSocket() throws IOException {
            if (socket != null) {
                socket.close();
            }

            socket = new MulticastSocket(48295);
            socket.joinGroup(InetAddress.getByName("239.66.74.78"));
            // Passing true asks to disable loopback; own packets that still come back are dropped
            // by the UUID check in protocolLoop.
            socket.setLoopbackMode(true);
        }

        @Override
        public void run() {
            try {
                prepareSocket();
            } catch (IOException e) {
                LOGGER.error("Unable to prepare socket! Giving up!", e);
                return;
            }
            // Closing here covers the break paths out of the loop.
            protocolLoop();
            if (socket != null) {
                socket.close();
            }
        }

        private void protocolLoop() {
            // One buffer is reused; a datagram longer than 1500 bytes is cut to that length and
            // then usually fails to parse, so it is skipped.
            byte[] buffer = new byte[1500];
            while (true) {
                if (Thread.interrupted() == true) {
                    break;
                }
                // A fresh packet on each pass restores the full buffer length, because receive()
                // shrinks a packet's length to the last datagram's size.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                try {
                    LOGGER.debug("Waiting for a packet...");
                    socket.receive(packet);

                    DiscoveryMessage requestMessage = null;
                    // Decoding only getLength() bytes keeps leftovers of a longer earlier datagram
                    // out; for example a 50-byte packet after a 200-byte one reads only the first
                    // 50 bytes.
                    String messageContent = new String(packet.getData(),0, packet.getLength(), "UTF-8");
                    LOGGER.debug("Received packet [{}]", messageContent);
                    try {
                        // Parse errors skip the packet; any other IOException from here reaches
                        // the outer catch and rebuilds the socket.
                        requestMessage = objectMapper.readValue(messageContent, DiscoveryMessage.class);
                    } catch (JsonProcessingException jpe) {
                        LOGGER.warn("Could not process message " + messageContent, jpe);
                        continue;
                    }

                    if (requestMessage.getFrom().equals(FromUUID.getUUID())) {
                        LOGGER.debug("Packet came from me; not replying.");
                        continue;
                    }

                    if (requestMessage.getExclude().contains(FromUUID.getUUID())) {
                        LOGGER.debug("Sender doesn't want to hear from me; not replying");
                        continue;
                    }

                    // The subtype check follows the sender checks, so those filters apply to every
                    // message type.
                    if (!(requestMessage instanceof DiscoveryCommand)) {
                        LOGGER.debug("Message was not a discovery command... ignoring");
                        continue;
                    }

                    DiscoveryCommand command = (DiscoveryCommand) requestMessage;

                    if (!command.getCommand().equals("config.ice")) {
                        LOGGER.debug("Unknown command: " + command.getCommand());
                        continue;
                    }

                    // A send failure throws IOException into the outer catch, which rebuilds the
                    // socket.
                    generateAndSendResponse(requestMessage);

                } catch (IOException ioe) {
                    LOGGER.info("Got an IOException; reinitializing socket", ioe);
                    try {
                        prepareSocket();
                    } catch (IOException ex) {
                        LOGGER.error("Unable to prepare socket! Giving up!", ex);
                        break;
                    }
                }
            }
        }

        private void generateAndSendResponse(DiscoveryMessage requestMessage) throws IOException {
            try {
                DiscoveryMessage replyMessage = getResponse(requestMessage);
                if (replyMessage == null) {
                    LOGGER.warn("Couldn't generate an appropriate response.");
                    return;
                }

                String jsonMessage = replyMapper.writeValueAsString(replyMessage);

                byte[] dataToSend = jsonMessage.getBytes(Charset.forName("UTF-8"));
                // Replies go to the group and port that requests arrive on; a reply that reaches
                // this listener again is dropped by the sender check.
                DatagramPacket packetToSend = new DatagramPacket(dataToSend, dataToSend.length, InetAddress.getByName("239.66.74.78"), 48295);
                socket.send(packetToSend);
                LOGGER.debug("Reply [" + jsonMessage + "] sent.");
            } catch (JsonProcessingException jpe) {
                LOGGER.error("Caught an unexpected exception when generating serialized response", jpe);
            }
        }

        private DiscoveryMessage getResponse(DiscoveryMessage message) {
            IceConfig iceConfig = new IceConfig();

            // Checked again per request; without api.uri no response is built and the caller logs
            // a warning.
            if (environment.getProperty(API_URI) != null) {
                iceConfig.setApiUri(environment.getProperty(API_URI));
                iceConfig.setApiHostName(environment.getProperty(API_NAME));
                DiscoveryResponse response = new DiscoveryResponse();
                // The request's salt is echoed back in the hidden-salt field of the reply.
                response.setHiddenSalt(message.getSalt());
                response.setContent(iceConfig);
                response.setFrom(FromUUID.getUUID());

                return response;
            } else {
                return null;
            }
        }
    }

}
