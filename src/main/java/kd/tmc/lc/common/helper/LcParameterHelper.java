/*
 * Reads letter-of-credit application parameters for one org. Each method passes the LC application
 * id to TmcParameterHelper, so the same key gives different values for different apps or orgs.
 */
package kd.tmc.lc.common.helper;

import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/**
 * 信用证应用参数
 */
public class LcParameterHelper {

    public static boolean getAppBoolParameter(Long orgId, String key) {
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.LC.getId(), orgId, key);
    }

    public static String getAppStringParameter(Long orgId, String key) {
        return TmcParameterHelper.getAppStringParameter(TmcAppEnum.LC.getId(), orgId, key);
    }
}
