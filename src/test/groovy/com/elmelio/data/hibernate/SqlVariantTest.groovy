package com.elmelio.data.hibernate

import org.junit.Test

/*
 * SqlVariant on HSQLDB in memory: its driver takes setNull with the JAVA_OBJECT type code, and its
 * OTHER column keeps a String and a number as they were written (H2 refuses a String there).
 */
class SqlVariantTest
{
	@Test
	void writesAndReadsStringNumberAndNull()
	{
		def dm = new HibernateDataManager('hsqldb.cfg.xml')
		dm.beginTransaction()
		dm.save(new Variant(id: 1, content: 'abc'), new Variant(id: 2, content: 42), new Variant(id: 3))
		dm.commitTransaction()
		dm.close()
		assert dm.findAll(Variant, 'id')*.content == ['abc', 42, null]
		dm.close()
	}
}
