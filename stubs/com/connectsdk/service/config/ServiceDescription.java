/*
 * Stand-in for Connect SDK (com.connectsdk), which no registry serves here: only the members the
 * app calls. What discovery learned of one service of a device: its address, the search target it
 * answered, its description (names, model, UDN), the DIAL application URL and the description
 * XML itself.
 */
package com.connectsdk.service.config;

public class ServiceDescription {
    public String ipAddress;
    public String serviceFilter;
    public String location;
    public String uuid;
    public String friendlyName;
    public String modelName;
    public String modelNumber;
    public String applicationURL;
    public String descriptionXml;
}
