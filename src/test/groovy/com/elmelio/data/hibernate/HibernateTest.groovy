/*
 * Each test gets a fresh manager. The seed method clears the Item table and saves the four items
 * in one transaction, and the close method ends that manager's session after the test. The
 * composite type pair is created once per class over a plain JDBC connection, with the settings
 * Hibernate reads from the same configuration, because Item's column definition names that type.
 * Tests that close the factory for CFG leave later managers to build a new one under the same key.
 */
package com.elmelio.data.hibernate

import static org.junit.Assert.assertThrows

import java.sql.DriverManager

import org.hibernate.NonUniqueResultException
import org.hibernate.cfg.Configuration
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

/*
 * The jobs of HibernateDataManager, HibernateFactory and CompositeType on the local PostgreSQL
 * that scripts/postgres.sh makes ready. Each test starts with the items a, b, c and d, whose
 * amounts are 1 to 4.
 */
class HibernateTest
{
	static final String CFG = 'META-INF/hibernate.cfg.xml'
	// Parsed from the same resource the managers use, so the JDBC connection reaches their
	// database.
	static final Properties PROPS = new Configuration().configure(CFG).properties
	HibernateDataManager dm

	@BeforeClass
	static void createCompositeType()
	{
		DriverManager.getConnection(PROPS['hibernate.connection.url'], PROPS['hibernate.connection.username'],
			PROPS['hibernate.connection.password']).withCloseable {
			// The block swallows duplicate_object, so this runs cleanly on a database where pair
			// already exists.
			it.createStatement().execute('do $$ begin create type pair as (n int, s text); exception when duplicate_object then null; end $$')
		}
	}

	@Before
	void seed()
	{
		dm = new HibernateDataManager()
		dm.beginTransaction()
		// Clears every Item first, so the counts in each test do not depend on earlier tests.
		dm.delete(Item)
		// withIndex(1) numbers the names from 1, and that position becomes the amount.
		dm.save(['a', 'b', 'c', 'd'].withIndex(1).collect { name, amount -> new Item(name: name, amount: amount) })
		dm.commitTransaction()
	}

	@After
	void close()
	{
		dm.close()
	}

	@Test
	void sessionsAndTransactions()
	{
		// Starts closed to show that beginTransaction opens the session itself.
		dm.close()
		assert !dm.isOpen() && !dm.isInTransaction()
		assert dm.beginTransaction() && dm.isOpen() && dm.isInTransaction()
		dm.save(new Item(name: 'e'), new Item(name: 'f'))
		assert dm.commitTransaction() && !dm.isInTransaction()
		// A separate manager sees 6 rows, so the commit reached the database.
		assert new HibernateDataManager().findAll(Item).size() == 6

		// Built from dm, shared works on dm's session and transaction, so its rollback drops g.
		def shared = new HibernateDataManager(dm)
		assert shared.session.is(dm.session)
		shared.beginTransaction()
		dm.save(new Item(name: 'g'))
		assert dm.isInTransaction() && shared.rollbackTransaction() && !dm.isInTransaction()
		assert new HibernateDataManager().findAll(Item).size() == 6

		def session = dm.session
		// Closing dm closes the shared session as well.
		assert dm.close() && !dm.isOpen() && !shared.isOpen()
		dm.findAll(Item)
		// A later query opens a new session instead of reusing the closed one.
		assert dm.isOpen() && !dm.session.is(session)
	}

	@Test
	void managerFromResourceFromFactoryAndAfterItsFactoryClosed()
	{
		def factory = HibernateFactory.getFactory(CFG)
		assert new HibernateDataManager(factory).findAll(Item).size() == 4
		assert dm.factory.is(factory)
		HibernateFactory.close(CFG)
		dm.close()
		// After the cached factory is closed, dm.factory yields a new, open factory for the same
		// key.
		assert !dm.factory.is(factory) && !dm.factory.isClosed()
	}

	@Test
	void factoriesAreCachedPerKey()
	{
		def factory = HibernateFactory.getFactory(CFG)
		assert HibernateFactory.initialize(CFG).is(factory)
		def fromProperties = HibernateFactory.initialize('properties', PROPS)
		// The same key returns the cached factory, ignoring the new, empty properties.
		assert HibernateFactory.initialize('properties', new Properties()).is(fromProperties)
		def session = HibernateFactory.openSession('properties')
		assert session.createSQLQuery('select 1').uniqueResult() == 1
		session.close()
		assert HibernateFactory.close('properties').is(fromProperties) && fromProperties.isClosed()
		// A key that is already closed gives null.
		assert HibernateFactory.close('properties') == null
		HibernateFactory.closeAll()
		// closeAll closes cached factories, and the next getFactory builds a fresh one.
		assert factory.isClosed() && !HibernateFactory.getFactory(CFG).is(factory)
	}

	@Test
	void findAll()
	{
		assert dm.findAll(Item, 'name desc')*.name == ['d', 'c', 'b', 'a']
		def list = []
		// After the order come first result 1 and at most 2 rows, which gives b and c.
		dm.findAll(list, Item, 'name', 1, 2)
		assert list*.name == ['b', 'c']
	}

	@Test
	void findWithParameters()
	{
		assert dm.find(Item, 'i', 'i.amount > :a', 'i.name desc', [a: 2])*.name == ['d', 'c']
		// With a null alias the filter names fields directly, and map key 0 binds the ?
		// placeholder.
		assert dm.find(Item, null, 'amount = ?', null, [0: 4])*.name == ['d']
		assert dm.find(Item, 'i', 'i.name in (:names)', 'i.name', [names: ['a', 'c']])*.name == ['a', 'c']
		def list = []
		// A String array binds to the in list too; offset 1 and limit 1 keep d of b and d.
		dm.find(list, Item, 'i', 'i.name in (:names)', 'i.name', [names: ['b', 'd'] as String[]], 1, 1)
		assert list*.name == ['d']
	}

	@Test
	void pagingTotals()
	{
		def list = []
		// Returns the full match count, 4, while the list holds only the page.
		assert dm.findAllPaging(list, Item, 'name', 1, 2) == 4 && list*.name == ['b', 'c']
		list = []
		assert dm.findAllPaging(list, Item, 'name', 3) == 1 && list*.name == ['d']
		list = []
		// Amounts above 1 match b, c and d, so the total is 3, and the first two fill the page.
		assert dm.findPaging(list, Item, 'i', 'i.amount > :a', 'i.name', [a: 1], 0, 2) == 3 && list*.name == ['b', 'c']
		list = []
		assert dm.findAllResultPaging(list, Item, 'name', 'name', null, 2, 5) == 4 && list == ['c', 'd']
		list = []
		// Amounts above 1 are 2, 3 and 4; offset 1 with limit 1 picks 3.
		assert dm.findResultPaging(list, Item, 'i', 'i.amount', 'i.amount > :a', 'i.amount', [a: 1], 1, 1) == 3 && list == [3]
	}

	@Test
	void projections()
	{
		assert dm.findAllResult(Item, 'name', 'name desc') == ['d', 'c', 'b', 'a']
		// Amounts 3 and 4 sum to 7, which comes back as a Long in a one-element list.
		assert dm.findResult(Item, 'sum(amount)', 'amount > :a', null, [a: 2]) == [7L]
		def list = []
		dm.findResult(list, Item, 'name, amount', 'amount < 3')
		// Two fields give one row per item; no order is given, so the rows are sorted here.
		assert list.collect { it as List }.sort { it[0] } == [['a', 1], ['b', 2]]
	}

	@Test
	void findUnique()
	{
		assert dm.findUnique(Item, 'i', 'i.name = :n', [n: 'b']).amount == 2
		assert dm.findUnique(Item, 'i', 'i.name = :n', [n: 'x']) == null
		// Both c and d match, so this throws.
		assertThrows(NonUniqueResultException) { dm.findUnique(Item, 'amount > 2') }
		assert dm.findUniqueResult(Item, 'max(amount)') == 4
		assert dm.findUniqueResult(Item, 'i', 'i.name', 'i.amount = :a', [a: 3]) == 'c'
	}

	@Test
	void findAndLoadById()
	{
		def id = dm.findUnique(Item, 'amount = 1').id
		assert dm.findById(Item, id).name == 'a'
		assert dm.findById(Item, -1L) == null
		dm.close()
		// loadById reopens the closed session as well.
		assert dm.loadById(Item, id).name == 'a'
	}

	@Test
	void saveAndRefresh()
	{
		def item = new Item(name: 'e', amount: 5)
		dm.beginTransaction()
		dm.save([item], true)
		// With true, the session is left with no pending changes once the save returns.
		assert item.id != null && !dm.session.isDirty()
		dm.commitTransaction()
		item.name = 'changed'
		// refresh reloads the row and overwrites the unsaved name.
		dm.refresh(item)
		assert item.name == 'e'
		dm.close()
		item.amount = 6
		dm.beginTransaction()
		// The item came from the closed session, yet saving it in a new one still writes amount 6.
		dm.save(item)
		dm.commitTransaction()
		assert new HibernateDataManager().findById(Item, item.id).amount == 6
	}

	@Test
	void deletes()
	{
		def items = dm.findAll(Item, 'name')
		dm.beginTransaction()
		dm.delete(items[0])
		dm.delete([items[1]], true)
		assert !dm.session.isDirty()
		// Returns the deleted row count; only d has an amount above 3.
		assert dm.delete(Item, 'amount > :a', [a: 3]) == 1
		dm.commitTransaction()
		assert new HibernateDataManager().findAll(Item)*.name == ['c']
		dm.beginTransaction()
		// Given only the class, delete removes every row and returns the count, here c alone.
		assert dm.delete(Item) == 1
		dm.commitTransaction()
		assert dm.findAll(Item).isEmpty()
	}

	@Test
	void compositeTypeWritesAndReadsTextAndNull()
	{
		dm.beginTransaction()
		dm.save(new Item(name: 'text', pair: '(1,abc)'), new Item(name: 'null'))
		dm.commitTransaction()
		dm.close()
		// A fresh session reads the text back as written and the missing pair as null.
		assert dm.findResult(Item, 'pair', 'name in (:n)', 'name desc', [n: ['text', 'null']]) == ['(1,abc)', null]
	}

	@Test
	void argumentsAreChecked()
	{
		// Each key is a word the exception message must contain for the bad call beside it.
		[filter: { dm.find(Item, '') }, result: { dm.findAllResult(Item, ' ') },
			entityClass: { dm.findAll(null) }, pcs: { dm.save() }, list: { dm.findAll(null, Item) }].each { name, call ->
			assert assertThrows(IllegalArgumentException, call).message.contains(name)
		}
	}
}
