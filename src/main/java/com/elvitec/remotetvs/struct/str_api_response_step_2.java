package com.elvitec.remotetvs.struct;

/**
 * The TV's answer to pairing step 2: the client ack to hand to the pairing server and the session
 * id.
 */
public class str_api_response_step_2 {
    private Auth_Data auth_data;

    public str_api_response_step_2(Auth_Data auth_data) {
        this.auth_data = auth_data;
    }

    public Auth_Data getAuth_Data() {
        return auth_data;
    }

    public static class Auth_Data {
        private String request_id;
        private String ClientAckMsg;
        private String session_id;

        public String getClientAckMsg() {
            return ClientAckMsg;
        }

        public String getSession_id() {
            return session_id;
        }
    }
}
