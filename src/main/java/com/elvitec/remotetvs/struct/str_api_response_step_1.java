package com.elvitec.remotetvs.struct;

/**
 * The TV's answer to pairing step 1: the client hello to hand to the pairing server.
 */
public class str_api_response_step_1 {
    private Auth_Data auth_data;

    public str_api_response_step_1(Auth_Data auth_data) {
        this.auth_data = auth_data;
    }

    public Auth_Data getAuth_Data() {
        return auth_data;
    }

    public static class Auth_Data {
        private String auth_type;
        private String request_id;
        private String GeneratorClientHello;

        public String getRequest_id() {
            return request_id;
        }

        public String getGeneratorClientHello() {
            return GeneratorClientHello;
        }
    }
}
