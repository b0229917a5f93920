/*
 * Checks ScratchMatchDBSource against the test application's database, opened before and closed
 * after each test. One test creates, reads, updates and deletes the single account row. The other
 * stores, lists and deletes scratch actions for each game id on its own.
 */
package il.co.pelmedex.scratchmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchMatchDBSourceTest {
	private ScratchMatchDBSource db;

	@Before
	public void open() {
		db = new ScratchMatchDBSource(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void accountRowIsStoredReadBackOverwrittenAndDeleted() {
		// No account row exists at the start, so getAccount returns null.
		assertNull(db.getAccount());
		assertTrue(db.createAccount(new ScratchMatchAccount(7, "Ann Lee", "1001", "ann@example.com", "p.png", 1, 0, 1, 5)));
		ScratchMatchAccount read = db.getAccount();
		assertEquals(7, read.getID());
		assertEquals("Ann Lee", read.getName());
		assertEquals("1001", read.getUid());
		assertEquals("p.png", read.getPicture());
		assertEquals(1, read.getSavephotos());
		assertEquals(5, read.getRatecount());

		read.setSounds(1);
		read.setRatecount(6);
		// setAccount overwrites the stored row, and the next getAccount reads the new sounds and
		// ratecount values.
		assertTrue(db.setAccount(read));
		assertEquals(1, db.getAccount().getSounds());
		assertEquals(6, db.getAccount().getRatecount());

		assertTrue(db.deleteAccount());
		assertNull(db.getAccount());
		// Deleting when no row is left returns false.
		assertFalse(db.deleteAccount());
	}

	@Test
	public void actionsAreKeptAndDeletedPerGame() {
		db.createAction(new ScratchMatchAction(3, 0, 10, 20));
		db.createAction(new ScratchMatchAction(3, 1, 30, 40));
		db.createAction(new ScratchMatchAction(4, 0, 50, 60));

		List<ScratchMatchAction> game3 = db.getActions(3);
		assertEquals(2, game3.size());
		// Actions come back in the order stored, so index 1 is the second action stored for game
		// 3.
		assertEquals(1, game3.get(1).getAction());
		assertEquals(30, game3.get(1).getXx());
		assertEquals(40, game3.get(1).getYy());

		assertTrue(db.deleteActions(3));
		assertTrue(db.getActions(3).isEmpty());
		// Deleting game 3 leaves game 4's single action in place.
		assertEquals(1, db.getActions(4).size());
		// deleteActions returns false when the game has no rows left.
		assertFalse(db.deleteActions(3));
	}
}
