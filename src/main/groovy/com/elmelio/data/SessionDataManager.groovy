/*
 * Keeps one session and its transaction for a data manager. The subclass does the work in the
 * protected Core hooks; the public lifecycle calls them in order, opening the session before a
 * transaction begins and committing or rolling back only an active transaction. A manager made
 * from another manager works on that manager's session and transaction.
 */
package com.elmelio.data

abstract class SessionDataManager<S, M extends SessionDataManager<S, M>>
{
	protected S sessionObject
	/**
	 * The manager whose hooks hold the session and the transaction: this one, or the one whose
	 * session it shares.
	 */
	protected final SessionDataManager<S, M> owner

	SessionDataManager()
	{
		owner = this
	}
	SessionDataManager(M dataManager)
	{
		owner = dataManager.owner
	}

	protected abstract boolean openCore()
	protected abstract boolean closeCore()
	protected abstract boolean isOpenCore()
	protected abstract boolean beginTransactionCore()
	protected abstract boolean commitTransactionCore()
	protected abstract boolean rollbackTransactionCore()
	protected abstract boolean isInTransactionCore()

	/**
	 * The open session, opened first when it is not open.
	 */
	S getSession()
	{
		open()
		owner.sessionObject
	}

	boolean open()
	{
		owner.isOpenCore() || owner.openCore()
	}
	boolean close()
	{
		!owner.isOpenCore() || owner.closeCore()
	}
	boolean isOpen()
	{
		owner.isOpenCore()
	}

	boolean beginTransaction()
	{
		open() && owner.beginTransactionCore()
	}
	boolean commitTransaction()
	{
		owner.isInTransactionCore() && owner.commitTransactionCore()
	}
	boolean rollbackTransaction()
	{
		owner.isInTransactionCore() && owner.rollbackTransactionCore()
	}
	boolean isInTransaction()
	{
		owner.isInTransactionCore()
	}
}
