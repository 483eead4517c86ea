/*
 * Call init() before touching dao, which is null until then. Because dao gets the same object that
 * getTransaction() returns, work done through dao and through this delegate runs on one
 * connection.
 */
package com.WellaTra.upgrade;

/**
 * 业务代理的父类：init()在本代理的事务上建立通用数据访问对象dao
 */
public abstract class IDelegate extends DAOParent {

	protected DaoUniversal dao;

	public void init() {
		dao = new DaoUniversal();
		dao.setTransaction(getTransaction());
	}
}
