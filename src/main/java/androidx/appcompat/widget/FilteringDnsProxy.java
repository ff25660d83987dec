/*
 * The app's own DNS proxy, placed by the shrinker in this library package; ContentFilteringVpnService
 * runs case 12 as its "DnsProxyThread". The filtering tunnel hands the phone 10.0.0.1 as its DNS
 * server and routes the public resolvers, the sink address and the blocked IPs into the tunnel, so
 * every packet that reaches the tun device comes here. IPv4 UDP queries to port 53 are answered:
 * - a blocked name (built-in adult/piracy/chat/gambling/proxy list, DNS-over-HTTPS hosts, the
 *   parent's custom rules, streaming sites while those are blocked, YouTube while it is blocked or
 *   over its daily limit) gets the sink address 198.51.100.1 for A, no address for AAAA, and
 *   NXDOMAIN for anything else, and is logged as blocked;
 * - the YouTube web and app hosts get restrict.youtube.com's address (Restricted Mode) once the
 *   service has resolved it, and count towards the daily YouTube minutes;
 * - every other query is sent on to the upstream filtering resolver over a socket kept outside
 *   the tunnel, and the answer is written back as if it came from the address that was asked.
 * Any other packet (a connection to a blocked IP, IPv6, TCP) is dropped, which is what blocks it.
 * The loop ends when the thread is interrupted, the tunnel is closed, or the service moved to a new
 * tunnel.
 */
package androidx.appcompat.widget;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.util.Log;

import com.jalrenix.app.services.ContentFilteringVpnService;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class FilteringDnsProxy implements Runnable {
    private static final String TAG = "ContentFilteringVpn";

    /** The address blocked names resolve to; the tunnel routes it, so nothing gets through. */
    private static final byte[] SINK = {(byte) 198, 51, 100, 1};
    /** Hosts whose answer is restrict.youtube.com's address (YouTube Restricted Mode). */
    private static final Set<String> RESTRICT_HOSTS = new HashSet<>(Arrays.asList(
            "youtube.com", "www.youtube.com", "m.youtube.com",
            "youtube-nocookie.com", "www.youtube-nocookie.com",
            "youtubei.googleapis.com", "youtube.googleapis.com"));

    private static final int TYPE_A = 1;
    private static final int TYPE_AAAA = 28;
    private static final int RCODE_NXDOMAIN = 3;
    /** TTL of the proxy's own answers: short, so policy changes and YouTube minutes show soon. */
    private static final int ANSWER_TTL = 60;

    public final int kind;
    /** The ContentFilteringVpnService (case 12). */
    public final Object service;
    /** The upstream resolver's address as text (case 12). */
    public final Object upstream;

    public FilteringDnsProxy(int kind, Object service, Object upstream) {
        this.kind = kind;
        this.service = service;
        this.upstream = upstream;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 12:
                proxy((ContentFilteringVpnService) this.service, (String) this.upstream);
                return;
            default:
                return;
        }
    }

    // ── The read loop ────────────────────────────────────────────────────────

    private static void proxy(final ContentFilteringVpnService service, String upstreamHost) {
        final ParcelFileDescriptor tun = service.vpnInterface;
        if (tun == null) {
            return;
        }
        final InetAddress upstream;
        try {
            upstream = InetAddress.getByName(upstreamHost);
        } catch (IOException e) {
            Log.e(TAG, "DnsProxy: bad upstream " + upstreamHost + ": " + e.getMessage());
            return;
        }
        FileDescriptor fd = tun.getFileDescriptor();
        // The streams only wrap the tunnel's descriptor; they are never closed here, since the
        // service owns the descriptor and closes it when it replaces or stops the tunnel.
        FileInputStream in = new FileInputStream(fd);
        final FileOutputStream out = new FileOutputStream(fd);
        // Forwarded queries wait up to 5 s for their answer, so they run beside the read loop. A
        // full queue drops the query; the asking app simply retries.
        ThreadPoolExecutor forwarders = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(256), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "DnsForward");
                        t.setDaemon(true);
                        return t;
                    }
                }, new ThreadPoolExecutor.DiscardPolicy());
        forwarders.allowCoreThreadTimeOut(true);
        StructPollfd pollFd = new StructPollfd();
        pollFd.fd = fd;
        pollFd.events = (short) OsConstants.POLLIN;
        byte[] buffer = new byte[32767];
        Log.w(TAG, "DnsProxy: started (upstream " + upstreamHost + ")");
        try {
            // Polling with a timeout lets the loop notice an interrupt or a replaced tunnel even
            // when no packet arrives.
            while (!Thread.currentThread().isInterrupted() && service.vpnInterface == tun) {
                pollFd.revents = 0;
                int ready;
                try {
                    ready = Os.poll(new StructPollfd[]{pollFd}, 1000);
                } catch (ErrnoException e) {
                    if (e.errno == OsConstants.EINTR) {
                        continue;
                    }
                    throw new IOException(e);
                }
                if (ready <= 0) {
                    continue;
                }
                if ((pollFd.revents & (OsConstants.POLLERR | OsConstants.POLLHUP | OsConstants.POLLNVAL)) != 0) {
                    break;
                }
                int length = in.read(buffer);
                if (length < 0) {
                    break;
                }
                if (length > 0) {
                    handlePacket(service, upstream, out, forwarders, Arrays.copyOf(buffer, length));
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "DnsProxy: tunnel read ended: " + e.getMessage());
        } finally {
            forwarders.shutdownNow();
            Log.w(TAG, "DnsProxy: stopped");
        }
    }

    /** Answers or forwards one IPv4 UDP DNS query; drops every other packet. */
    private static void handlePacket(final ContentFilteringVpnService service, final InetAddress upstream,
            final FileOutputStream out, ThreadPoolExecutor forwarders, byte[] packet) {
        if (packet.length < 20 || ((packet[0] >> 4) & 0xF) != 4) {
            return;
        }
        int ipHeader = (packet[0] & 0xF) * 4;
        int totalLength = Math.min(u16(packet, 2), packet.length);
        // Only whole UDP datagrams: no fragments (MF flag or an offset).
        if (ipHeader < 20 || (packet[9] & 0xFF) != 17 || ((packet[6] & 0x3F) | (packet[7] & 0xFF)) != 0
                || totalLength < ipHeader + 8) {
            return;
        }
        if (u16(packet, ipHeader + 2) != 53) {
            return;
        }
        int udpEnd = Math.min(ipHeader + u16(packet, ipHeader + 4), totalLength);
        if (udpEnd <= ipHeader + 8) {
            return;
        }
        final byte[] ipUdpHeaders = Arrays.copyOf(packet, ipHeader + 8);
        final byte[] query = Arrays.copyOfRange(packet, ipHeader + 8, udpEnd);
        final Question question = Question.parse(query);
        if (question == null) {
            return;
        }
        final String name = question.name;

        if (isBlocked(service, name)) {
            if (question.type == TYPE_A) {
                service.logBrowsingEvent(name, true);
            }
            writeReply(out, ipUdpHeaders, blockedAnswer(query, question));
            return;
        }
        if (RESTRICT_HOSTS.contains(name)) {
            if (question.type == TYPE_A) {
                // One call per YouTube A lookup; with the short TTL below an active session asks
                // about once a minute, which is what the minute counter expects.
                ContentFilteringVpnService.trackYoutubeUsage(service);
                service.logBrowsingEvent(name, false);
            }
            byte[] restrictIp = ipv4(service.latestPolicyValue);
            if (restrictIp != null && (question.type == TYPE_A || question.type == TYPE_AAAA)) {
                writeReply(out, ipUdpHeaders, question.type == TYPE_A
                        ? answer(query, question, 0, restrictIp) : answer(query, question, 0, null));
                return;
            }
        } else if (question.type == TYPE_A) {
            service.logBrowsingEvent(name, false);
        }
        try {
            forwarders.execute(new Runnable() {
                @Override
                public void run() {
                    forward(service, upstream, out, ipUdpHeaders, query);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The proxy is stopping.
        }
    }

    /** Sends the query to the upstream resolver outside the tunnel and relays its answer. */
    private static void forward(ContentFilteringVpnService service, InetAddress upstream, FileOutputStream out,
            byte[] ipUdpHeaders, byte[] query) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            if (!service.protect(socket)) {
                Log.w(TAG, "DnsProxy: could not keep the upstream socket out of the tunnel");
                return;
            }
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(query, query.length, upstream, 53));
            byte[] answer = new byte[4096];
            DatagramPacket reply = new DatagramPacket(answer, answer.length);
            socket.receive(reply);
            // The answer must belong to this query (same id).
            if (reply.getLength() < 12 || answer[0] != query[0] || answer[1] != query[1]) {
                return;
            }
            writeReply(out, ipUdpHeaders, Arrays.copyOf(answer, reply.getLength()));
        } catch (SocketTimeoutException e) {
            // No answer in time; the asking app retries.
        } catch (IOException e) {
            Log.w(TAG, "DnsProxy: forward failed: " + e.getMessage());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    // ── Policy ───────────────────────────────────────────────────────────────

    private static boolean isBlocked(ContentFilteringVpnService service, String name) {
        if (matchesSuffix(name, ContentFilteringVpnService.DEFAULT_ADULT_DOMAINS)
                || matchesSuffix(name, ContentFilteringVpnService.DEFAULT_DOH_DOMAINS)) {
            return true;
        }
        if (service.streamingBlockEnabled
                && matchesSuffix(name, ContentFilteringVpnService.DEFAULT_STREAMING_SITE_DOMAINS)) {
            return true;
        }
        if ((service.youtubeBlockEnabled || service.youtubeLimitExceeded)
                && matchesSuffix(name, ContentFilteringVpnService.DEFAULT_YOUTUBE_APP_DOMAINS)) {
            return true;
        }
        for (String rule : service.blockedDomains) {
            String domain = normalizeRule(rule);
            if (!domain.isEmpty() && (name.equals(domain) || name.endsWith("." + domain))) {
                return true;
            }
        }
        return false;
    }

    /** True when the name or one of its parent domains is in the set. */
    private static boolean matchesSuffix(String name, Set<String> domains) {
        String candidate = name;
        while (true) {
            if (domains.contains(candidate)) {
                return true;
            }
            int dot = candidate.indexOf('.');
            if (dot < 0 || dot == candidate.length() - 1) {
                return false;
            }
            candidate = candidate.substring(dot + 1);
        }
    }

    /** A custom rule as a bare host: "https://www.Example.com/x" and "*.example.com" give example.com. */
    private static String normalizeRule(String rule) {
        if (rule == null) {
            return "";
        }
        String domain = rule.trim().toLowerCase(Locale.ROOT);
        int scheme = domain.indexOf("://");
        if (scheme >= 0) {
            domain = domain.substring(scheme + 3);
        }
        int slash = domain.indexOf('/');
        if (slash >= 0) {
            domain = domain.substring(0, slash);
        }
        if (domain.startsWith("*.")) {
            domain = domain.substring(2);
        }
        if (domain.startsWith("www.")) {
            domain = domain.substring(4);
        }
        while (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        while (domain.endsWith(".")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        return domain;
    }

    // ── DNS messages ─────────────────────────────────────────────────────────

    /** The first question of a query: its name (lower case, no final dot), type and end offset. */
    private static final class Question {
        final String name;
        final int type;
        /** Offset just past the question's type and class. */
        final int end;

        Question(String name, int type, int end) {
            this.name = name;
            this.type = type;
            this.end = end;
        }

        static Question parse(byte[] query) {
            // A query: QR bit clear, at least one question.
            if (query.length < 12 || (query[2] & 0x80) != 0 || u16(query, 4) < 1) {
                return null;
            }
            StringBuilder name = new StringBuilder();
            int pos = 12;
            while (true) {
                if (pos >= query.length) {
                    return null;
                }
                int labelLength = query[pos] & 0xFF;
                pos++;
                if (labelLength == 0) {
                    break;
                }
                // Compression pointers and over-long labels do not occur in a question.
                if (labelLength > 63 || pos + labelLength > query.length) {
                    return null;
                }
                if (name.length() > 0) {
                    name.append('.');
                }
                for (int i = 0; i < labelLength; i++) {
                    name.append((char) (query[pos + i] & 0xFF));
                }
                pos += labelLength;
            }
            if (pos + 4 > query.length || name.length() == 0) {
                return null;
            }
            return new Question(name.toString().toLowerCase(Locale.ROOT), u16(query, pos), pos + 4);
        }
    }

    private static byte[] blockedAnswer(byte[] query, Question question) {
        if (question.type == TYPE_A) {
            return answer(query, question, 0, SINK);
        }
        if (question.type == TYPE_AAAA) {
            return answer(query, question, 0, null);
        }
        return answer(query, question, RCODE_NXDOMAIN, null);
    }

    /**
     * A response to the query's first question with the given result code and, when address is
     * given, one A record for it; without an address it carries no records.
     */
    private static byte[] answer(byte[] query, Question question, int rcode, byte[] address) {
        int answerLength = address != null ? 16 : 0;
        byte[] response = new byte[question.end + answerLength];
        System.arraycopy(query, 0, response, 0, question.end);
        // Flags: response, the query's opcode and recursion-desired bit, recursion available.
        response[2] = (byte) (0x80 | (query[2] & 0x79));
        response[3] = (byte) (0x80 | (rcode & 0x0F));
        put16(response, 4, 1);
        put16(response, 6, address != null ? 1 : 0);
        put16(response, 8, 0);
        put16(response, 10, 0);
        if (address != null) {
            int pos = question.end;
            // The name is a pointer to the question's name at offset 12.
            response[pos] = (byte) 0xC0;
            response[pos + 1] = 12;
            put16(response, pos + 2, TYPE_A);
            put16(response, pos + 4, 1);
            put16(response, pos + 6, 0);
            put16(response, pos + 8, ANSWER_TTL);
            put16(response, pos + 10, 4);
            System.arraycopy(address, 0, response, pos + 12, 4);
        }
        return response;
    }

    // ── Packets ──────────────────────────────────────────────────────────────

    /**
     * Wraps the DNS answer in IPv4 and UDP headers that swap the query's addresses and ports, and
     * writes it to the tunnel as one packet.
     */
    private static void writeReply(FileOutputStream out, byte[] queryHeaders, byte[] dns) {
        int ipHeader = (queryHeaders[0] & 0xF) * 4;
        int total = 20 + 8 + dns.length;
        byte[] packet = new byte[total];
        packet[0] = 0x45;
        put16(packet, 2, total);
        packet[8] = 64;
        packet[9] = 17;
        // Source is the address the query was sent to, destination the asking app.
        System.arraycopy(queryHeaders, 16, packet, 12, 4);
        System.arraycopy(queryHeaders, 12, packet, 16, 4);
        put16(packet, 10, ipChecksum(packet, 20));
        // UDP: from the query's destination port to its source port; checksum 0 means none.
        put16(packet, 20, u16(queryHeaders, ipHeader + 2));
        put16(packet, 22, u16(queryHeaders, ipHeader));
        put16(packet, 24, 8 + dns.length);
        System.arraycopy(dns, 0, packet, 28, dns.length);
        try {
            synchronized (out) {
                out.write(packet);
            }
        } catch (IOException e) {
            Log.w(TAG, "DnsProxy: reply not written: " + e.getMessage());
        }
    }

    private static int ipChecksum(byte[] header, int length) {
        int sum = 0;
        for (int i = 0; i < length; i += 2) {
            sum += u16(header, i);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return ~sum & 0xFFFF;
    }

    /** The four bytes of a dotted IPv4 address, or null. */
    private static byte[] ipv4(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split("\\.");
        if (parts.length != 4) {
            return null;
        }
        byte[] address = new byte[4];
        try {
            for (int i = 0; i < 4; i++) {
                int part = Integer.parseInt(parts[i]);
                if (part < 0 || part > 255) {
                    return null;
                }
                address[i] = (byte) part;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return address;
    }

    private static int u16(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    private static void put16(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
    }
}
