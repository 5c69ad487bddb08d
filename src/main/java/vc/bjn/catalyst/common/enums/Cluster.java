/*
 * Lists three conference deployments, each fixed at construction with four host names: one for
 * H.323 dialing, one for SIP, one for the main API and one for the a2m API. Plain getters read
 * them back.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.doc.annotations.DocComment;

public enum Cluster {
    @DocComment("<code>meet.example</code> or <code>sip.meet.example</code>")
    PROD("meet.example", "sip.meet.example", "api.conference.example", "a2m.conference.example"),

    @DocComment("<code>a.meet.example</code>")
    STAGE("a.meet.example", "a.meet.example", "api.a.conference.example", "a2m.a.conference.example"),

    @DocComment("the Conference QA cluster")
    QA("bl1.q1.conferencedev.example", "bl1.q1.conferencedev.example", "api.qa.conferencedev.example", "a2m.qa.conferencedev.example");

    /**
     * These are final and set only in the constructor, so a constant's hosts stay fixed. In STAGE
     * and QA the H.323 and SIP fields hold the same host.
     */
    private final String h323Address, sipAddress, apiAddress, a2mApiAddress;

    private Cluster(String h323Address, String sipAddress, String apiAddress, String a2mApiAddress) {
        this.h323Address = h323Address;
        this.sipAddress = sipAddress;
        this.apiAddress = apiAddress;
        this.a2mApiAddress = a2mApiAddress;
    }

    public String getH323Address() {
        return h323Address;
    }

    public String getSipAddress() {
        return sipAddress;
    }

    public String getApiAddress() {
        return apiAddress;
    }

    public String getA2mApiAddress() {
        return a2mApiAddress;
    }
}
