/*
 * Checks JCircle on the Sugar tables: saving a list, finding by the server id column, saving the
 * same server id again, and deleting all rows. The second save must keep two rows and the same DB
 * id, which shows that saving updates the row found by server id instead of adding a row.
 */
package ru.gs.geotasks.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.orm.SugarRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The app's Sugar tables over the Sugar replacement, as the app's catalog sync uses them. */
@RunWith(RobolectricTestRunner.class)
public class SugarTablesTest {

    @Test
    public void circlesAreSavedFoundUpdatedByDbIdAndDeleted() {
        JCircle office = new JCircle(8, null);
        office.setAlias("Office");
        JCircle.saveList(Arrays.asList(new JCircle(7, null), office));

        // Here id is the circle's server id and is passed as a string argument, while the row's
        // own key is read with getDbId.
        List<JCircle> found = JCircle.find(JCircle.class, "id = ?", "8");
        assertEquals(1, found.size());
        assertEquals("Office", found.get(0).getAlias());
        assertEquals(2, JCircle.listAll(JCircle.class).size());

        // the same server id saved again keeps its row (JCircle.save looks the DB_ID up)
        JCircle renamed = new JCircle(8, null);
        renamed.setAlias("Head office");
        renamed.save();
        assertEquals(2, JCircle.listAll(JCircle.class).size());
        assertEquals("Head office", JCircle.getCircleById(8L).getAlias());
        assertEquals(found.get(0).getDbId(), JCircle.getCircleById(8L).getDbId());

        JCircle.deleteAll(JCircle.class);
        assertTrue(JCircle.listAll(JCircle.class).isEmpty());
        // The row's DB id finds nothing once deleteAll has run.
        assertNull(SugarRecord.findById(JCircle.class, found.get(0).getDbId()));
    }
}
