package com.calrito.laddervpn.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Finds the host a connection's first payload names: the Host header of an HTTP request, or the
 * server name (SNI) of a TLS ClientHello.
 */
public class HttpHostHeaderParser {
    private static final String[] METHODS = {"GET ", "POST ", "HEAD ", "PUT ", "DELETE ", "OPTIONS ", "CONNECT ", "TRACE ", "PATCH "};

    /**
     * Reads count bytes from offset; null when the payload names no host.
     */
    public static String parseHost(byte[] data, int offset, int count) {
        try {
            if (count > 0 && data[offset] == 0x16) {
                return parseServerName(data, offset, offset + count);
            }
            String text = new String(data, offset, count, StandardCharsets.ISO_8859_1);
            for (String method : METHODS) {
                if (text.startsWith(method)) {
                    return parseHttpHost(text);
                }
            }
        } catch (RuntimeException e) {
            // a payload shorter than its lengths say
        }
        return null;
    }

    /**
     * The Host header's value without a port, e.g. "example.com" for "Host: example.com:8080".
     */
    private static String parseHttpHost(String request) {
        for (String line : request.split("\r\n")) {
            if (line.isEmpty()) {
                break;
            }
            if (line.toLowerCase(Locale.ROOT).startsWith("host:")) {
                String host = line.substring(5).trim();
                int colon = host.indexOf(':');
                return colon >= 0 && !host.startsWith("[") ? host.substring(0, colon) : host;
            }
        }
        return null;
    }

    /**
     * Walks a TLS record holding a ClientHello to its server_name extension (RFC 6066).
     */
    private static String parseServerName(byte[] data, int pos, int limit) {
        // record header (5), handshake type 1 (ClientHello) and length (3), version (2), random (32)
        if (limit - pos < 43 || data[pos + 5] != 0x01) {
            return null;
        }
        pos += 43;
        pos += 1 + (data[pos] & 0xFF);      // session id
        pos += 2 + readShort(data, pos);    // cipher suites
        pos += 1 + (data[pos] & 0xFF);      // compression methods
        int end = Math.min(limit, pos + 2 + readShort(data, pos));
        pos += 2;
        while (pos + 4 <= end) {
            int type = readShort(data, pos);
            int length = readShort(data, pos + 2);
            pos += 4;
            if (type == 0) {
                // server name list length (2), name type (1), name length (2), name
                int nameLength = readShort(data, pos + 3);
                if (data[pos + 2] == 0 && pos + 5 + nameLength <= limit) {
                    return new String(data, pos + 5, nameLength, StandardCharsets.ISO_8859_1);
                }
                return null;
            }
            pos += length;
        }
        return null;
    }

    private static int readShort(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }
}
