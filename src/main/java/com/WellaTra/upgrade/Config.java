/*
 * The static fields are filled in textual order when the class is first used. They are filled once
 * and never reread, and each one after p reads from p, so p must stay declared first.
 */
package com.WellaTra.upgrade;

import com.WellaTra.upgrade.xml.DelOppConf;

import java.util.Properties;

/**
 * 运行时的配置，类加载时从config.xml（没有则ptconfig.xml）读取
 */
public class Config {

	/**
	 * Every later field reads this at class initialisation; if readFromXML fails, the class fails
	 * to load.
	 */
	public static Properties p = DelOppConf.readFromXML();

	/** 数据库类型 */
	public static String dataBase = p.getProperty("DATABASE");

	/** 每个xml文件的最多行数 */
	public static int maxRow = Integer.parseInt(p.getProperty("MAXROW", "1000"));

	/** 有二进制列时每个xml文件的最多行数 */
	public static int minRow = Integer.parseInt(p.getProperty("MINROW", "100"));

	/** 自动增长的列，如",id," */
	public static String AutoIncrease = p.getProperty("AUTOINCREASE", ",");

	/** 取不到数据库的表时所用的表 */
	public static String[] tables = p.getProperty("TABLES", "").length() < 1 ? new String[0]
			: p.getProperty("TABLES").split(",");
}
