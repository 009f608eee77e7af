/*
 * Gives data access over Hibernate by opening a Session from a SessionFactory and tracking one
 * Transaction through the protected Core hooks for sessions and transactions. The query methods
 * build HQL text in createQuery from optional select, alias, join, where and order fragments and
 * bind named or positional parameters. execute then either returns the rows as a list or streams
 * them into a collection the caller supplies. The paging methods also run a count query, built by
 * a closure, when both offset and limit are non-negative. save and delete work one entity at a
 * time on the current session, and the class-based delete issues one bulk HQL delete.
 */
package com.elmelio.data.hibernate

import com.elmelio.common.Assert
import com.elmelio.common.StringHelper
import com.elmelio.data.SessionDataManager
import org.hibernate.LockMode
import org.hibernate.Query
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.Transaction

class HibernateDataManager extends SessionDataManager<Session, HibernateDataManager>
{
	/**
	 * Either given to a constructor or built from configFile by getFactory when it is null or
	 * closed.
	 */
	private SessionFactory sessionFactory
	private String configFile
	protected Transaction transaction
	
	HibernateDataManager(String configFile)
	{
		Assert.hasText(configFile, 'configFile')
		this.configFile = configFile
	}
	/**
	 * Hands the other manager to the superclass; configFile and sessionFactory of this class stay
	 * unset here.
	 */
	HibernateDataManager(HibernateDataManager dataManager)
	{
		super(dataManager)
	}
	HibernateDataManager(SessionFactory sessionFactory)
	{
		Assert.notNull(sessionFactory, 'sessionFactory')
		// configFile stays null with this constructor.
		this.sessionFactory = sessionFactory
	}
	HibernateDataManager()
	{
		this('META-INF/hibernate.cfg.xml')
	}
	
	protected SessionFactory getFactory()
	{
		// A closed factory counts as missing, so the next call builds a new one from configFile.
		if (sessionFactory == null || sessionFactory.isClosed())
		{
			sessionFactory = HibernateFactory.getFactory(configFile)
		}
		sessionFactory
	}
	
	//事务-----------------------------------
	protected boolean rollbackTransactionCore()
	{
		// Requires beginTransactionCore to have run, because transaction is used without a null
		// check; success means the transaction is no longer active afterwards.
		transaction.rollback()
		!isInTransactionCore()
	}
	protected boolean commitTransactionCore()
	{
		transaction.commit()
		!isInTransactionCore()
	}
	protected boolean beginTransactionCore()
	{
		// Reports success as the new transaction being active.
		this.transaction = sessionObject.beginTransaction()
		isInTransactionCore()
	}
	protected boolean isInTransactionCore()
	{
		transaction != null && transaction.isActive()
	}

	//会话-----------------------------------
	protected boolean isOpenCore()
	{
		//需要考虑sessionObject为null的情况
		sessionObject != null && sessionObject.open
	}	
	protected boolean openCore()
	{
		// Success means the newly opened session reports itself open.
		this.sessionObject = factory.openSession()
		isOpenCore()
	}	
	protected boolean closeCore()
	{
		sessionObject.close()
		// Clearing the field makes isOpenCore false, which is what this method returns as success.
		this.sessionObject = null
		!isOpenCore()
	}
	
	//数据基本操作-----------------------------------
	protected <T> T attach(T obj)
	{
		def s = getSession()
		// A session that already holds the object gives back merge's result; otherwise lock with
		// LockMode.NONE reattaches the detached object to the session without a database lock.
		if(s.contains(obj)) {
			obj = s.merge(obj)
		}
		else {
			s.lock(obj, LockMode.NONE)
		}
		obj
	}
	
	/**
	 * 执行HQL.
	 */
	final protected <T> List<T> execute(Query query, Collection<T> list = null)
	{
		// With no list, the rows come back as a List; with a list, rows are added to it and null
		// is returned, so callers must read the results from the list they passed.
		if (list == null)
		{
			return query.list()
		}
		
		def iter = query.scroll()
		try
		{
			// scroll(1) moves one row forward; as in query.list(), a row of one column is added as
			// that value (the entity itself for a query with no select clause), a wider row as its array.
			while (iter.scroll(1))
			{
				def row = iter.get()
				list << (row.length == 1 ? row[0] : row)
			}
		}
		finally
		{
			// Closing in finally releases the cursor even when adding to the list throws.
			iter.close()
		}
		null
	}
	
	/**
	 * 创建HQL查询。
	 */
	final protected Query createQuery(Class<?> entityClass, String alias, String result, String join, String filter, String ordering, Map<?, ?> params, int offset = 0, int limit = -1)
	{
		// Example: User with alias 'u', filter 'u.age > :a' and ordering 'u.name' gives " from
		// User as u where u.age > :a order by u.name", with the class's full name; a select clause
		// goes in front only when result has text.
		def sb = new StringBuilder()
		if(StringHelper.hasText(result))
			sb.append('select ').append(result)
		sb.append(' from ').append(entityClass.name)
		if(StringHelper.hasText(alias))
			sb.append(' as ').append(alias)
		if(StringHelper.hasText(join))
		{
			sb.append(' ')
			// A plain substring test: 'u.roles r' becomes 'join u.roles r', while 'left join
			// u.roles r' is kept as written.
			if(!join.contains('join'))
				sb.append('join ')
			sb.append(join)
		}
		if(StringHelper.hasText(filter))
			sb.append(' where ').append(filter)
		if(StringHelper.hasText(ordering))
			sb.append(' order by ').append(ordering)
		
		def query = getSession().createQuery(sb.toString())
		query.firstResult = offset
		// A limit of zero or less sets no maximum, so the default of -1 returns every row from
		// offset on.
		if (limit > 0)
			query.maxResults = limit
		if(params) setParameters query, params
		query
	}
	
	/**
	 * 为Query设置参数。params的key必须是参数名称，或者参数值的索引（int类型）。
	 */
	protected void setParameters(Query query, Map<?, ?> params)
	{
		params.entrySet().each
		{ item -> //item: Map.Entry<?, ?>
			if (item.key instanceof String)
			{
				// Groovy truth makes null, empty arrays and empty collections false, so only
				// non-empty arrays and collections are bound as lists for IN clauses; every other
				// value goes to setParameter.
				if(item.value && (item.value.getClass().array || item.value instanceof Collection))
					query.setParameterList(item.key, item.value)
				else
					query.setParameter(item.key, item.value)
			}
			else
			{
				// Non-String keys are cast to int and used as positional parameter indexes.
				query.setParameter(item.key as int, item.value)
			}
		}
	}
	
	/**
	 * 分页查询。
	 */
	final protected int executePaging(Object list, Object queryEntities, Object queryTotalClosure, int offset, int limit)
	{
		// The count closure runs only when offset and limit are both non-negative; for example
		// offset 20, limit 10 returns the count query's total, while the default limit -1 returns
		// list.size().
		execute(queryEntities, list)
		(offset >= 0 && limit >= 0) ? (queryTotalClosure().uniqueResult() as int) : list.size()
	}
	
	/**
	 * 返回所有数据记录。
	 */
	public <T> List<T> findAll(Class<T> entityClass, String ordering = null)
	{
		Assert.notNull(entityClass, 'entityClass')
		execute(createQuery(entityClass, null, null, null, null, ordering, null))
	}
	
	public <T> void findAll(Collection<T> list, Class<T> entityClass, String ordering = null, int offset = 0, int limit = -1)
	{
		Assert.notNull(entityClass, 'entityClass')
		Assert.notNull(list, 'list')
		execute createQuery(entityClass, null, null, null, null, ordering, null, offset, limit), list
	}
	
	/**
	 * 分页查询。由于是HQL查询，所以实体必须标记为@Entity。
	 */
	public <T> int findAllPaging(Collection<T> list, Class<T> entityClass, String ordering = null, int offset = 0, int limit = -1)
	{
		Assert.notNull(entityClass, 'entityClass')
		Assert.notNull(list, 'list')
		// The count query leaves out ordering, offset and limit, so its total covers every row and
		// not just the page.
		executePaging list, createQuery(entityClass, null, null, null, null, ordering, null, offset, limit), {createQuery(entityClass, null, 'count(*)', null, null, null, null)}, offset, limit
	}
	
	public <T> List<T> find(Class<T> entityClass, String alias, String filter, String ordering = null, Map<?, ?> params = null)
	{
		Assert.notNull(entityClass, 'entityClass')
		// The find methods need a filter; findAll is the form with no where clause.
		Assert.hasText(filter, 'filter')
		execute(createQuery(entityClass, alias, null, null, filter, ordering, params))
	}
	
	public <T> List<T> find(Class<T> entityClass, String filter)
	{
		find(entityClass, null, filter, null, null)
	}
	
	public <T> void find(Collection<T> list, Class<T> entityClass, String alias, String filter, String ordering = null, Map<?, ?> params = null, int offset = 0, int limit = -1)
	{
		Assert.notNull(entityClass, 'entityClass')
		Assert.hasText(filter, 'filter')
		Assert.notNull(list, 'list')
		execute createQuery(entityClass, alias, null, null, filter, ordering, params, offset, limit), list
	}
	
	public <T> void find(Collection<T> list, Class<T> entityClass, String filter)
	{
		find(list, entityClass, null, filter, null, null, 0, -1)
	}
	
	public <T> int findPaging(Collection<T> list, Class<T> entityClass, String alias, String filter, String ordering = null, Map<?, ?> params = null, int offset = 0, int limit = -1)
	{
		Assert.notNull(entityClass, 'entityClass')
		Assert.hasText(filter, 'filter')
		Assert.notNull(list, 'list')
		executePaging list, createQuery(entityClass, alias, null, null, filter, ordering, params, offset, limit), {createQuery(entityClass, alias, 'count(*)', null, filter, null, params)}, offset, limit
	}
		
	public <T> int findPaging(Collection<T> list, Class<T> entityClass, String filter)
	{
		findPaging(list, entityClass, null, filter, null, null, 0, -1)
	}
	
	public <T> List<T> findAllResult(Class<?> entityClass, String result, String ordering = null, Map<?, ?> params = null)
	{
		Assert.notNull(entityClass, 'entityClass')
		Assert.hasText(result, 'result')
		execute(createQuery(entityClass, null, result, null, null, ordering, params))
	}

	public void findAllResult(Collection<?> list, Class<?> entityClass, String result, String ordering = null, Map<?, ?> params = null, int offset = 0, int limit = -1)
	{
		Assert.notNull(entityClass, 'entityClass')
		Assert.hasText(result, 'result')
		Assert.notNull(list, 'list')
		execute createQuery(entityClass, null, result, null, null, ordering, params, offset, limit), list
	}
	
	public int findAllResultPaging(Collection<?> list, Class<?> entityClass, String result, String ordering = null, Map<?, ?> params = null, int offset = 0, int limit = -1)
	{
		Assert.notNull(entityClass, 'entityClass')
		Assert.hasText(result, 'result')
		Assert.notNull(list, 'list')
		// Counts the selected expression, for example result 'u.name' gives "select count(u.name)
		// from ...".
		executePaging list, createQuery(entityClass, null, result, null, null, ordering, params, offset, limit), {createQuery(entityClass, null, "count($result)", null, null, null, params)}, offset, limit
	}
	
	public <T> List<T> findResult(Class<?> entityClass, String result, String filter, String ordering = null, Map<?, ?> params = null)
	{
		Assert.notNull(entityClass, 'entityClass')
		Assert.hasText(result, 'result')
		Assert.hasText(filter, 'filter')
		execute(createQuery(entityClass, null, result, null, filter, ordering, params))
	}
	
	public void findResult(Collection<?> list, Class<?> entityClass, String alias, String result, String filter, String ordering = null, Map<?, ?> params = null, int offset = 0, int limit = -1)
	{
		Assert.notNull(entityClass, 'entityClass')
		Assert.hasText(result, 'result')
		Assert.hasText(filter, 'filter')
		Assert.notNull(list, 'list')
		execute createQuery(entityClass, alias, result, null, filter, ordering, params, offset, limit), list
	}
	
	public void findResult(Collection<?> list, Class<?> entityClass, String result, String filter)
	{
		findResult(list, entityClass, null, result, filter, null, null, 0, -1)
	}
	
	public int findResultPaging(Collection<?> list, Class<?> entityClass, String alias, String result, String filter, String ordering = null, Map<?, ?> params = null, int offset = 0, int limit = -1)
	{
		Assert.notNull(entityClass, 'entityClass')
		Assert.hasText(result, 'result')
		Assert.hasText(filter, 'filter')
		Assert.notNull(list, 'list')
		executePaging list, createQuery(entityClass, alias, result, null, filter, ordering, params, offset, limit), {createQuery(entityClass, alias, "count($result)", null, filter, null, params)}, offset, limit
	}
	
	public int findResultPaging(Collection<?> list, Class<?> entityClass, String result, String filter)
	{
		findResultPaging(list, entityClass, null, result, filter, null, null, 0, -1)
	}
	
	public <T> T findUnique(Class<T> entityClass, String alias, String filter, Map<?, ?> params = null)
	{
		Assert.notNull(entityClass, 'entityClass')
		Assert.hasText(filter, 'filter')

		// uniqueResult gives null when no row matches and throws when more than one row does.
		createQuery(entityClass, alias, null, null, filter, null, params).uniqueResult()
	}
	
	public <T> T findUnique(Class<T> entityClass, String filter)
	{
		findUnique(entityClass, null, filter, null)
	}
	
	public <T> T findUniqueResult(Class<?> entityClass, String alias, String result, String filter = null, Map<?, ?> params = null)
	{
		Assert.notNull(entityClass, 'entityClass')
		Assert.hasText(result, 'result')

		createQuery(entityClass, alias, result, null, filter, null, params).uniqueResult()
	}
	
	public <T> T findUniqueResult(Class<?> entityClass, String result)
	{
		findUniqueResult(entityClass, null, result, null, null)
	}
	
	public <T> T findById(Class<T> entityClass, Serializable id)
	{
		Assert.notNull(entityClass, 'entityClass')
		Assert.notNull(id, 'id')
		// get returns null for a missing id, while load below may return a proxy that fails only
		// when it is first used.
		getSession().get(entityClass, id)
	}
	
	public <T> T loadById(Class<T> entityClass, Serializable id)
	{
		Assert.notNull(entityClass, 'entityClass')
		Assert.notNull(id, 'id')
		getSession().load(entityClass, id)
	}
	
	public void save(Object... pcs)
	{
		Assert.hasElements(pcs, 'pcs')
		def ses = getSession()
		// saveOrUpdate inserts transient objects and reattaches and updates detached ones.
		pcs.each{ses.saveOrUpdate(it)}
	}
	public void save(Collection<?> pcs, boolean flush = false)
	{
		Assert.hasElements(pcs, 'pcs')
		// Passes the elements to the varargs save; flush sends pending SQL straight away instead
		// of leaving it for a later flush or commit.
		save(pcs.toArray())
		if(flush) getSession().flush()
	}
	public void delete(Object... pcs)
	{
		Assert.hasElements(pcs, 'pcs')
		def s = getSession()
		pcs.each{s.delete(it)}
	}
	public void delete(Collection<?> pcs, boolean flush = false)
	{
		Assert.hasElements(pcs, 'pcs')
		delete(pcs.toArray())
		if(flush) getSession().flush()
	}
	
	public int delete(Class<?> entityClass, String filter = null, Map<?, ?> params = null)
	{
		// A bulk HQL delete skips the session's cascades and does not change objects already
		// loaded; with no filter every row of the entity is deleted, and the affected row count is
		// returned.
		def str = "delete from ${entityClass.name}"
		if(StringHelper.hasText(filter))
			str += " where $filter"
		def query = getSession().createQuery(str)
		if(params) setParameters query, params
		query.executeUpdate()
	}
	
	public void refresh(Object obj)
	{
		// Rereads the object's state from the database, overwriting changes not yet flushed.
		getSession().refresh(obj)
	}
}
