// Replacement of the app's XMPP chat server: Apache Vysper in-process on 127.0.0.1, STARTTLS, a multi-user room service.
package ru.gs.stubs.chat;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.SimpleUserAuthorization;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Occupant;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Role;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import ru.gs.stubs.Certificates;

/**
 * An XMPP server for the chat: accounts are the users that {@link Accounts} knows (a login with their user name and
 * password), rooms live at "conference.{service}" and are made on first join, with their history. Vysper offers the
 * login only after STARTTLS, so the server has a self-signed certificate for the service name, made with the JDK's
 * keytool; {@link #trustCertificate()} makes this JVM trust it as a device trusts a certificate of a known
 * authority. Stanzas are delivered one at a time, in the order they came.
 */
public class ChatServer {

    /** Who may log in: the user name (the node of the address) and the password given. */
    public interface Accounts {
        boolean check(String user, String password);
    }

    private final String service;
    private final File keyStore;
    private final XMPPServer server;
    private final LoopbackEndpoint endpoint = new LoopbackEndpoint();
    private final Conference conference = new Conference("Conference");
    private ExecutorService relay;

    private ChatServer(String service, Accounts accounts) throws Exception {
        this.service = service;
        keyStore = Certificates.makeKeyStore("chat", service, "dns:" + service);
        MemoryStorageProviderRegistry storage = new MemoryStorageProviderRegistry() {
            {
                SimpleUserAuthorization known = new SimpleUserAuthorization() {
                    @Override
                    public boolean verifyCredentials(Entity jid, String password, Object credentials) {
                        return jid.getDomain().equals(ChatServer.this.service) && accounts.check(jid.getNode(), password);
                    }

                    @Override
                    public boolean verifyCredentials(String username, String password, Object credentials) {
                        return verifyCredentials(EntityImpl.parseUnchecked(username),
                                password, credentials);
                    }
                };
                storageServices.put(UserAuthorization.class, known);
                storageServices.put(AccountManagement.class, known);
            }
        };
        server = new XMPPServer(service);
        server.setStorageProviderRegistry(storage);
        server.setTLSCertificateInfo(keyStore, Certificates.PASSWORD);
        server.addEndpoint(endpoint);
    }

    /** Starts a server for the service name (the domain of its accounts) on 127.0.0.1 and a free port. */
    public static ChatServer start(String service, Accounts accounts) throws Exception {
        ChatServer chat = new ChatServer(service, accounts);
        chat.server.start();
        chat.server.addModule(new MUCModule("conference", chat.conference));
        // Vysper hands stanzas to a pool of threads, which reorders a room's history and live messages
        StanzaRelayBroker broker = (StanzaRelayBroker) chat.server.getServerRuntimeContext().getStanzaRelay();
        Field internal = StanzaRelayBroker.class.getDeclaredField("internalRelay");
        internal.setAccessible(true);
        Field executor = DeliveringInternalInboundStanzaRelay.class.getDeclaredField("executor");
        executor.setAccessible(true);
        chat.relay = Executors.newSingleThreadExecutor();
        ((ExecutorService) executor.get(internal.get(broker))).shutdown();
        executor.set(internal.get(broker), chat.relay);
        return chat;
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public int getPort() {
        return endpoint.port;
    }

    public String getService() {
        return service;
    }

    /** The domain of the rooms: a room's address is "{name}@" this. */
    public String getRoomService() {
        return "conference." + service;
    }

    /**
     * Puts a message into a room's history as if the user had said it in the room at that date (the room is made
     * when it is new); those who join later get it with its date. The body is the text of the message.
     */
    public void addHistory(String room, String user, String id, String body, long date) {
        Entity roomJid = EntityImpl.parseUnchecked(room + "@" + getRoomService());
        Entity userJid = EntityImpl.parseUnchecked(user + "@" + service);
        Room found = conference.findOrCreateRoom(roomJid, room);
        StanzaBuilder message = StanzaBuilder.createMessageStanza(userJid, roomJid, MessageStanzaType.GROUPCHAT, null, body);
        message.addAttribute("id", id);
        Calendar when = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        when.setTimeInMillis(date);
        found.getHistory().append(message.build(), new Occupant(userJid, user, found, Role.Participant), when);
    }

    public void stop() {
        server.stop();
        if (relay != null) relay.shutdownNow();
    }

    /**
     * Makes this JVM trust the server's certificate: its default trust store holds it, and the default host name
     * verifier accepts a name that the certificate names (subject alternative names, else the common name).
     */
    public void trustCertificate() throws Exception {
        Certificates.trust(keyStore, "chat");
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
                if (cert.getSubjectAlternativeNames() != null) {
                    for (List<?> name : cert.getSubjectAlternativeNames()) {
                        if (name.get(0).equals(2) && host.equalsIgnoreCase((String) name.get(1))) return true;
                    }
                    return false;
                }
                return cert.getSubjectX500Principal().getName().equalsIgnoreCase("CN=" + host);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Vysper's TCP endpoint, bound to 127.0.0.1 and a free port instead of every address and a fixed one. */
    private static class LoopbackEndpoint implements Endpoint {
        private ServerRuntimeContext context;
        private IoAcceptor acceptor;
        private int port;

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext context) {
            this.context = context;
        }

        @Override
        public void start() throws IOException {
            NioSocketAcceptor nio = new NioSocketAcceptor();
            nio.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
            handler.setServerRuntimeContext(context);
            nio.setHandler(handler);
            nio.setReuseAddress(true);
            nio.bind(new InetSocketAddress("127.0.0.1", 0));
            port = nio.getLocalAddress().getPort();
            acceptor = nio;
        }

        @Override
        public void stop() {
            acceptor.unbind();
            acceptor.dispose();
        }
    }
}
