/*
 * Collects payload chunks in a TreeMap keyed by an int position and joins them in ascending key
 * order. Keys come either from the caller or from nextAckID, which setNextAckID seeds and each
 * keyless addFragment advances by the chunk's length.
 */
package com.calrito.laddervpn.core.tunnel.learn;

import com.calrito.laddervpn.core.log.PZLogger;

import java.util.Map;
import java.util.TreeMap;

public class TCPPayloadAssembler {

    private final TreeMap<Integer, byte[]> fragments;
    /**
     * Starts at 0 unless set; clear leaves it unchanged.
     */
    private int nextAckID;

    public TCPPayloadAssembler() {
        this.fragments = new TreeMap<>();
    }

    public void addFragment(int ackID, byte[] data) {
        // A repeated key replaces the earlier chunk.
        fragments.put(ackID, data);
    }

    public void addFragment(byte[] data) {
        this.addFragment(nextAckID, data);
        // Example: after setNextAckID(1000), a 300-byte chunk goes under key 1000 and the next one
        // under 1300.
        nextAckID += data.length;
    }

    /**
     * Keys order the chunks as signed ints; gaps or overlaps between them are not checked, and the
     * result's length is the sum of all chunk lengths. With nothing added, the result is null
     * rather than an empty array.
     */
    public byte[] assemble() {
        if (fragments.isEmpty()) {
            return null;
        }

        // 使用计算出的总长度初始化 payload 字节数组
        byte[] payload = new byte[fragments.values().stream().mapToInt(data -> data.length).sum()];

        int payloadIndex = 0;

        // 遍历 TreeMap，并将每个片段的数据复制到 payload 数组中
        for (Map.Entry<Integer, byte[]> entry : fragments.entrySet()) {
            byte[] fragmentData = entry.getValue();
            System.arraycopy(fragmentData, 0, payload, payloadIndex, fragmentData.length);
            payloadIndex += fragmentData.length;  // 更新 payloadIndex 以指向下一个空闲位置
        }

        return payload;
    }

    public static int fragmentLength(byte[] data) {
        return data.length;
    }

    // 清除 fragments
    public void clear() {
        fragments.clear();
    }

    // print
    public void debugFragments() {
        for (Map.Entry<Integer, byte[]> entry : fragments.entrySet()) {
            int key = entry.getKey();
            byte[] value = entry.getValue();
            PZLogger.debug("debugFragments nextAckID: %d, Length: %d\n", key, value.length);
        }
    }

    //fragments
    public TreeMap<Integer, byte[]> getFragments() {
        // Returns the live map, so changes made through it show up in assemble.
        return fragments;
    }

    // 方法以设置 nextAckID
    public void setNextAckID(int nextAckID) {
        this.nextAckID = nextAckID;
    }
}
