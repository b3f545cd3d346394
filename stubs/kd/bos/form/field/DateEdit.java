// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.field;

import java.util.Date;

/** A date field's control: the earliest and latest dates its picker offers. */
public class DateEdit extends FieldEdit {
    private Date maxDate;
    private Date minDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }
}
