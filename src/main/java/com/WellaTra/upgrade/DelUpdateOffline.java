/*
 * Runs an offline upgrade from the console in a fixed order: resolve paths and require a webRoot
 * entry in the parent of the class root, read the old version from k_system, unpack the update
 * package, then pass database, program, system-info and cleanup steps to one shared
 * DelUpdatOnline. validate, upgradeDB, upgradeProgram and clean store their outcome in the static
 * flag b and call System.exit when it is false, so later steps run only after earlier ones
 * succeed. Paths are computed once by setPath and cached in static fields.
 */
package com.WellaTra.upgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DelUpdateOffline {
	/**
	 * One instance, built with false, serves every step below.
	 */
	public static DelUpdatOnline upd = new DelUpdatOnline(false);
	
	/**
	 * Set by the webRoot check in setPath, then overwritten by each step's result.
	 */
	public static boolean b = false;
	private static final String PATHERR = "请将本目录置于“E审通”的安装目录如“D:/E审通”下，再运行本升级程序!"; 
	
	
	/**
	 * Unicode编码转字符串
	 * 
	 * @param s
	 * @return 字符串
	 */
	public static String unicode2String(String s) {
		// Each %XXXXXXXX run after a % is decoded as one three-byte UTF-8 character, taking hex
		// pairs at offsets 0, 3 and 6 so the inner % signs are skipped; on any error the current
		// value of s is returned.
		String s1 = null, s2 = null;
		int i = 0, j = 0; // i为开始截取位，j为结束截取位
		try {
			while (s.indexOf("%") != -1) { // 如果有未处理编码
				i = s.indexOf("%") + 1; // i为%位置+1
				j = i + 8; // 3字节utf-8编码去掉首个%后共8位
				s1 = s.substring(0, i - 1); // 之前内容
				s2 = s.substring(j); // 之后内容
				s = s.substring(i, j); // 编码部分，不包含%
				s = s1
						+ new String(new byte[] {
								(byte) Integer.parseInt(s.substring(0, 2), 16),
								(byte) Integer.parseInt(s.substring(3, 5), 16),
								(byte) Integer.parseInt(s.substring(6, 8), 16) },
								"utf-8") + s2;
			}
			return s;
		} catch (Exception e) {
			return s;
		}
	}
	private static String curPath; // 当前目录
	private static String rootPath; // 当前目录的父目录
	private static void setPath() {
		try {
			String path = DelPublic.getClassRoot();
			curPath = path.trim();
			if (!curPath.endsWith("/"))
				curPath += "/";
			curPath = unicode2String(curPath); //如果路径里有中文，则把有%的中文编码转换为中文 
			
			// Drops the last character, taken to be the trailing slash, before cutting at the last
			// slash; e.g. /a/b/classes/ gives rootPath /a/b/.
			path = path.substring(0, path.length()-1);
			int index = path.lastIndexOf("/");
			rootPath = path.substring(0, index); //当前目录本路径的父目录
			
			if (!rootPath.endsWith("/"))
				rootPath += "/";
			rootPath = unicode2String(rootPath);
			//本路径的如果必须是“E审通”的安装目录，因此进行判断
			File f = new File (rootPath);
			// list returns null when rootPath is not a readable directory.
			String fName[] = f.list();
			if(fName == null) {
				System.out.println(PATHERR);
				System.exit(0);
			}
			for (int i=0;i<fName.length;i++) {
				String s = fName[i];
				// Any entry whose name merely contains webRoot passes the check.
				if (s.indexOf("webRoot") != -1) {
					b = true;
					break;
				}
			}
			if(!b) {
				System.out.println(PATHERR);
				System.exit(0);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.out.println(PATHERR);
			System.exit(0);
		}
	}
	/**
	 * 获取当前目录
	 */
	public static String getCurPath() {
		if (curPath == null) {
			setPath();
		}
		return curPath;
	}
	/**
	 * 获取当前目录的父目录
	 */
	public static String getRootPath() {
		if (rootPath == null) {
			setPath();
		}
		return rootPath;
	}
	
	/**
	 * 获取本系统的版本号
	 * @return
	 */
	private static String getOldVersion() {
		DBTransaction tranc = new DBTransaction(false);
		DaoUniversal dao = new DaoUniversal();
		dao.setTable("k_system");
		dao.setTransaction(tranc);
		try {
			// An AppException here falls back to version 2.10.
			Uvo uvo = (Uvo) dao.findByPrimarySql("select version from k_system");
			return uvo.getString("version");
		} catch (AppException e) {
			System.out.println(e.getMessage());
			return "2.10";
		}finally{
			tranc.close();
		}
	}
	
	/**
	 * 取得升级包的版本号信息
	 * 
	 * @return
	 */
	private static String getNewVersion() {
		// 升级包说明文件路径
		String txt =getCurPath() + "update/readme.txt";
		String s = "";
		FileReader fr = null;
		BufferedReader r = null;
		try {
			fr = new FileReader(txt);
			r = new BufferedReader(fr);

			// s starts empty so the first pass only reads a line; a match returns the text from
			// one character after version up to the next semicolon, e.g. version=3.1; gives 3.1. A
			// missing semicolon makes substring throw, so the result is empty.
			while (s != null) {
				if (s.indexOf("version") != -1) {
					int start;
					int end;
					start = s.indexOf("version");
					end = s.indexOf(";", start);
					return s.substring(start + 8, end);
				}
				s = r.readLine();
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} finally {
			try {
				if (fr != null)
					fr.close();
				if (r != null)
					r.close();
			} catch (Exception e) {
			}
		}
		return "";
	}
	public static void validate() {
		/* 1.接收升级包，并验证 */
		System.out.println("正在验证升级包，请等待...");
		try {
			//1.1.解压升级包
			Debug.DEBUG = true;
			
			// mkdirs also creates any missing parent folders under webRoot.
			File updFile = new File(getRootPath() + "webRoot/AuditSystem/help/update");
			if (!updFile.exists()) {
				updFile.mkdirs();
			}
			DelZip zip = new DelZip();
			zip.unZip(getCurPath() + "update", ".jar", getRootPath() + "webRoot/AuditSystem/help/update");
			b=true;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			b = false;
		}
		// Debug output stays on only for the unpacking step.
		Debug.DEBUG = false; //关闭Debug输出
		if (!b) {
			System.out.println("升级包验证失败，本次升级失败，请与系统管理员联系！");
			System.exit(0);
		}
	}
	public static void upgradeDB() {
		System.out.println("升级包验证成功，准备升级数据库文件，请等待...");
		b = upd.upgradeDB();
		if (!b) {
			System.out.println("数据库文件升级失败，本次升级失败，请与系统管理员联系！");
			System.exit(0);
		}
	}
	public static void upgradeProgram() {
		System.out.println("数据库文件升级完成，正在升级程序文件，请等待...");
		b = upd.upgradeProgram(false);
		if (!b) {
			System.out.println("程序文件升级失败，本次升级失败，请与系统管理员联系！");
			System.exit(0);
		}
	}
	public static void updateSystem() {
		// The result is not checked, so this step never stops the run.
		upd.updateSystem(getNewVersion());
		System.out.println("程序文件文件升级完成，正在更新系统信息，请等待...");
	}
	public static void clean() {
		System.out.println("系统信息更新完成，正在清理本地临时文件，请等待...");
		// A false result prints the completion message and then exits.
		b = upd.clean(false);
		if (!b) {
			System.out.println("清理本地临时文件完成！");
			System.exit(0);
		}
	}
	public static void main(String[] args){
		Debug.DEBUG = false;
		// 0.设置路径
		DelUpdateOffline.setPath();
		// Read before any step touches the database, so the final message shows the starting
		// version.
		String oldVersion = DelUpdateOffline.getOldVersion();
		
		System.out.println("-------------------------------------------------------------------");
		
		// 1.接收升级包，并验证
		DelUpdateOffline.validate();
		
		System.out.println("-------------------------------------------------------------------");
		
		// 2.升级数据库
		DelUpdateOffline.upgradeDB();

		System.out.println("-------------------------------------------------------------------");
		
		
		// 3.升级程序文件
		DelUpdateOffline.upgradeProgram();
		System.out.println("-------------------------------------------------------------------");
		
		// 4.更新系统信息
		DelUpdateOffline.updateSystem();
		System.out.println("-------------------------------------------------------------------");
		
		// 5.清理本地临时文件
		DelUpdateOffline.clean();
		System.out.println("-------------------------------------------------------------------");
		
		System.out.println ( "已经成功从" + oldVersion + "升级到" + DelUpdateOffline.getNewVersion()+",本次升级全部完成！" );
		Debug.DEBUG = false;
	}
}
