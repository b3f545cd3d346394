/*
 * Tests the two online result lists: arrival results, which link by bill number to their arrival,
 * download attached files and open the arrival sync form, and opening results, which link to their
 * letter of credit and open their own sync form. The download check reads the file list and the
 * per-file download results to decide between refusing, running, or asking before running again.
 */
package kd.tmc.lc.formplugin.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.lc.formplugin.Forms;

public class OnlineQueryListTest {

    /**
     * Finds a record's row index by primary key so the tests do not depend on list order; fails
     * the test if the record is not listed.
     */
    private static int rowOf(ListView list, DynamicObject record) {
        for (int i = 0; i < list.getRows().size(); i++) {
            if (record.getPkValue().equals(list.getRows().get(i).getPkValue())) {
                return i;
            }
        }
        throw new AssertionError("no row of " + record);
    }

    /**
     * Returns the most recently shown form parameter, which the link tests read after each click.
     */
    private static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    public void arrivalRecordsSyncLinkAndDownload() {
        DynamicObject arrival = Forms.record("lc_arrival", "billno", "AQ-ARR-1");
        DynamicObject noFiles = Forms.record("lc_arronlineresult", "lcbillno", "AQ-ARR-1", "filelist_tag", "");
        // AQ-ARR-404 matches no arrival, so its link shows the missing-bill message.
        DynamicObject downloading = Forms.record("lc_arronlineresult", "lcbillno", "AQ-ARR-404",
                "filelist_tag", "[\"a.pdf\"]", "filestatus", "downloading");
        // One of two files is downloaded, so the download runs without asking.
        DynamicObject partly = Forms.record("lc_arronlineresult", "filelist_tag", "[\"a.pdf\",\"b.pdf\"]",
                "filelistres_tag", "[{\"downLoad\":true},{\"downLoad\":false}]");
        // Every listed file reports downloaded, so the download asks for confirmation first.
        DynamicObject all = Forms.record("lc_arronlineresult", "filelist_tag", "[\"a.pdf\"]",
                "filelistres_tag", "[{\"downLoad\":true}]");
        ListView list = Forms.openList("lc_arronlineresult");

        list.hyperLinkClick("lcbillno", rowOf(list, noFiles));
        assertEquals(arrival.getPkValue(), ((BillShowParameter) lastShown(list)).getPkId());
        list.hyperLinkClick("lcbillno", rowOf(list, downloading));
        assertEquals("到单处理单数据不存在，请检查！", list.getMessages().get(0));

        // Message 0 came from the failed link, so these two refusals take indexes 1 and 2.
        String[] tips = {"文件列表为空，无需下载。", "文件正在下载中，请稍后再试。"};
        for (DynamicObject record : Arrays.asList(noFiles, downloading)) {
            list.select(record.getPkValue());
            assertFalse(list.invokeOperation("downloadfile").isSuccess());
        }
        assertEquals(Arrays.asList(tips), list.getMessages().subList(1, 3));
        list.select(partly.getPkValue());
        assertTrue(list.invokeOperation("downloadfile").isSuccess());

        // Cleared so that get(0) below is the run started by the confirmation.
        TmcOperateServiceHelper.getExecuted().clear();
        list.select(all.getPkValue());
        assertFalse(list.invokeOperation("downloadfile").isSuccess());
        assertEquals("文件已全部下载成功，是否继续下载？", list.getMessages().get(3));
        // Answering Yes runs downloadfile with the selected primary key as the first element of
        // the array at index 2.
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("downloadfile", TmcOperateServiceHelper.getExecuted().get(0)[0]);
        assertEquals(all.getPkValue(), ((Object[]) TmcOperateServiceHelper.getExecuted().get(0)[2])[0]);

        list.invokeOperation("arrquery");
        FormView sync = list.getChildren().get(list.getChildren().size() - 1);
        assertEquals("lc_arrsynctrans", sync.getFormShowParameter().getFormId());
        int rows = list.getRows().size();
        // Adding a result while the sync form is open and then closing it shows the list is
        // reloaded on close.
        Forms.record("lc_arronlineresult", "filelist_tag", "");
        sync.close();
        assertEquals(rows + 1, list.getRows().size());
    }

    @Test
    public void openingRecordsSyncAndLinkToTheirLetterOfCredit() {
        DynamicObject letter = Forms.record("lc_lettercredit", "billno", "OQ-LC-1");
        DynamicObject result = Forms.record("lc_onlineresult", "lcbillno", "OQ-LC-1");
        ListView list = Forms.openList("lc_onlineresult");
        list.hyperLinkClick("lcbillno", rowOf(list, result));
        assertEquals(letter.getPkValue(), ((BillShowParameter) lastShown(list)).getPkId());
        assertTrue(list.invokeOperation("query").isSuccess());
        assertEquals("lc_synctrans", list.getChildren().get(list.getChildren().size() - 1).getFormId());
    }
}
