package com.jalrenix.app.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's part of a VPN for tests: what the system hands a VpnService when Builder.establish()
 * succeeds, and the packets apps send into it.
 * A tunnel here is a pair of connected loopback UDP sockets: the app gets one end as its tun
 * descriptor (each read one packet, each write one packet, as a tun does), the test holds the other
 * end and plays the phone's apps (ask() writes an IPv4/UDP DNS query and reads what comes back).
 * The shadows below stand for the platform: Builder records the configuration and establishes
 * (or returns null without consent, as the platform does), VpnService.protect(DatagramSocket)
 * succeeds, and poll() reports a tunnel readable when a packet waits in it (Robolectric's libcore
 * has no native poll). A JVM gives no descriptor of a socket to outside code, so the app's end is
 * read out of the NIO channel through sun.misc.Unsafe.
 */
public final class TunDevice {

    /** Every tunnel established since reset(), oldest first. */
    public static final List<TunDevice> established = new CopyOnWriteArrayList<>();

    public final String session;
    public final List<String> addresses;
    public final List<String> routes;
    public final List<String> dnsServers;
    public final List<String> disallowed;
    public volatile boolean closed;

    private final DatagramChannel appEnd;
    private final DatagramChannel phoneEnd;
    private final FileDescriptor fd;
    private final FileInputStream pending;
    private final ParcelFileDescriptor pfd;
    private int nextPort = 40000;

    private TunDevice(Config config) throws IOException {
        session = config.session;
        addresses = config.addresses;
        routes = config.routes;
        dnsServers = config.dnsServers;
        disallowed = config.disallowed;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        appEnd = DatagramChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress(loopback, 0));
        phoneEnd = DatagramChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress(loopback, 0));
        appEnd.connect(phoneEnd.getLocalAddress());
        phoneEnd.connect(appEnd.getLocalAddress());
        phoneEnd.socket().setSoTimeout(4000);
        fd = descriptorOf(appEnd);
        pending = new FileInputStream(fd);
        pfd = new ParcelFileDescriptor((ParcelFileDescriptor) null) {
            @Override
            public FileDescriptor getFileDescriptor() {
                return fd;
            }

            @Override
            public void close() {
                TunDevice.this.close();
            }
        };
    }

    public static void reset() {
        for (TunDevice tun : established) {
            tun.close();
        }
        established.clear();
        ShadowProtect.consent = true;
    }

    /** The newest tunnel, waiting up to 5 s for the service's thread to establish one after {@code after}. */
    public static TunDevice await(int after) throws InterruptedException {
        for (int i = 0; i < 500 && established.size() <= after; i++) {
            Thread.sleep(10);
        }
        if (established.size() <= after) {
            throw new AssertionError("no tunnel was established");
        }
        return established.get(established.size() - 1);
    }

    /**
     * The filtering tunnel the service holds once its queued lookups ran (each may rebuild the
     * tunnel) and its DNS proxy reads the newest tunnel.
     */
    public static TunDevice filtering(ContentFilteringVpnService vpn) throws Exception {
        vpn.workers.submit(() -> { }).get();
        for (int i = 0; i < 500; i++) {
            TunDevice tun = established.isEmpty() ? null : established.get(established.size() - 1);
            Thread proxy = vpn.dnsProxyThread;
            if (tun != null && !tun.closed && vpn.vpnInterface == tun.pfd && proxy != null && proxy.isAlive()) {
                return tun;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no filtering tunnel up");
    }

    /** One DNS answer as the asking app reads it. */
    public static final class Answer {
        public int rcode;
        public final List<String> addresses = new ArrayList<>();

        @Override
        public String toString() {
            return "rcode " + rcode + " " + addresses;
        }
    }

    /** An app asks the tunnel's DNS server (10.0.0.1) about name; null when nothing came back in 4 s. */
    public Answer ask(String name, int type) throws IOException {
        int port = nextPort++;
        phoneEnd.write(ByteBuffer.wrap(Dns.ipv4Udp(Dns.query(port, name, type), port)));
        DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
        try {
            phoneEnd.socket().receive(reply);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Dns.parseReply(Arrays.copyOf(reply.getData(), reply.getLength()), port);
    }

    /** An app sends any packet (for instance a connection attempt) into the tunnel. */
    public void send(byte[] packet) throws IOException {
        phoneEnd.write(ByteBuffer.wrap(packet));
    }

    /** Whether the tunnel handed anything back within the given time. */
    public boolean anythingBack(int millis) throws IOException {
        phoneEnd.socket().setSoTimeout(millis);
        try {
            phoneEnd.socket().receive(new DatagramPacket(new byte[4096], 4096));
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        } finally {
            phoneEnd.socket().setSoTimeout(4000);
        }
    }

    private boolean readable() {
        try {
            return pending.available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    private synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            // A reader blocked in read() wakes on this empty packet and sees its interrupt.
            phoneEnd.write(ByteBuffer.allocate(0));
            Thread.sleep(20);
        } catch (Exception ignored) {
        }
        try {
            appEnd.close();
            phoneEnd.close();
        } catch (IOException ignored) {
        }
    }

    private static FileDescriptor descriptorOf(DatagramChannel channel) {
        try {
            Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Field fdField = channel.getClass().getDeclaredField("fd");
            long offset = (Long) unsafe.getClass().getMethod("objectFieldOffset", Field.class).invoke(unsafe, fdField);
            return (FileDescriptor) unsafe.getClass().getMethod("getObject", Object.class, long.class)
                    .invoke(unsafe, channel, offset);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot reach the socket's descriptor", e);
        }
    }

    private static TunDevice byFd(FileDescriptor fd) {
        for (TunDevice tun : established) {
            if (tun.fd == fd) {
                return tun;
            }
        }
        return null;
    }

    /** What a Builder was given. */
    static final class Config {
        String session;
        final List<String> addresses = new ArrayList<>();
        final List<String> routes = new ArrayList<>();
        final List<String> dnsServers = new ArrayList<>();
        final List<String> disallowed = new ArrayList<>();
    }

    /** The platform's VpnService.Builder: keeps the configuration; establish() hands out a tunnel. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder real;
        private final Config config = new Config();

        @Implementation
        protected VpnService.Builder setSession(String session) {
            config.session = session;
            return real;
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            config.addresses.add(address + "/" + prefixLength);
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            config.routes.add(address + "/" + prefixLength);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            config.dnsServers.add(address);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName)
                throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            config.disallowed.add(packageName);
            return real;
        }

        /** Null without the user's VPN consent, as on a phone; otherwise a new tunnel. */
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
                return null;
            }
            TunDevice tun = new TunDevice(config);
            established.add(tun);
            return tun.pfd;
        }
    }

    /**
     * The platform's VpnService: prepare() asks for the user's consent until it is given (consent, as
     * the user answers the system dialog), and a protected socket stays out of the tunnel.
     */
    @Implements(VpnService.class)
    public static class ShadowProtect extends ShadowVpnService {
        public static volatile boolean consent = true;

        @Implementation
        protected static Intent prepare(Context context) {
            return consent ? null : new Intent("android.net.VpnService.CONSENT");
        }

        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    /**
     * The kernel's poll() for tunnels: readable when a packet waits, invalid once closed. It stands
     * in for Robolectric's ShadowOs, whose other two calls it hands on to it.
     */
    @Implements(Os.class)
    public static class ShadowPoll {
        @Implementation
        protected static int poll(StructPollfd[] fds, int timeoutMs) {
            long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);
            while (true) {
                int ready = 0;
                for (StructPollfd p : fds) {
                    TunDevice tun = byFd(p.fd);
                    p.revents = 0;
                    if (tun == null || tun.closed) {
                        p.revents = (short) OsConstants.POLLNVAL;
                    } else if (tun.readable()) {
                        p.revents = (short) OsConstants.POLLIN;
                    }
                    if (p.revents != 0) {
                        ready++;
                    }
                }
                if (ready > 0 || System.currentTimeMillis() >= deadline) {
                    return ready;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
        }

        @Implementation
        protected static long sysconf(int name) {
            return ReflectionHelpers.callStaticMethod(ShadowOs.class, "sysconf", ClassParameter.from(int.class, name));
        }

        @Implementation
        protected static long lseek(FileDescriptor fd, long offset, int whence) {
            return ReflectionHelpers.callStaticMethod(ShadowOs.class, "lseek", ClassParameter.from(FileDescriptor.class, fd),
                    ClassParameter.from(long.class, offset), ClassParameter.from(int.class, whence));
        }
    }

    /**
     * A resolver on this machine standing for the upstream filtering DNS: answers every A query with
     * 192.0.2.1 and keeps the names it was asked.
     */
    public static final class LoopbackResolver implements AutoCloseable {
        public final Set<String> asked = ConcurrentHashMap.newKeySet();
        private final DatagramSocket socket;

        public LoopbackResolver(String address) throws IOException {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 53));
            Thread thread = new Thread(this::serve, "LoopbackResolver " + address);
            thread.setDaemon(true);
            thread.start();
        }

        private void serve() {
            byte[] buffer = new byte[1500];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] query = Arrays.copyOf(packet.getData(), packet.getLength());
                    asked.add(Dns.questionName(query));
                    byte[] answer = Dns.answerA(query, new byte[]{(byte) 192, 0, 2, 1});
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } catch (IOException e) {
                    return;
                }
            }
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    /** DNS and IPv4/UDP packets as the phone's apps and a resolver write and read them. */
    static final class Dns {
        static byte[] query(int id, String name, int type) {
            ByteBuffer b = ByteBuffer.allocate(512);
            b.putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0)
                    .putShort((short) 0).putShort((short) 0);
            for (String label : name.split("\\.")) {
                b.put((byte) label.length()).put(label.getBytes());
            }
            b.put((byte) 0).putShort((short) type).putShort((short) 1);
            return Arrays.copyOf(b.array(), b.position());
        }

        /** The query in a packet from 10.0.0.2:port to 10.0.0.1:53. */
        static byte[] ipv4Udp(byte[] dns, int port) {
            ByteBuffer b = ByteBuffer.allocate(28 + dns.length);
            b.put((byte) 0x45).put((byte) 0).putShort((short) (28 + dns.length)).putInt(0)
                    .put((byte) 64).put((byte) 17).putShort((short) 0)
                    .put(new byte[]{10, 0, 0, 2}).put(new byte[]{10, 0, 0, 1});
            b.putShort((short) port).putShort((short) 53).putShort((short) (8 + dns.length)).putShort((short) 0);
            return b.put(dns).array();
        }

        static String questionName(byte[] dns) {
            StringBuilder name = new StringBuilder();
            for (int pos = 12; dns[pos] != 0; pos += dns[pos] + 1) {
                name.append(name.length() > 0 ? "." : "").append(new String(dns, pos + 1, dns[pos]));
            }
            return name.toString();
        }

        static byte[] answerA(byte[] query, byte[] address) {
            int end = 12;
            while (query[end] != 0) end += query[end] + 1;
            end += 5;
            boolean a = query[end - 3] == 1 && query[end - 4] == 0;
            ByteBuffer b = ByteBuffer.allocate(end + 16);
            b.put(query, 0, end);
            b.put(2, (byte) 0x81).put(3, (byte) 0x80).putShort(6, (short) (a ? 1 : 0));
            if (a) {
                b.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4).put(address);
            }
            return Arrays.copyOf(b.array(), b.position());
        }

        /** The DNS answer in a packet the tunnel handed back to the app on the given port. */
        static Answer parseReply(byte[] packet, int port) {
            ByteBuffer b = ByteBuffer.wrap(packet);
            int ip = (packet[0] & 0xF) * 4;
            if ((b.getShort(ip + 2) & 0xFFFF) != port || !Arrays.equals(Arrays.copyOfRange(packet, 12, 16),
                    new byte[]{10, 0, 0, 1})) {
                throw new AssertionError("reply not addressed back to the asking app");
            }
            int dns = ip + 8;
            Answer answer = new Answer();
            answer.rcode = packet[dns + 3] & 0xF;
            int count = b.getShort(dns + 6) & 0xFFFF;
            int pos = dns + 12;
            while (packet[pos] != 0) pos += packet[pos] + 1;
            pos += 5;
            for (int i = 0; i < count; i++) {
                pos += (packet[pos] & 0xC0) == 0xC0 ? 2 : 0;
                int type = b.getShort(pos) & 0xFFFF;
                int length = b.getShort(pos + 8) & 0xFFFF;
                if (type == 1 && length == 4) {
                    answer.addresses.add((packet[pos + 10] & 0xFF) + "." + (packet[pos + 11] & 0xFF) + "."
                            + (packet[pos + 12] & 0xFF) + "." + (packet[pos + 13] & 0xFF));
                }
                pos += 10 + length;
            }
            return answer;
        }
    }
}
