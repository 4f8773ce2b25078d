/*
 * Checks how Ticket formats an ISO-style validation time. The screen form is day/month/year, then
 * two spaces and the unpadded hour. The server form is year-month-day with unpadded fields. A time
 * in another format gives empty strings.
 */
package com.zalrarex.intellitickets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    @Test
    public void validationTimeIsFormattedForTheScreenAndForTheServer() {
        Ticket ticket = new Ticket("AAA111", true, "2026-03-05T09:07:04");
        assertEquals("5/3/2026  9:07", ticket.getDatetimeValidatorT());
        assertEquals("2026-3-5 9:07:04", ticket.getServerDatetimeValidator());

        // A slash-separated date is not accepted as a validation time.
        Ticket unparsable = new Ticket("AAA111", true, "05/03/2026");
        assertEquals("", unparsable.getDatetimeValidatorT());
        assertEquals("", unparsable.getServerDatetimeValidator());
    }
}
