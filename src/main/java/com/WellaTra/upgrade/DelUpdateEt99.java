/*
 * Reads the current licence lock's info and runs an online upgrade of its user count.
 * downloadLockFile takes the first site map from getAllSites (parsed from ptconfig.xml), fetches
 * that site's lock.jar over HTTP and saves it into the web app's help folder. upgradeLockFile then
 * unpacks help into help/update, decrypts the entry named by the lock's sysUi, checks its fields,
 * writes the new user count back through JRockey2Opp and deletes the temporary folder.
 * getVersionFormDB and getCustom read single rows from k_system and k_customer. setJspServer
 * stores a servlet request and response that only the two getters return.
 */
package com.WellaTra.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.del.JRockey2Opp;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class DelUpdateEt99 {
	private HttpServletRequest req;
	private HttpServletResponse res;
	public Map getLockInfo() {
		try {
			// Any exception from readInfo turns into a null result, so callers must handle a null
			// map.
			Map _rst = (Map) JRockey2Opp.readInfo();
			return _rst;
		} catch (Exception _e) {
			return null;
		}
	}
	
	public HttpServletRequest getJspRequest (){
		return this.req;
	}
	
	public HttpServletResponse getJspResponse(){
		return this.res;
	}
	
	public void setJspServer(HttpServletRequest req_,HttpServletResponse res_){
		this.req = req_;
		this.res = res_;
	}
	
	/**
	 * 从数据库k_system表读取系统版本号，读取失败时返回2.0
	 */
	public String getVersionFormDB(){
		// Only the first row is used; an empty table or any error both yield the default 2.0.
		String sql = "select `version` from k_system ";
		Connection conn =null;
		Statement st = null;
		ResultSet rs = null;
		try{
			conn = Connector.initConnection();
			st = conn.createStatement();
			rs = st.executeQuery(sql);
			if (rs.next()) {
				return rs.getString(1);
			}
			return "2.0";
		}catch (Exception e) {
			e.printStackTrace();
			return "2.0";
		}finally{
			// Runs on every path, including both early returns inside the try.
			Connector.close(conn, rs, st);
		}
		
	}
	
	public String getCustom(String dogID) {
		String sql = "select * from k_customer where departid='555555'";
		Connection conn =null;
		Statement st = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		// The result starts as dogID plus a backquote; if no row is found or the query fails, only
		// dogID comes back.
		String s = dogID + "`";
		try{
			conn = Connector.initConnection();
			st = conn.createStatement();
			rs = st.executeQuery(sql);
			rsmd = rs.getMetaData();
			if(rs.next()) {
				// Columns are 1-based, so this takes column 2 up to but not including the last;
				// e.g. dogID D and a row a,b,c,d gives D`b`c.
				for (int i = 2; i<rsmd.getColumnCount(); i++) {
					s = s + rs.getObject(i) + "`";	// 以`拼接各列的值
				}
			}
		}catch (Exception _e) {
			_e.printStackTrace();
		}finally{
			Connector.close(conn, rs, st);
		}
		
		// Drops the trailing separator, which is always there because s began with one.
		return s.substring(0, s.length()-1);
	}
	/**
	 * 在线升级程序：下载锁文件
	 * @param oldMap
	 * @return
	 */
	public boolean downloadLockFile(Map oldMap) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			String sysUi    = (String) oldMap.get("sysUi"   );
		 
			// Only the first site is used, and its IP value plus /lock.jar becomes the download
			// URL.
			Collection sites = this.getAllSites();
			String mainSite=null;
			if(sites!=null && sites.size()>0) {
				Iterator it = sites.iterator();
				if(it.hasNext()) {
					Map map = (Map) it.next();
					mainSite = (String) map.get("IP") + "/lock.jar";
					System.out.println(mainSite);
				}
			}
			
			String filePath =  DelPublic.getWarPath() + "help/lock.jar";
	        int filelen = 0;
	        HttpURLConnection httpconn;
	        // With no configured site mainSite stays null, the URL constructor throws and the
	        // catch returns false.
	        URL url = new URL(mainSite);
	        URLConnection conn = url.openConnection();
	        conn.connect();
	        httpconn = (HttpURLConnection) conn;
	        int HttpResult = httpconn.getResponseCode();
	        if(HttpResult != HttpURLConnection.HTTP_OK) {
	        	return false;
	        }else {
            filelen = conn.getContentLength();
            is = conn.getInputStream();
            byte[] tmpbuf = new byte[1024];
            File savefile = new File(filePath);
            if (!savefile.exists()) {
                savefile.createNewFile();
            }
            fos = new FileOutputStream(savefile);
            int readnum = 0;
            // A length of -1 means the server sent none, so the loop reads to end of stream;
            // otherwise it stops once the stated byte count has arrived.
            if (filelen < 0) {
                while (readnum > -1) {
                    readnum = is.read(tmpbuf);
                    if (readnum > 0) {
                        fos.write(tmpbuf, 0, readnum);
                    }
                }
            } else {
                int readcount = 0;
                while (readcount < filelen && readnum != -1) {
                    readnum = is.read(tmpbuf);
                    if (readnum > 0) {
                    	fos.write(tmpbuf, 0, readnum);
                        readcount += readnum;
                    }
                }
                // A stream that ends before the stated length leaves a partial file, which is
                // removed before returning false.
                if (readcount < filelen) {
                    is.close();
                    fos.close();
                    savefile.delete(); // 读取中断时，删除本地文件
                    return false;
                }
            }
            fos.flush();
            fos.close();
            is.close();
            return true;
        	}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static String getPath() {
		return DelPublic.getClassRoot() + "ptconfig.xml";
	}
	/**
	 * Walks root, then each row element, then children named UPDATE in any case, and turns each
	 * child of those into one map of its children's names to their texts; e.g. an UPDATE holding a
	 * site with IP h yields {IP=h}. A parse error is printed and whatever was collected so far,
	 * possibly nothing, is returned.
	 */
	public final Collection getAllSites() throws Exception {
		SAXBuilder sb = new SAXBuilder();
		Collection subColl = new ArrayList();
		Map subMap = null;
		try {
			Document doc = sb.build(new FileInputStream(getPath()));

			Element root = doc.getRootElement();
			List rows = root.getChildren();

			Element rowEle = null;
			Element mainOrSub = null;
			Element subs = null;
			
			List row = null;
			List ends = null;
			List subrow = null;

			for (Iterator iter1 = rows.iterator(); iter1.hasNext();) {
				rowEle = (Element) iter1.next();
				row = rowEle.getChildren();
				for (Iterator iter2 = row.iterator(); iter2.hasNext();) {
					mainOrSub = (Element) iter2.next();
					if (mainOrSub.getName().equalsIgnoreCase("UPDATE")) {
						subrow = (List) mainOrSub.getChildren();
						for (Iterator iter3 = subrow.iterator(); iter3
								.hasNext();) {
							subs = (Element) iter3.next();
							ends = (List) subs.getChildren();

							subMap = new HashMap();
							for (Iterator iter4 = ends.iterator(); iter4
									.hasNext();) {
								Element end = (Element) iter4.next();
								subMap.put(end.getName(), end.getText());
							}
							subColl.add(subMap);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return subColl;
	}
	
	/**
	 * 在线升级程序：根据下载的升级锁文件检查是否为本系统的合法升级文件
	 * @param oldMap
	 * @return
	 */
	public String upgradeLockFile(Map oldMap) {
		try {
			String sysUi    = (String) oldMap.get("sysUi"   ); //现用锁的系统识别码
			String sysUs    = (String) oldMap.get("sysUs"   ); //现用锁的用户数
			if(sysUi==null || sysUi.equals(""))
				return "你的锁不支持在线升级，请与示例公司联系！";
			
			File updFile = new File(DelPublic.getWarPath() + "help/update");
			if (!updFile.exists())
				updFile.mkdir();
			
			// 1.读取下载的锁的加密信息并判断是否为本系统的合法的升级文件
			DelZip zip_ = new DelZip();
			// Expects downloadLockFile to have saved lock.jar under help first; the entry read
			// next is named after sysUi.
			zip_.unZip(DelPublic.getWarPath() + "help", ".jar", DelPublic.getWarPath() + "help/update");
			
			// The decrypted text holds comma-separated fields: a marker that must equal audit, the
			// user count, and the system id; e.g. audit,10,X upgrades to 10 users when X equals
			// the trimmed sysUi.
			String lockStr = (String) DelPublic.readObject2File(DelPublic.getWarPath() + "help/update/"+sysUi);
			DelEncrypt crypt = new DelEncrypt();
			lockStr = crypt.decryptWithDES(lockStr);
			String[] datas = null;
			// If decryption gives null, this default count of 2 is what gets written to the lock.
			String lockCount = "2";
			if(lockStr!=null)  {
				datas = lockStr.split(",");
				if(!datas[0].equals("audit"))
					return "下载的升级锁文件不是本系统的合法升级文件";
				if(!datas[2].equals(sysUi.trim()))
					return "下载的升级锁文件不是本系统现用的锁"; // 升级锁文件不是现用锁
				try {
					Integer.parseInt(datas[1]); // 测试是否为合法用户数
				}catch(Exception e) {
					return "升级锁文件已经损坏";
				}
				lockCount = datas[1];
			}
			// 2.升级锁文件
			oldMap.put("sysUs", lockCount);
			JRockey2Opp.writeInfo(oldMap);
			// 3.删除临时文件
			DelPublic.delDir(DelPublic.getWarPath() + "help/update");
			return "已经成功将锁的用户数从 <b>" + sysUs + "</b> 个升级到了<b> " + lockCount + " </b>个";
		} catch (Exception _e) {
			_e.printStackTrace();
			// On error the exception message itself is the text handed back.
			return  _e.getMessage();
		}
	}
	/**
	 * Repeats the lock-file checks of upgradeLockFile against a fixed local path, printing each
	 * message instead of returning it and never writing to the lock.
	 */
	public static void main(String[] args){
		DelUpdateEt99 upd = new DelUpdateEt99();
		String sysUi    = "61202095709"; //现用锁的系统识别码
		String url = "D:/project/eclipse/.metadata/.plugins/org.eclipse.wst.server.core/tmp0/webapps/Audit/";
		try {
			String lockStr = (String) DelPublic.readObject2File(url + "help/update/"+sysUi);
			DelEncrypt crypt = new DelEncrypt();
			lockStr = crypt.decryptWithDES(lockStr);
			String[] datas = null;
			String lockCount = "2";
			if(lockStr!=null)  {
				datas = lockStr.split(",");
				if(!datas[0].equals("audit"))
					System.out.println("下载的升级锁文件不是本系统的合法升级文件");
				if(!datas[2].equals(sysUi.trim()))
					System.out.println("下载的升级锁文件不是本系统现用的锁"); // 升级锁文件不是现用锁
				try {
					Integer.parseInt(datas[1]); // 测试是否为合法用户数
				}catch(Exception e) {
					System.out.println("升级锁文件已经损坏");
				}
				lockCount = datas[1];
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
