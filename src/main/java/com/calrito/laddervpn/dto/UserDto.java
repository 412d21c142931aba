package com.calrito.laddervpn.dto;

import java.io.Serializable;

/**
 * The signed-in user as the API sends it (currentuser / docker_user_plan). It is stored whole in
 * the preferences, so the field names are the API's JSON names.
 */
public class UserDto implements Serializable {

    private String email;
    /**
     * The user's plan; null while the user has none.
     */
    private Userplan userplan;
    /**
     * The server the user is assigned to; null while none is chosen.
     */
    private Docker docker_1;

    public String getEmail() {
        return email;
    }

    public Userplan getUserplan() {
        return userplan;
    }

    public Docker getDocker_1() {
        return docker_1;
    }

    /**
     * end_time is in seconds, like LadderDataMgr.getCurrentTime().
     */
    public static class Userplan implements Serializable {

        private boolean isactive;
        private Long end_time;
        private String left_days_desc;

        public boolean getIsactive() {
            return isactive;
        }

        public Long getEnd_time() {
            return end_time;
        }

        public String getLeft_days_desc() {
            return left_days_desc;
        }
    }

    /**
     * Connection details of the assigned server. The connection values are sent encoded and are
     * decoded by LadderDataMgr.getConnectDto.
     */
    public static class Docker implements Serializable {

        private Long docker_id;
        /**
         * Primitive, so PZServerAdapter's == against PZServerDto.getServer_id() compares values.
         */
        private long server_id;
        private String ip;
        private String password;
        private String method;
        private String port;
        private String protocol_type;
        private String stream_type;
        private String redir;
        private String location_icon;

        public Long getDocker_id() {
            return docker_id;
        }

        public long getServer_id() {
            return server_id;
        }

        public String getIp() {
            return ip;
        }

        public String getPassword() {
            return password;
        }

        public String getMethod() {
            return method;
        }

        public String getPort() {
            return port;
        }

        public String getProtocol_type() {
            return protocol_type;
        }

        public String getStream_type() {
            return stream_type;
        }

        public String getRedir() {
            return redir;
        }

        public String getLocation_icon() {
            return location_icon;
        }
    }
}
