package com.calrito.laddervpn.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrito.lib.ui.grid.SavedStateCreator;

import java.net.InetSocketAddress;

/**
 * Connection details of the proxy server, built from the user's docker_1 and stored in the
 * preferences. The values are stored as the API sends them; LadderDataMgr.getConnectDto decodes
 * them when reading.
 */
public class ConnectDto implements Parcelable {

    public static final Creator CREATOR = new SavedStateCreator(1);

    public int dockerId;
    public String remarks;
    public String host;
    public String password;
    public String method;
    public String remotePort;
    public String protocol_type;
    public String stream_type;
    public String obfs_param;
    public boolean udpdns;

    public ConnectDto(int dockerId, String remarks, String host, String password, String method,
                      String remotePort, String protocol_type, String stream_type, String obfs_param) {
        this.dockerId = dockerId;
        this.remarks = remarks;
        this.host = host;
        this.password = password;
        this.method = method;
        this.remotePort = remotePort;
        this.protocol_type = protocol_type;
        this.stream_type = stream_type;
        this.obfs_param = obfs_param;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public ConnectDto(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString());
        udpdns = in.readInt() != 0;
    }

    /**
     * The proxy server's address; host must already be decoded.
     */
    public InetSocketAddress getInetSocketAddress() {
        return new InetSocketAddress(host, Integer.parseInt(remotePort));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dockerId);
        dest.writeString(remarks);
        dest.writeString(host);
        dest.writeString(password);
        dest.writeString(method);
        dest.writeString(remotePort);
        dest.writeString(protocol_type);
        dest.writeString(stream_type);
        dest.writeString(obfs_param);
        dest.writeInt(udpdns ? 1 : 0);
    }
}
