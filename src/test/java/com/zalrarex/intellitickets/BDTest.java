/*
 * Checks the local ticket store: a repeated code keeps the first ticket, and only tickets marked
 * for update are returned for upload.
 */
package com.zalrarex.intellitickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BDTest {

    private final BD bd = new BD(RuntimeEnvironment.getApplication());

    @Test
    public void aStoredCodeIsNotAddedTwice() {
        bd.addTicket(new Ticket("AAA111", "Ana", false, "1", "General", "Platea", null));
        // The same code with different data must be ignored rather than replace the first entry.
        bd.addTicket(new Ticket("AAA111", "Otro", true, "9", "VIP", "Palco", null));
        assertEquals(1, bd.getTotalTickets());
        assertEquals("Ana", bd.getTicket("AAA111").customerName);
        assertFalse(bd.getTicket("AAA111").isPunched);
    }

    @Test
    public void onlyTicketsSavedForUpdateAreUploadedAndPunchedOnesCounted() {
        bd.addTicket(new Ticket("AAA111", "Ana", false, "1", "General", "Platea", null));
        // Already punched when imported, so it counts as validated without being queued for
        // upload.
        bd.addTicket(new Ticket("BBB222", "Luis", true, "2", "General", "Platea", "2026-12-20T20:00:00"));
        bd.addTicket(new Ticket("CCC333", "Eva", false, "3", "General", "Platea", null));
        Ticket punched = bd.getTicket("AAA111");
        punched.isPunched = true;
        punched.setForUpdate();
        bd.saveTicket(punched);

        ArrayList<Ticket> forUpdate = bd.getForUpdateTicket();
        assertEquals(1, forUpdate.size());
        assertEquals("AAA111", forUpdate.get(0).code);
        // Validated counts punched tickets whatever their upload state: the changed ticket and the
        // pre-punched one make 2 of 3.
        assertEquals(2, bd.getValidatedTickets());
        assertEquals(3, bd.getTotalTickets());

        // Marking the ticket as already updated and saving it again takes it out of the upload
        // queue.
        punched.setAlreadyUpdate();
        bd.saveTicket(punched);
        assertEquals(0, bd.getForUpdateTicket().size());
    }
}
