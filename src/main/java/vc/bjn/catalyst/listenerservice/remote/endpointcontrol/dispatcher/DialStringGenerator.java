package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Writes what an endpoint dials to join a meeting on a bridge. A dial style with a template says
 * it; otherwise the endpoint's address style does: meeting.passcode@bridge as a URI, or
 * bridge##meeting#passcode in the H.323 form, each without the passcode when there is none.
 */
@Component
public class DialStringGenerator {

    /**
     * bridgeAddress must not be null, because String.replace rejects a null replacement. Example:
     * bridge "b", meeting "111" and passcode "22" give "111.22@b", or "b##111#22" for H.323.
     */
    public String getDialString(String bridgeAddress, String meetingId, String passcode, DialStyle dialStyle,
            Endpoint.AddressStyle addressStyle) {
        String template;
        if (dialStyle != null && StringUtils.hasText(dialStyle.getTemplate())) {
            template = dialStyle.getTemplate();
        } else if (addressStyle == Endpoint.AddressStyle.H323) {
            template = StringUtils.hasText(passcode) ? "{bridge}##{meeting}#{passcode}" : "{bridge}##{meeting}";
        } else {
            template = StringUtils.hasText(passcode) ? "{meeting}.{passcode}@{bridge}" : "{meeting}@{bridge}";
        }
        return template.replace("{bridge}", bridgeAddress)
                .replace("{meeting}", meetingId == null ? "" : meetingId)
                .replace("{passcode}", passcode == null ? "" : passcode);
    }
}
