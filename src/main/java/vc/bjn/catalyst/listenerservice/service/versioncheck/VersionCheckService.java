package vc.bjn.catalyst.listenerservice.service.versioncheck;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;

/**
 * Compares this installation with the latest published version.
 */
public interface VersionCheckService {

    /**
     * -1 when this installation is behind the latest version, 0 when it is the latest, 1 when it is
     * ahead.
     */
    int compareSelfToLatestVersion() throws ListenerServiceException.VersionCheckException;
}
