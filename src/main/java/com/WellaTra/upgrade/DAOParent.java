/*
 * The first getTransaction() without a prior setTransaction opens a connection at once, and later
 * calls return that same object. Code that must share a caller's transaction has to set it before
 * the first get.
 */
package com.WellaTra.upgrade;

/**
 * 数据访问的父类：持有所用的事务，没有设置时打开一个自动提交的
 */
public class DAOParent {

	private DBTransaction transaction;

	public DBTransaction getTransaction() {
		if (transaction == null)
			transaction = new DBTransaction(false);
		return transaction;
	}

	public void setTransaction(DBTransaction transaction) {
		this.transaction = transaction;
	}
}
