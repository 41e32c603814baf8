/*
 * Collects short text messages announced on the local network into one shared static list of
 * message and last-seen time pairs, by two routes: DNS-SD discovery of "_cloudschool._tcp"
 * services and a single UDP datagram. Each found service whose name starts with "clf2" is decoded
 * into a message. startListening binds a UDP socket on port 22222 or 22223 and starts one thread
 * that reads one datagram, records it, drops stale entries and closes the socket. Both writers
 * lock the list itself and move a repeated message to the end. stopListening closes the socket and
 * stops discovery.
 */
package com.example.wifischool;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.IDN;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UdpListener {
    /**
     * Static and replaced by every constructor call, so a second UdpListener discards earlier
     * messages for all readers; a message appears at most once because both writers remove an
     * equal entry before adding.
     */
    public static List<Tuple<String, LocalDateTime>> receivedMessages;
    /**
     * Stops a second startListening from opening another socket; the thread's finally block and
     * stopListening clear it.
     */
    private boolean isListening;
    private DatagramSocket socket;
    private Context context;
    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;

    public UdpListener(Context context) {
        receivedMessages = new ArrayList<>();
        // The constructor must run before initializeNsd, which calls discoverServices on this
        // manager.
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public void initializeNsd() {
        initializeDiscoveryListener();
        // The listener is built first because discoverServices is handed the field it creates.
        nsdManager.discoverServices("_cloudschool._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    private void initializeDiscoveryListener() {
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String regType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                String serviceName = service.getServiceName();
                // Keeps only the text before the first "._cloudschool", then converts any punycode
                // labels to Unicode before the "clf2" prefix check.
                String actualServiceName = serviceName.split("\\._cloudschool")[0];
                actualServiceName = IDN.toUnicode(actualServiceName);
                String[] parts = actualServiceName.split("@");
                String clfcheck = parts[0];
                try {
                    if("clf2".equals(clfcheck) ){
                        String parts2[] = actualServiceName.split("@replace@");
                        String message = parts2[0];
                        List<Integer> dotReplacements = new ArrayList<>();
                        if(parts2.length > 1){
                            // Positions listed after "@replace@" are turned back into dots
                            String nums[] = parts2[1].split("@");
                            for (String num : nums) {
                                try{
                                    // Entries that are not integers are skipped silently.
                                    int intNum = Integer.parseInt(num);
                                    dotReplacements.add(intNum);
                                }catch(NumberFormatException ex){}
                            }
                            StringBuilder msgBuilder = new StringBuilder(message);
                            for(Integer pos : dotReplacements){
                                // Positions outside the message are ignored, so setCharAt never
                                // throws here.
                                if(pos>=0 && pos<msgBuilder.length()){
                                    msgBuilder.setCharAt(pos,'.');
                                }
                            }
                            message = msgBuilder.toString();
                        }
                        // Cuts at the first ';', whereas the UDP path cuts at the last one.
                        message = message.split(";")[0];
                        // The UDP thread changes the same list.
                        synchronized (receivedMessages) {
                            int foundIndex = -1;
                            for (int i = 0; i < receivedMessages.size(); i++) {
                                if (receivedMessages.get(i).getFirst().equals(message)) {
                                    foundIndex = i;
                                    break;
                                }
                            }
                            // Removing and re-adding keeps the list ordered by the time each
                            // message was last seen.
                            if (foundIndex != -1) {
                                receivedMessages.remove(foundIndex);
                            }
                            // LocalDateTime needs API 26, so on older devices the earlier entry is
                            // removed and nothing is added.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                receivedMessages.add(new Tuple<>(message, LocalDateTime.now()));
                            }
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // With the field null, stopListening skips stopServiceDiscovery.
                discoveryListener = null;  // 시작되지 않은 탐색은 중지할 것도 없음
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }
        };
    }

    public void startListening() {
        if (isListening) {
            return;
        }
        isListening = true;
        // Ports are tried in order, and the loop stops once one is bound and its thread has
        // started. The port advances if binding, creating or starting the thread throws.
        int startPort = 22222;
        // Only two ports are tried: 22222, then 22223.
        int endPort = 22223;
        int port = startPort;
        while (port <= endPort) {
            try {
                // Throws if the port is already bound, and the catch then moves to the next port.
                socket = new DatagramSocket(port);
                // Set before the thread starts, so a thread that ends at once still clears it.
                isListening = true;
                Thread listenerThread = new Thread(new UdpListenerTask());
                listenerThread.start();
                break;
            } catch (Exception e) {
                // If both ports fail, the flag ends false so a later call can try again.
                isListening = false;
            }
            port++;
        }
    }

    public void stopListening() {
        isListening = false;
        if (socket != null) {
            // Closing makes a blocked receive throw an IOException, so the thread ends through its
            // finally block.
            socket.close();
        }
        if (discoveryListener != null) {
            // Called only while discovery was started successfully and not yet stopped.
            nsdManager.stopServiceDiscovery(discoveryListener);
            discoveryListener = null;
        }
    }

    /**
     * Each run handles exactly one datagram and then closes the socket, so startListening must be
     * called again to receive another.
     */
    private class UdpListenerTask implements Runnable {
        @Override
        public void run() {
            try {
                // Datagrams longer than 1024 bytes are cut to their first 1024 bytes.
                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // Bytes are decoded with the platform default charset.
                String message = new String(packet.getData(), 0, packet.getLength());
                LocalDateTime dateReceived = LocalDateTime.now();
                // Cuts at the last ';': "a;b;c" becomes "a;b"; text without ';' is kept whole.
                int lastIndexOfSemicolon = message.lastIndexOf(";");
                if (lastIndexOfSemicolon != -1) {
                    message = message.substring(0, lastIndexOfSemicolon);
                }
                InetAddress senderAddress = packet.getAddress();
                // For IPv6 senders, the part after the last '@' is replaced by the sender's address
                if (senderAddress instanceof Inet6Address) {
                    String senderAddressString = senderAddress.toString();
                    int lastIndexOfAt = message.lastIndexOf('@');
                    // Keeps everything up to and including the last '@'; with no '@' this is empty
                    // and the message becomes just the address. Example: "clf2@room@x" from
                    // fe80::2 becomes "clf2@room@fe80::2".
                    message = message.substring(0, lastIndexOfAt + 1);
                    if (senderAddressString.startsWith("/")) {
                        // InetAddress.toString prefixes the literal address with '/', which is
                        // stripped here.
                        senderAddressString = senderAddressString.substring(1);
                    }
                    message += senderAddressString;
                }
                Tuple<String, LocalDateTime> messageTime = new Tuple<>(message, dateReceived);
                synchronized (receivedMessages) {
                    int foundIndex = -1;
                    for (int i = 0; i < receivedMessages.size(); i++) {
                        if (receivedMessages.get(i).getFirst().equals(message)) {
                            foundIndex = i;
                            break;
                        }
                    }
                    if (foundIndex != -1) {
                        receivedMessages.remove(foundIndex);
                    }
                    // Appended after any equal entry is removed, keeping last-seen order.
                    receivedMessages.add(messageTime);
                    // Pruning happens only here, not on the discovery path. getSeconds truncates,
                    // so an entry 25.9 s old stays and one 26 s old is removed.
                    Iterator<Tuple<String, LocalDateTime>> iterator = receivedMessages.iterator();
                    while (iterator.hasNext()) {
                        Tuple<String, LocalDateTime> tuple = iterator.next();
                        Duration duration = Duration.between(tuple.getSecond(), LocalDateTime.now());
                        if (duration.getSeconds() > 25) {
                            iterator.remove();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Reset here so startListening can run again after this single receive.
                isListening = false;
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }

    /**
     * Immutable pair used for list entries; getFirst is compared for duplicates and getSecond for
     * age.
     */
    static class Tuple<F, S> {
        private final F first;
        private final S second;

        public Tuple(F first, S second) {
            this.first = first;
            this.second = second;
        }

        public F getFirst() {
            return first;
        }

        public S getSecond() {
            return second;
        }
    }
}
