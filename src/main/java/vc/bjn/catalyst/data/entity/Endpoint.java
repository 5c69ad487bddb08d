/*
 * Describes one controllable endpoint as mutable properties: how to reach its control interface
 * (protocol, IP address, port, username, password), how it places calls (signaling protocol and
 * address style), and which calendar belongs to its room. Fields are read and written only through
 * the accessors, and toString prints just the id, name, control protocol, address and port.
 */
package vc.bjn.catalyst.data.entity;

import java.net.InetAddress;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;

/**
 * A video endpoint (room system) that the listener service controls, as the API sends it.
 */
public class Endpoint {
    private String id;
    private String name;
    private ControlProtocol controlProtocol;
    private InetAddress ipAddress;
    /**
     * A boxed Integer, so the port may be absent (null) rather than defaulting to zero.
     */
    private Integer port;
    private String username;
    private String password;
    private SignalingProtocol signalingProtocol;
    private String calendarId;
    /**
     * Null when unset; otherwise one of the enum's two choices, URI or H323.
     */
    private AddressStyle addressStyle;

    /**
     * How the endpoint writes an address to dial: as a URI (meeting@bridge) or in the H.323 form
     * (bridge##meeting).
     */
    public enum AddressStyle {
        URI,
        H323
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ControlProtocol getControlProtocol() {
        return controlProtocol;
    }

    public void setControlProtocol(ControlProtocol controlProtocol) {
        this.controlProtocol = controlProtocol;
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(InetAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public SignalingProtocol getSignalingProtocol() {
        return signalingProtocol;
    }

    public void setSignalingProtocol(SignalingProtocol signalingProtocol) {
        this.signalingProtocol = signalingProtocol;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public AddressStyle getAddressStyle() {
        return addressStyle;
    }

    public void setAddressStyle(AddressStyle addressStyle) {
        this.addressStyle = addressStyle;
    }

    @Override
    public String toString() {
        // Leaves out the username and password, along with the signaling protocol, calendar id and
        // address style. Unset fields print as null, for example Endpoint[id=e1, name=null,
        // controlProtocol=null, ipAddress=null, port=null].
        return "Endpoint[id=" + id + ", name=" + name + ", controlProtocol=" + controlProtocol + ", ipAddress=" + ipAddress + ", port=" + port + "]";
    }
}
