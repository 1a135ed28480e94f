/*
 * Tests Catalog parsing from an in-memory XML and the typed getters of MessageRecord rows built on
 * its QUOTES table. The cases cover lookup of tables, fields and transactions, the addressed flag,
 * rejection of an unknown parent market, the messages for unparsable values, and fallbacks for
 * absent or empty values.
 */
package ru.solnetra.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;

import com.google.common.io.ByteStreams;
import ru.solnetra.api.Row;
import ru.solnetra.format.Formats;
import ru.solnetra.format.MessageRecord;

public class CatalogTest {

	/**
	 * QUOTES is marked addressed and has fields 0 to 3; the ORDER transaction has no addressed
	 * attribute and uses fields 1 and 2.
	 */
	private static final String XML = "<catalog ver=\"20261210.01\">"
			+ "<acronyms><RECID name=\"Id\" fieldtype=\"22\"/><NAME name=\"Name\" fieldtype=\"1\"/>"
			+ "<QTY name=\"Qty\" fieldtype=\"9\"/><PRICE name=\"Price\" fieldtype=\"11\"/></acronyms>"
			+ "<markets><MAIN name=\"Main\"/></markets>"
			+ "<tables><QUOTES name=\"Quotes\" addressed=\"1\"><parents><MAIN/></parents>"
			+ "<struct><RECID num=\"0\"/><NAME num=\"1\"/><QTY num=\"2\"/><PRICE num=\"3\"/></struct></QUOTES></tables>"
			+ "<transactions><ORDER name=\"Order\"><parents><MAIN/></parents>"
			+ "<struct><NAME num=\"1\"/><QTY num=\"2\"/></struct></ORDER></transactions>"
			+ "</catalog>";

	private static Catalog.Table quotes() throws Exception {
		return new Catalog(new ByteArrayResource(XML.getBytes("UTF-8"))).getTable("QUOTES", true);
	}

	@Test
	public void readsTablesFieldsAndTransactions() throws Exception {
		byte[] bytes = XML.getBytes("UTF-8");
		Catalog catalog = new Catalog(new ByteArrayResource(bytes));
		assertEquals("20261210.01", catalog.getVersion());
		// Lookups accept lowercase names, as "quotes" and "order" show.
		Catalog.Table table = catalog.getTable("quotes", false);
		assertEquals("QTY", table.getFieldByNum(2).getName());
		assertEquals(3, table.getFieldByAcronym("PRICE").getNum());
		assertEquals(9, table.getFieldByNum(2).getType());
		// With false, a miss returns null, as for VOLUME and for ORDER, which is a transaction and
		// not a table.
		assertNull(table.getFieldByAcronym("VOLUME", false));
		assertTrue(table.isAddressed());
		assertFalse(catalog.getTransaction("ORDER", true).isAddressed());
		assertEquals(2, catalog.getTransaction("order", false).getFieldByAcronym("QTY").getNum());
		assertNull(catalog.getTable("ORDER", false));
		// openStream gives back exactly the bytes the catalog was built from.
		assertArrayEquals(bytes, ByteStreams.toByteArray(catalog.openStream()));
	}

	@Test(expected = RuntimeException.class)
	public void refusesATableOfAnUnknownMarket() throws Exception {
		// Only the QUOTES parent is swapped, because only its struct starts with RECID; the swap
		// gives the undeclared market OTHER, which must fail construction.
		new Catalog(new ByteArrayResource(XML.replace("<parents><MAIN/></parents><struct><RECID", "<parents><OTHER/></parents><struct><RECID").getBytes("UTF-8")));
	}

	@Test
	public void badValueThrowsDixiExceptionWithTheBundleMessage() throws Exception {
		Row row = new MessageRecord(quotes());
		row.setStringByAcronym("QTY", "abc");
		// A comma decimal separator is not accepted as a double.
		row.setStringByNum(3, "1,5");
		try {
			row.getIntByAcronym("QTY");
			fail();
		} catch (DixiException e) {
			assertEquals("invalid int value: abc", e.getMessage());
		}
		try {
			row.getDoubleByNum(3, 0.0);
			fail();
		} catch (DixiException e) {
			assertEquals("invalid double value: 1,5", e.getMessage());
		}
		try {
			// RECID was never set, so its value is reported as <empty>.
			row.getLongByNum(0);
			fail();
		} catch (DixiException e) {
			assertEquals("invalid long value: <empty>", e.getMessage());
		}
	}

	@Test
	public void typedGettersFallBackOnAbsentOrEmptyValues() throws Exception {
		Row row = new MessageRecord(quotes());
		// 12345678901 is beyond the int range, so it needs the long setter.
		row.setLongByNum(0, 12345678901L);
		row.setStringByNum(1, "");
		row.setDoubleByAcronym("PRICE", 2.50);
		assertEquals(Long.valueOf(12345678901L), row.getLongByAcronym("RECID", 1L));
		// Field 1 holds an empty string, so the int getter returns its default 7 instead of
		// failing.
		assertEquals(Integer.valueOf(7), row.getIntByNum(1, 7));
		assertEquals(Integer.valueOf(8), row.getIntByAcronym("QTY", 8));
		// The double 2.50 is stored and read back as "2.5".
		assertEquals("2.5", row.getStringByNum(3));
		assertEquals(Double.valueOf(2.5), row.getDoubleByAcronym("PRICE"));
		assertEquals("none", row.getStringByNum(2, "none"));
		// size counts the three fields that were set, including the empty string, while QTY stays
		// absent.
		assertEquals(3, row.size());
		// Formatting 0.3 with 0 digits gives "0".
		assertEquals("0", Formats.format(0.3, 0));
	}
}
