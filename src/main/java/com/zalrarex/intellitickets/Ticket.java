/*
 * Holds one scanned ticket: its code, punched state, validation timestamp, optional seat, type,
 * zone and error text, and an update flag. The timestamp is kept as text in the
 * yyyy-MM-dd'T'HH:mm:ss pattern and is reformatted on demand, either for display or as a
 * server-style string, giving an empty result when it cannot be parsed. loadChildrenItems rebuilds
 * listDetail, and getChildrenCount and getChildrenValue read that list, so it must run before them
 * for the values to be current.
 */
package com.zalrarex.intellitickets;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class Ticket {
    String code;
    /**
     * Boxed, and the Boolean constructors can leave it null; loadChildrenItems unboxes it, so a
     * null value throws NullPointerException there.
     */
    Boolean isPunched;
    /**
     * Expected in the yyyy-MM-dd'T'HH:mm:ss pattern; both formatting getters return an empty
     * string for anything else.
     */
    String datetimeValidator;
    String customerName;
    String seat;
    String type;
    String zoneName;
    /**
     * Starts false; only the two integer constructors and the two setters at the end change it.
     */
    boolean update = false;
    /**
     * Empty by default; loadChildrenItems treats null and an empty string the same way, as no
     * error.
     */
    String error = "";
    /**
     * Used by both getters to parse datetimeValidator; each ticket gets its own formatter.
     */
    SimpleDateFormat simpleDateFormatT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    List<String> listDetail = new ArrayList<String>();

    /**
     * Leaves customer, seat, type and zone null, error empty and update false.
     */
    Ticket(String code, Boolean isPunched, String datetimeValidator) {
        this.code = code;
        this.isPunched = isPunched;
        this.datetimeValidator = datetimeValidator;
    }

    /**
     * The integer flags map 1 to true and any other value, such as 0 or 2, to false.
     */
    Ticket(String code, String customerName, int isPunched, String seat, String type, String zoneName, String datetimeValidator, int update) {
        this.code = code;
        this.customerName = customerName;
        if (isPunched == 1) {
            this.isPunched = true;
        } else {
            this.isPunched = false;
        }
        this.seat = seat;
        this.type = type;
        this.zoneName = zoneName;
        this.datetimeValidator = datetimeValidator;
        if (update == 1) {
            this.update = true;
        } else {
            this.update = false;
        }
    }

    /**
     * Same flag mapping as the constructor above, plus the error text.
     */
    Ticket(String code, String customerName, int isPunched, String seat, String type, String zoneName, String datetimeValidator, int update, String error) {
        this.code = code;
        this.customerName = customerName;
        if (isPunched == 1) {
            this.isPunched = true;
        } else {
            this.isPunched = false;
        }
        this.seat = seat;
        this.type = type;
        this.zoneName = zoneName;
        this.datetimeValidator = datetimeValidator;
        if (update == 1) {
            this.update = true;
        } else {
            this.update = false;
        }
        this.error = error;
    }

    /**
     * Takes the punched state as given, which may be null; update stays false and error stays
     * empty.
     */
    Ticket(String code, String customerName, Boolean isPunched, String seat, String type, String zoneName, String datetimeValidator) {
        this.code = code;
        this.customerName = customerName;
        this.isPunched = isPunched;
        this.seat = seat;
        this.type = type;
        this.zoneName = zoneName;
        this.datetimeValidator = datetimeValidator;
    }

    /**
     * Parses datetimeValidator and renders day/month/year, two spaces, then hour:minute. Only the
     * minutes are zero-padded, and one is added to Calendar's zero-based month, so month index 6,
     * hour 9 and minute 5 show as month 7 and time 9:05. A null or malformed value is caught and
     * logged, and the result is an empty string.
     */
    public String getDatetimeValidatorT() {
        String datetime = "";
        try {
            Date date = simpleDateFormatT.parse(datetimeValidator);
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(date);
            String minT = "" + cal.get(Calendar.MINUTE);
            if (cal.get(Calendar.MINUTE) < 10) {
                minT = "0" + cal.get(Calendar.MINUTE);
            }
            datetime = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR) +
                    "  " + cal.get(Calendar.HOUR_OF_DAY) + ":" + minT;
        } catch (Exception e) {
            Log.d("Intellitickets", "getDatetimeValidatorT " + e);
        }
        return datetime;
    }

    /**
     * Same parsing as above, but rendered as year-month-day hour:minute:second with a single space
     * between date and time. Minutes and seconds are zero-padded while month, day and hour are
     * not, so second 7 becomes 07 but hour 9 stays 9. Returns an empty string on failure.
     */
    public String getServerDatetimeValidator() {
        String datetime = "";
        try {
            Date date = simpleDateFormatT.parse(datetimeValidator);
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(date);
            String minT = "" + cal.get(Calendar.MINUTE);
            if (cal.get(Calendar.MINUTE) < 10) {
                minT = "0" + cal.get(Calendar.MINUTE);
            }

            String secondsT = "" + cal.get(Calendar.SECOND);
            if (cal.get(Calendar.SECOND) < 10) {
                secondsT = "0" + cal.get(Calendar.SECOND);
            }

            datetime = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " +
                    cal.get(Calendar.HOUR_OF_DAY) + ":" + minT + ":" + secondsT;
        } catch (Exception e) {
            Log.d("Intellitickets", "getServerDatetimeValidator " + e);
        }
        return datetime;
    }


    public void loadChildrenItems() {
        // Cleared first so that repeated calls do not duplicate lines.
        listDetail.clear();
        // Only the unpunched branch lists the error; both branches then add seat, type and zone
        // when they are non-null, followed by the date.
        if (!isPunched) {

            //NO VALIDA
            if (error != null && !error.equals("")) {
                listDetail.add("Error: " + error);
            }
            if (seat != null) {
                listDetail.add("Asiento: " + seat);
            }
            if (type != null) {
                listDetail.add("Tipo: " + type);
            }
            if (zoneName != null) {
                listDetail.add("Zona: " + zoneName);
            }
            // A failed parse returns the same empty literal, which the reference check catches; in
            // that case the raw stored text is shown instead, provided it is not null.
            String dateT = getDatetimeValidatorT();
            if (dateT != null && dateT != "") {
                listDetail.add("Fecha validación: " + dateT);
            } else if (datetimeValidator != null) {
                listDetail.add("Fecha validación: " + datetimeValidator);
            }
        } else {

            //VALIDA OK
            if (seat != null) {
                listDetail.add("Asiento: " + seat);
            }
            if (type != null) {
                listDetail.add("Tipo: " + type);
            }
            if (zoneName != null) {
                listDetail.add("Zona: " + zoneName);
            }
            String dateT = getDatetimeValidatorT();
            if (dateT != null && dateT != "") {
                listDetail.add("Fecha validación: " + dateT);
            } else if (datetimeValidator != null) {
                listDetail.add("Fecha validación: " + datetimeValidator);
            }
        }
    }


    /**
     * An out-of-range position is logged and gives an empty string.
     */
    public String getChildrenValue(int childPosition) {
        String childItemValue = "";
        try {
            childItemValue = listDetail.get(childPosition);
        } catch (Exception e) {
            Log.d("Intellitickets", "Error " + e);
        }
        return childItemValue;
    }


    /**
     * Zero until loadChildrenItems has run.
     */
    public int getChildrenCount() {
        return listDetail.size();
    }

    /**
     * Sets the update flag; setAlreadyUpdate below clears it again.
     */
    public void setForUpdate() {
        this.update = true;
    }

    public void setAlreadyUpdate() {
        this.update = false;
    }
}
