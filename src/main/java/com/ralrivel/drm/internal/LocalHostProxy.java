/*
 * Base for a local HTTP proxy that serves decrypted media over a loopback server socket. The
 * constructor binds to a free loopback port and builds proxyUrl from that port and a random
 * 20-character path token. Subclasses parse Range headers, translate byte ranges and the total
 * length through the native layer, and pass each chunk through decryptChunk. decryptChunk also
 * runs periodic environment checks and turns native result codes into failure state through fail.
 * hasMediaServerConnection scans the kernel TCP tables to confirm who is connected to the socket,
 * and the stopped, suspended and bufferedTime fields decide canContinue.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public abstract class LocalHostProxy extends BaseProxyTask {

    /**
     * A direct 64 KiB buffer that every decryptChunk call reuses; input larger than its capacity
     * is cut to fit.
     */
    private ByteBuffer buffer;
    /**
     * Zero means not yet known, and getTotalLength queries the native layer only while the value
     * is zero.
     */
    private long cachedLength = 0;
    protected ServerSocket serverSocket;
    protected boolean encrypted;
    protected String assetPath;
    /**
     * The random path component of proxyUrl.
     */
    protected String pathToken;
    private String proxyUrl;

    protected boolean waitingForData = false;
    protected boolean completed = false;
    protected boolean active = false;
    protected boolean errored = false;
    /**
     * Cleared only when fail is called with AlreadyPlaying.
     */
    protected boolean retryable = true;
    /**
     * callCount and checkInterval pace the environment checks in decryptChunk: the interval starts
     * at 20 and doubles until it reaches 160.
     */
    private long callCount = 0;
    private long checkInterval = 20;

    /**
     * Set by fail and stopPlayback, and read only through canContinue.
     */
    private boolean stopped = false;
    protected boolean suspended = false;
    /**
     * canContinue returns false once this exceeds 10000; for example, 10000 still continues and
     * 10001 does not.
     */
    protected long bufferedTime = 0;

    protected WVStatus status = WVStatus.OK;
    protected String errorMessage = "";

    public LocalHostProxy(Session2 session, String path)
            throws WVException {

        super(session);

        try {
            // Fill in details for the ServerSocket
            serverSocket = new ServerSocket();
            // Port 0 on the loopback address binds to a free ephemeral port, so the port is known
            // only after binding and is read back for proxyUrl.
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0)); // Bind to any free port

            // Set the timeout for the listening operation
            if (session.getPendingId() >= 0) {
                // A non-negative pending ID from the session becomes the accept timeout in
                // milliseconds, and otherwise 5000 ms is used; under ServerSocket rules, zero
                // means wait without limit.
                serverSocket.setSoTimeout(session.getPendingId());
            } else {
                serverSocket.setSoTimeout(5000);
            }
        } catch (IOException e) {
            // A failure to create, bind or configure the socket becomes a WVException with
            // SystemCallError.
            String error = "Server socket error. ";
            error += e.getMessage();
            throw new WVException(WVStatus.SystemCallError, error);
        }

        assetPath = path;
        pathToken = RandomUtil.randomString(20);
        RandomUtil.randomString(10);
        RandomUtil.randomString(10);

        // Create the local url
        proxyUrl = "http://127.0.0.1:" + serverSocket.getLocalPort() + "/"
                + pathToken;

        buffer = ByteBuffer.allocateDirect(65536);
    }

    // procFileLine look like:
    // 1: 0100007F:0CEA 0100007F:1F5C 01 00000000:00000000 00:00000000
    // 00000000 1013        0 203550042 1 dcb5aa00 299 0 0 10 0

    // first to have local inet address (as a hex string)
    // second to have local port (as a hex string)
    // third to have remote inet address (as a hex string)
    // fourth to have the remote port (as a hex string)
    // fifth to have the uid (as a decimal string)
    private int parseProcNetEntry(String procFileLine) {
        // Returns -1 unless the line is a loopback-to-loopback connection that touches this
        // proxy's port; otherwise it returns the other port in the low bits plus one flag bit for
        // which side matched and which uid owns the entry.
        int value = -1;

        // Splits on colons, commas and whitespace, so with the kernel's leading indentation
        // parts[0] is empty, parts[2] and parts[3] are the local address and port, parts[4] and
        // parts[5] the remote address and port, and parts[12] the uid.
        Pattern p = Pattern.compile("[,:\\s\\t]+");
        String[] parts = p.split(procFileLine);
        String localAddress = parts[2];
        String localPort = parts[3];
        String remoteAddress = parts[4];
        String remotePort = parts[5];
        String uid = parts[12];

        if ((localAddress.compareToIgnoreCase("0000000000000000FFFF00000100007F") == 0
                || localAddress.compareToIgnoreCase("0100007F") == 0)
                && (remoteAddress
                        .compareToIgnoreCase("0000000000000000FFFF00000100007F") == 0
                        || remoteAddress.compareToIgnoreCase("0100007F") == 0)) {

            // Uid 1013 is treated as the media server, 0 as root, and this process's own uid as
            // the app, and all are compared as decimal strings.
            String mediaServerUid = Integer.toString(1013);
            String rootUid = Integer.toString(0);
            String previousUid = Integer.toString(android.os.Process.myUid());
            // The proxy port in hex, compared case-insensitively with the kernel's port fields.
            String myPort = Integer.toHexString(serverSocket.getLocalPort());

            try {
                // We find our entry by first looking for a match
                // on the remote port then a match on local port.
                if (remotePort.compareToIgnoreCase(myPort) == 0) {
                    // If the local port matches one of the
                    // media server ports listed, then this is
                    // a possible mediaserver connection.
                    if (uid.compareToIgnoreCase(mediaServerUid) == 0) {
                        // local port with mediaServerPort indicator bit
                        value = Integer.parseInt(localPort, 16) | 0x01000000;
                    }
                    else if(uid.compareToIgnoreCase(rootUid) == 0) {
                        // local port with root indicator bit
                        value = Integer.parseInt(localPort, 16) | 0x04000000;
                    }
                    else if(uid.compareToIgnoreCase(previousUid) == 0) {
                        // local port with app indicator bit
                        value = Integer.parseInt(localPort, 16) | 0x10000000;
                    }
                } else if (localPort.compareToIgnoreCase(myPort) == 0) {
                    if(uid.compareToIgnoreCase(previousUid) == 0) {
                        // remote port with app indicator bit
                        value = Integer.parseInt(remotePort, 16) | 0x02000000;
                    }
                    else if(uid.compareToIgnoreCase(rootUid) == 0) {
                        // remote port with root indicator bit
                        value = Integer.parseInt(remotePort, 16) | 0x08000000;
                    }
                }
            } catch (NumberFormatException e) {
                // value stays -1.
            }
        }

        return value;
    }

    // There is a range parameter in the http header
    // The following range formats are supported:
    // 100- (for a start of 100, meaning go to the end of the data).
    // 100-500 (for a start of 100 and a end of 500).
    protected static boolean parseRangeHeader(String header, long[] range) {
        // range must arrive holding a default start in range[0] and an upper bound in range[1],
        // which the header can only lower; lines must end in CR.
        boolean rangeParsed = false;

        int index = header.indexOf("Range: bytes=");

        if (index != -1) {
            rangeParsed=true;
            // Skips past the 13 characters of "Range: bytes=".
            index += 13;

            // Find the index of the hyphen separating the beginning
            // and the end of the parameter range.
            int to = header.indexOf('-', index);
            int cr = header.indexOf('\r', index);

            if (to != -1) {
                range[0] = Long.parseLong(header.substring(index, to));
                // An end is read only if digits sit between the hyphen and the CR, and it is kept
                // only when it lies strictly between the start and the current range[1]; for
                // example, "bytes=100-500" with range[1] = 1000 gives {100, 500}, while
                // "bytes=100-" leaves 1000.
                if (to + 1 < cr) {
                    long rank = Long.parseLong(header.substring(to + 1, cr));
                    if (range[0] < rank && rank < range[1])
                        range[1] = rank;
                }
            }
            else {
                // With no hyphen, everything up to the CR is the start, and a malformed number
                // throws NumberFormatException to the caller.
                range[0] = Long.parseLong(header.substring(index, cr));
            }
        }

        return rangeParsed;
    }

    @Override
    protected final WVEvent resolveEvent(Operation operation, WVStatus status) {
        return status == WVStatus.OK ? WVEvent.Playing : WVEvent.PlayFailed;
    }

    /**
     * Records a failure without dispatching an event; each call overwrites status and
     * errorMessage, so when several checks fail in one pass the last failure wins.
     */
    public void fail(WVStatus errorStatus, String msg) {
        stopped = true;
        errored = true;
        if(errorStatus == WVStatus.AlreadyPlaying) {
            retryable = false;
        }
        active = false;
        status = errorStatus;
        errorMessage = msg;
    }

    @Override
    public final void setEncrypted(boolean encrypt) {
        encrypted = encrypt;
    }

    /**
     * Splits each 64-bit offset into high and low 32-bit words for the native call, which rewrites
     * the array in place, then joins them again; for example, 0x100000010 travels as {1, 0x10},
     * and masking keeps a low word with its top bit set from sign-extending.
     */
    protected final void queryByteRange(long[] byteRange) {
        int[] range = new int[] {(int) ((byteRange[0] >> 32) & 0x0FFFFFFFFl), (int)(byteRange[0] & 0x0FFFFFFFFl),
                (int)((byteRange[1] >> 32) & 0x0FFFFFFFFl), (int)(byteRange[1] & 0x0FFFFFFFFl) };

        JNI.getInstance().translateByteRange(getSessionId(), hashCode(), range);

        byteRange[0] = ((long)(range[0] & 0x0FFFFFFFFl) << 32) + (range[1] & 0x0FFFFFFFFl);
        byteRange[1] = ((long)(range[2] & 0x0FFFFFFFFl) << 32) + (range[3] & 0x0FFFFFFFFl);
    }

    protected final boolean hasMediaServerConnection() {
        // Reads both TCP tables, sorts each matching entry's port into five lists by flag bit,
        // then looks for one connection seen from both ends: a client's own port equal to the peer
        // port of a socket accepted on the proxy port. If a table can't be read, the error is
        // logged and the other table is still scanned.
        boolean isMediaPlayerConnectionMade = false;
        String[] procFiles = { "/proc/net/tcp", "/proc/net/tcp6" };
        List<Integer> mediaServerLocalPorts = new ArrayList<Integer>();
        List<Integer> mediaServerRemotePorts = new ArrayList<Integer>();
        List<Integer> localPorts = new ArrayList<Integer>();
        List<Integer> remotePorts = new ArrayList<Integer>();
        List<Integer> appLocalPorts = new ArrayList<Integer>();

        String msg = "LocalHostProxy: mediaPlayerProcessCheck: Pid: "
                + android.os.Process.myPid() + ", Uid: "
                + android.os.Process.myUid() + ", port: "
                + Integer.toHexString(serverSocket.getLocalPort());

        // Here we check to find out if the MediaPlayer process is
        // connected to our
        // server socket.

        for (int lineno = 0; lineno < procFiles.length; lineno++) {

            try {
                RandomAccessFile reader = new RandomAccessFile(procFiles[lineno],
                        "r");
                String line = reader.readLine();

                while (line != null) {
                    msg = "LocalHostProxy: mediaPlayerProcessCheck: line: \n" + line;

                    int parsedLine = parseProcNetEntry(line);

                    if(parsedLine >= 0) {
                        // The top byte holds the flag and the low 24 bits hold the port.
                        switch(parsedLine & 0xFF000000) {
                            case 0x01000000:
                                mediaServerLocalPorts.add(0x00FFFFFF & parsedLine);
                                break;
                            case 0x02000000:
                                mediaServerRemotePorts.add(0x00FFFFFF & parsedLine);
                                break;
                            case 0x04000000:
                                localPorts.add(0x00FFFFFF & parsedLine);
                                break;
                            case 0x08000000:
                                remotePorts.add(0x00FFFFFF & parsedLine);
                                break;
                            case 0x10000000:
                                appLocalPorts.add(0x00FFFFFF & parsedLine);
                                break;
                        }
                    }

                    line = reader.readLine();
                }

                reader.close();
            } catch (FileNotFoundException e) {
                Logger.logError(getClass().getName() + ": " + e.getMessage());
            } catch (IOException e) {
                Logger.logError(getClass().getName() + ": " + e.getMessage());
            }
        }

        // first try local mediaserver socket to remote mediasserver socket.
        L:for (Integer localPort : mediaServerLocalPorts) {
            for (Integer remotePort : mediaServerRemotePorts) {
                msg = "mediaServerPorts: local: "
                        + Integer.toHexString(localPort) + ", remote: "
                        + Integer.toHexString(remotePort);

                if (localPort != -1 && localPort.compareTo(remotePort) == 0) {
                    isMediaPlayerConnectionMade = true;
                    break L;
                }
            }

            //next try local mediaserver socket to remote root socket.
            for (Integer remotePort : remotePorts) {
                msg = "mediaServerPorts: local: "
                        + Integer.toHexString(localPort) + ", root remote: "
                        + Integer.toHexString(remotePort);

                if (localPort != -1 && localPort.compareTo(remotePort) == 0) {
                    isMediaPlayerConnectionMade = true;
                    break L;
                }
            }
        }

        // second try local root socket to remote mediaserver socket.
        if(!isMediaPlayerConnectionMade) {
            L:for (Integer localPort : localPorts) {
                for (Integer remotePort : mediaServerRemotePorts) {
                    msg = "mediaServerPorts: root local: "
                            + Integer.toHexString(localPort) + ", remote: "
                            + Integer.toHexString(remotePort);

                    if (remotePort != -1 && remotePort.compareTo(localPort) == 0) {
                        isMediaPlayerConnectionMade = true;
                        break L;
                    }
                }
            }
        }

        // then try local tunnel socket to remote mediaserver socket.
        if(!isMediaPlayerConnectionMade) {
            L:for (Integer localPort : appLocalPorts) {
                for (Integer remotePort : mediaServerRemotePorts) {
                    msg = "mediaServerAppPorts: local: "
                            + Integer.toHexString(localPort) + ", remote: "
                            + Integer.toHexString(remotePort);

                    if (localPort != -1 && localPort.compareTo(remotePort) == 0) {
                        isMediaPlayerConnectionMade = true;
                        break L;
                    }
                }
            }
        }

        return isMediaPlayerConnectionMade;
    }

    protected final int decryptChunk(byte[] bytes, int len)  {
        // Returns the count from the native result, which is 0 when that count is out of range, or
        // -1 when len is negative or the native result has fewer than three fields; on the success
        // codes the decrypted bytes are copied back into bytes.
        int bytesOut = -1;

        // Periodically verify the environment against a random challenge.
        if(callCount++ > checkInterval) {
            // The check first runs on the 22nd call, then after 42 and 82 more calls, and from
            // then on every 162 calls, because callCount restarts at zero and checkInterval stops
            // doubling at 160.
            SignatureVerifier sv = new SignatureVerifier();
            try
            {
                int seed = new Random().nextInt();
                int packed = sv.checkEnvironment(seed);
                // A zero result fails at once, but the remaining checks still run, and any later
                // fail overwrites this message.
                if(packed == 0){
                    fail(WVStatus.TamperDetected, "serror (21)");
                }
                // Bits 8 to 13 of the packed result must leave remainder 1 when divided by 5.
                int yr = (packed & 0x003F00) >>> 8;
                if(yr % 5 != 1) {
                    fail(WVStatus.TamperDetected,"serror (25)");
                }
                // The expected top and bottom bytes of packed are built as a chain of sums modulo
                // 255 over the seed's four bytes, the extracted field and the constant 123; the
                // top byte must equal p and the bottom byte must equal q.
                int a = ((seed & 0x00FF00) >>> 8) % 255;
                int b = a % 255;
                int d = (a + ((seed & 0xFF0000) >>> 16)) % 255;
                int e = (d + b) % 255;
                int g = (d + (seed & 0xFF)) % 255;
                int h = (g + e) % 255;
                int i = (g + ((seed & 0xFF000000) >>> 24)) % 255;
                int k = (i + h) % 255;
                int m = (i + (yr & 0xFF)) % 255;
                int n = (m + k) % 255;
                int p = (m + 123) % 255;
                int q = (p + n) % 255;
                int pack1 = (packed & 0xFF000000) >>> 24;
                int pack2 = packed & 0xFF;
                if(pack1 != p) {
                    fail(WVStatus.TamperDetected,"serror (26)");
                }
                if(pack2 != q) {
                    fail(WVStatus.TamperDetected,"serror (27)");
                }
            }
            catch (Exception ex) {
                String message = getClass().getName() + ", " + ex.getMessage();
                fail(WVStatus.TamperDetected, "serror (22): " + ex.getMessage() );
            }

            if(checkInterval < 159) {
                checkInterval *= 2;
            }
            callCount = 0;
        }

        ((Buffer) buffer).rewind();
        ((Buffer) buffer).limit(buffer.capacity());
        // The buffer is reset to its full capacity before each chunk, and a negative len skips
        // decryption entirely.
        if (len >= 0) {
            // len is limited by the caller's array and by the 65536-byte buffer; for example, len
            // 100000 with a 131072-byte array becomes 65536.
            if(len > bytes.length) {
                len = bytes.length;
            }
            if(len > buffer.remaining()) {
                len = buffer.remaining();
            }
            buffer.put(bytes, 0, len);
            // Decrypts in the shared buffer; the result fields are a result code, an output byte
            // count and an error message.
            String[] rlt = decryptBuffer(buffer, len);
            if(rlt.length >= 3) {
                int parseResult = Integer.parseInt(rlt[0]);
                bytesOut = Integer.parseInt(rlt[1]);
                String errptr = rlt[2];

                String retStr = "decrypt: parseResult: " + parseResult + ", bytes: " + bytesOut;

                switch (parseResult) {
                case 0:// Success
                case 1:
                    // For codes 0 and 1, a count outside 0 to capacity is logged and replaced by
                    // 0; otherwise that many bytes are copied back to the start of bytes.
                    if (bytesOut > buffer.capacity() || bytesOut < 0) {
                        Logger.logError("decrypt error: " + bytesOut + " (lhp:d)");
                        ((Buffer) buffer).rewind();
                        ((Buffer) buffer).limit(0);
                        bytesOut = 0;
                    }
                    else {
                        ((Buffer) buffer).rewind();
                        ((Buffer) buffer).limit(bytesOut);
                        buffer.get(bytes, 0, bytesOut);
                    }
                    waitingForData = false;
                    break;

                case 2:// Unsupported file format
                    fail(WVStatus.BadMedia, "Unsupported file format (lhp:d)");
                    break;

                case 3:// Unsupported data format
                    fail(WVStatus.BadMedia, "Unsupported data format (lhp:d)");
                    break;

                case 4: // decode error
                    fail(WVStatus.BadMedia, "Decode error (lhp:d)");
                    break;

                case 5: // tamper detected
                    fail(WVStatus.TamperDetected, "serror (23) (lhp:d)");
                    break;

                // Code 7 only sets waitingForData, which the success codes clear again.
                case 7:
                    waitingForData = true;
                    break;

                case 8: // Could not reserve bytes
                    fail(WVStatus.OutOfMemoryError, "Unable to reserve bytes (lhp:d)");
                    break;

                case 9:// Write error
                    fail(WVStatus.OutOfMemoryError, "Write error (lhp:d)");
                    break;

                // Code 16 changes no state, and an unknown code is only logged.
                case 16:
                     break;

                case 100: // license expired
                    fail(WVStatus.LicenseExpired, errptr);
                    break;

                case 101:// system time tampering detected
                    fail(WVStatus.ClockTamperDetected, "serror (24) (lhp:d)");
                    break;

                case 102:// heartbeat errors
                case 103:
                case 104:
                    fail(WVStatus.HeartbeatError, errptr);
                    break;
                // Failing with AlreadyPlaying also clears retryable.
                case 106: // decrypt busy
                    fail(WVStatus.AlreadyPlaying, "Another playback command has been requested");
                    break;
                default:
                    Logger.logError("decrypt returned error: " + parseResult + " (lhp:d)");
                    break;
                }
            }
        }

        return bytesOut;
    }

    protected final long getTotalLength() {
        // A native length of zero is never cached, so the native layer is queried again on each
        // call until it reports a non-zero length.
        if (cachedLength == 0) {
            int[] len = new int[] {0,0};

            JNI.getInstance().queryTotalLength(getSessionId(), hashCode(), len);

            cachedLength = ((long)(len[0] & 0x0FFFFFFFFl) << 32);
            cachedLength += (len[1] & 0x0FFFFFFFFl);
        }

        return cachedLength;
    }

    /**
     * Marks the proxy stopped and sends a Stopped event.
     */
    public final void stopPlayback(WVStatus status, String errorMessage) {
        stopped = true;

        // The Stopped event carries the asset path and the flag last set by setEncrypted.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("WVAssetPathKey", assetPath);
        map.put("WVIsEncryptedKey",encrypted);

        dispatchEvent(WVEvent.Stopped, status, errorMessage, map);
    }

    public final String getProxyUrl() {
        return proxyUrl;
    }

    @Override
    protected final void onCompleted() {
        completed = true;
    }

    public final boolean canContinue() {
        // Returns false once fail or stopPlayback has stopped the proxy, while suspended is set,
        // or after bufferedTime passes 10000.
        return !(stopped || suspended || bufferedTime > 10000);
    }

}
