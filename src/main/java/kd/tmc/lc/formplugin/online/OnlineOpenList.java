/*
 * Sets up the online letter-of-credit list over lc_lettercredit entirely through
 * AbstractOnlineList hooks: the columns to query, four common filter fields with their matching
 * main-part keys, the status-modify form, and a new main tab as the show type.
 */
package kd.tmc.lc.formplugin.online;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.ShowType;

public class OnlineOpenList extends AbstractOnlineList {

    @Override
    protected String getEntityCaption() {
        return null;
    }

    @Override
    protected String[] getQueryAttributes() {
        return new String[]{"id", "billno", "bebankstatus", "org", "bank", "currency", "amount", "bizdate",
                "submittime", "noticebank", "benefiterother", "creditno", "isresubmit", "returnmsg"};
    }

    @Override
    protected String getModifyFormId() {
        return "lc_onlineupdatestat";
    }

    @Override
    protected ShowType getShowType() {
        return ShowType.MainNewTabPage;
    }

    @Override
    protected List<String> getCommonFilterColumns() {
        // Each entry matches the entry at the same position in getCommonFilterMainPart. For org
        // and bank, the name field pairs with the base key.
        return Arrays.asList("org.name", "bank.name", "bizdate", "bebankstatus");
    }

    @Override
    protected List<String> getCommonFilterMainPart() {
        return Arrays.asList("org", "bank", "bizdate", "bebankstatus");
    }

    @Override
    protected String getEntityName() {
        return "lc_lettercredit";
    }
}
