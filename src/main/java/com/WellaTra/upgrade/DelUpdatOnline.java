/*
 * Runs an application upgrade from start to finish. It compares version text in remote and local
 * readme files, downloads an update jar over HTTP, unpacks it under help/update, copies program
 * and database files into place, and replays table data packages into the database inside one
 * transaction. The no-arg constructor takes its paths from the war directory and the boolean one
 * from the offline root; dataPath and xmlFile then feed every XML and zip step. A typical sequence
 * is compareVersion, download, validate, upgradeProgram, upgradeDB, clean and reboot. Import and
 * export read table descriptions from xmlFile with JDOM and pass each text through replace before
 * handing rows to the XML reader and writer helpers.
 */
package com.WellaTra.upgrade;

import com.WellaTra.upgrade.util.Exec;
import com.WellaTra.upgrade.xml.DelOppConf;
import com.WellaTra.upgrade.xml.DelReadXml;
import com.WellaTra.upgrade.xml.DelWriteXml;
import com.WellaTra.upgrade.xml.DelXmlPublic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Online upgrade: version check, download, unpacking and database import/export.
 */
public class DelUpdatOnline extends IDelegate {
  /**
   * Filled by compareVersion from the remote and local readme text; both stay 0 until it has run.
   */
  private float oldVer,newVer;
  /**
   * Helpers for export queries, XML writing and XML reading. release() sets all three to null, so
   * one instance serves only a single upgradeDB or dbExport run.
   */
  private DelXmlPublic pub = new DelXmlPublic();
  private DelWriteXml wXml = new DelWriteXml();
  private DelReadXml rXml = new DelReadXml();
  /**
   * dataPath holds unpacked table files and is a subfolder of the xmlFile directory. xmlFile
   * starts as a directory; upgradeDB and dbExport overwrite it with the path of one description
   * file.
   */
  String dataPath,xmlFile;
  private HttpServletRequest req;
  private HttpServletResponse res;

  public DelUpdatOnline(){
      dataPath = DelPublic.getWarPath()+"help/update/help/update/data";
      xmlFile = DelPublic.getWarPath()+"help/update/help/update";
  }

  public DelUpdatOnline(boolean offline){
      try{
          // Any failure to get the offline root is swallowed, which leaves both paths null.
          dataPath = DelUpdateOffline.getRootPath()+"webRoot/AuditSystem/help/update/help/update/data";
          xmlFile = DelUpdateOffline.getRootPath()+"webRoot/AuditSystem/help/update/help/update";
      }catch(Exception ex){}
  }

  public void reboot(){
      // getParentDir cuts the class path just before "webRoot", so the script is looked for in
      // tomcat5/bin next to that directory. If the .bat file is missing, the .exe path is used
      // without checking that it exists.
      String filename = getParentDir(DelPublic.getCurClsPath(null),"webRoot")+"tomcat5/bin/restart.bat";
      if(!new File(filename).exists()){
          filename = getParentDir(DelPublic.getCurClsPath(null),"webRoot")+"tomcat5/bin/restart.exe";
      }
      Debug.prtErr(filename);
      try{
          // The thread starts itself in its constructor. If creating it throws, the script is run
          // on the current thread instead.
          new StopTomcat(filename);
      }catch(Throwable t){
          try{
              Exec.exec(filename);
          }catch(Throwable t1){t1.printStackTrace();}
      }
  }

  /** Runs the restart script on its own thread after a short delay. */
  private static class StopTomcat extends Thread{
      private final String file;

      StopTomcat(String file){
          this.file = file;
          // start() is called only after file has been assigned, so run() always sees the path.
          start();
      }

      public void run(){
          try{
              // run waits 100 ms before it executes the script; an interrupt only shortens the
              // wait.
              sleep(100);
          }catch(InterruptedException ex){}
          Exec.exec(file);
      }
  }

  public HttpServletRequest getJspRequest()
  {
    return req;
  }

  public HttpServletResponse getJspResponse()
  {
    return res;
  }

  /**
   * Stores the servlet pair that the two getters return; no other method here reads them.
   */
  public void setJspServer(HttpServletRequest req,
                           HttpServletResponse res)
  {
    this.req = req;
    this.res = res;
  }

  /**
   * Both arguments are base URLs, and readme.txt is appended to each. The result is "true" when
   * the remote version is higher; reload() is consulted only when it is not, because of the
   * short-circuit. Otherwise the result is "false". For example, server 2.1 and client 2.0 give
   * "true" without reading the local reload flag. A read or parse failure returns the exception
   * message instead.
   */
  public String compareVersion(String server,String client){
    String serVer = null,cliVer = null;
    try{
      serVer = readUrlContent(server+"/readme.txt");
      cliVer = readUrlContent(client+"/readme.txt");
      newVer = getVersion(serVer);
      oldVer = getVersion(cliVer);
      return newVer>oldVer||reload()?"true":"false";
    }catch(Exception e){
      return e.getMessage();
    }
  }

  /**
   * Finds the first line of help/readme.txt that contains "reload" and reads the character at
   * index 7. For example, "reload=1" gives true and "reload=0" gives false. No matching line gives
   * false, and so does any read error or a matching line shorter than eight characters.
   */
  public boolean reload(){
      String txt = DelPublic.getWarPath()+"help/readme.txt";
      boolean reload = false;
      String s = "";
      FileReader fr = null;
      BufferedReader r = null;
      try{
          fr = new FileReader(txt);
          r = new BufferedReader(fr);
          // s starts as an empty string, so the first pass only reads the first line.
          while(s!=null){
              if(s.indexOf("reload")!=-1){
                  reload = !"0".equals(s.substring(7,8));
                  break;
              }
              s=r.readLine();
          }
      }catch(Exception e){
          return false;
      }
      try{
          if(fr!=null) fr.close();
          if(r!=null) r.close();
      }catch(Exception e){}
      return reload;
  }

  public float getOldVer(){
    return oldVer;
  }

  public float getNewVer(){
    return newVer;
  }

  /**
   * 获得的数据包是jar
   */
  public boolean validate(){
    // Creates help/update if it is absent and unpacks the .jar files found in help into it. This
    // is where download leaves its file. Any exception returns false.
    try{
      Debug.DEBUG = false;
      File updFile = new File(DelPublic.getWarPath()+"help/update");
      if(!updFile.exists()) updFile.mkdir();
      Debug.prtOut("validate::"+DelPublic.getWarPath()+"help");
      Debug.prtOut("validate::"+DelPublic.getWarPath()+"help/update");
      DelZip zip = new DelZip();
      zip.unZip(DelPublic.getWarPath()+"help", ".jar", DelPublic.getWarPath()+"help/update");
    }catch(Exception e){
      e.printStackTrace();
      return false;
    }
    Debug.DEBUG = false;
    return true;
  }

  /**
   * The database step runs first because it deletes help/update/Database; only then is the rest of
   * help/update copied over the war root. The result of upgradeDbServer is not checked.
   */
  public boolean upgradeProgram(){
    try{
        upgradeDbServer();
        DelPublic.copyDir2(DelPublic.getWarPath()+"help/update",DelPublic.getWarPath());
    }catch(Exception e){
        e.printStackTrace();
        return false;
    }
    return true;
  }

  /**
   * Same as the online version but with offline paths for the program copy; upgradeDbServer still
   * works from the war path.
   */
  public boolean upgradeProgram(boolean offline){
      try{
          upgradeDbServer();
          DelPublic.copyDir2(DelUpdateOffline.getRootPath()+"webRoot/AuditSystem/help/update",
                          DelUpdateOffline.getRootPath()+"webRoot/AuditSystem");
      }catch(Exception e){
          e.printStackTrace();
          return false;
      }
      return true;
  }

  /**
   * The database target is the war path cut at "webRoot" plus "Database". For example,
   * /app/webRoot/AuditSystem/ becomes /app/Database.
   */
  public boolean upgradeDbServer(){
    String fromPath = "";
    try{
        String path = DelPublic.getWarPath();
        fromPath = DelPublic.getWarPath()+"help/update/Database";
        int i = path.indexOf("webRoot");
        if(i!=-1) path = path.substring(0,i)+"Database";
        // Nothing is copied unless both folders exist, and the method still returns true in that
        // case.
        if(new File(path).exists()&&new File(fromPath).exists())
            DelPublic.copyDir2(fromPath,path);
    }catch(Exception e){return false;}
    try{
        // The source folder is deleted even when nothing was copied, and a failure to delete is
        // ignored.
        DelPublic.delDir(fromPath);
    }catch(Exception e){}
    return true;
  }

  /**
   * Imports every table description (*.xml) found in the update directory
   * together with its matching zip data package, then removes the unpacked data.
   */
  public boolean upgradeDB(){
    DBTransaction tran = null;
    try{
      String zipFile = "";
      String xmlPath = xmlFile;
      // Each .xml name in the xmlFile directory is one table description. The loop below reassigns
      // the xmlFile field to each file in turn, so dbImport and the parsing methods read that
      // file.
      String[] xmlFiles = DelPublic.getFilesAndDir(xmlPath,".xml");
      // One transaction covers every package. It is closed in the finally block whether the import
      // succeeds or fails.
      tran = new DBTransaction(false);
      for(int i=0;i<xmlFiles.length;i++){
        xmlFile = xmlPath+"/"+xmlFiles[i];
        // replaceAll swaps every "xml" in the name, not only the extension. For example,
        // "user.xml" becomes "user.zip" and "xmlcfg.xml" becomes "zipcfg.zip". imports unpacks
        // that name into dataPath.
        zipFile = xmlFiles[i].replaceAll("xml","zip");
        dbImport(null,zipFile,tran);
        // Each description is deleted right after its import. If a later package fails, the
        // earlier descriptions are already gone and the remaining ones stay.
        DelPublic.delete(xmlFile);
      }
      // The unpacked data is removed only after every package has gone through.
      DelPublic.delDir(dataPath);
      Debug.DEBUG = false;
      rXml.finalize();
      // After release() the helpers are null, so this instance cannot run another import.
      release();
    }catch(Exception e){
      e.printStackTrace();
      return false;
    }finally{
      if(tran!=null) tran.close();
    }
    return true;
  }

  /**
   * Removes the update folder, data folder, data.xml and Database folder under the war root.
   * Failures are ignored and the result is always true.
   */
  public boolean clean(){
    try{
        DelPublic.delDir(DelPublic.getWarPath()+"help/update");
        DelPublic.delDir(DelPublic.getWarPath()+"data");
        DelPublic.delete(DelPublic.getWarPath()+"data.xml");
        DelPublic.delDir(DelPublic.getWarPath()+"Database");
    }catch(Exception e){}
    return true;
  }

  public boolean clean(boolean offline){
      try{
          DelPublic.delDir(DelUpdateOffline.getRootPath()+"webRoot/AuditSystem/help/update");
          DelPublic.delDir(DelUpdateOffline.getRootPath()+"webRoot/AuditSystem/data");
          DelPublic.delete(DelUpdateOffline.getRootPath()+"webRoot/AuditSystem/data.xml");
          DelPublic.delDir(DelUpdateOffline.getRootPath()+"webRoot/AuditSystem/Database");
      }catch(Exception e){}
      return true;
  }

  public boolean upload(){
    return true;
  }

  /**
   * The update has no WHERE clause, so it sets version on every row of k_system. Errors are
   * printed, not thrown.
   */
  public void updateSystem(String newVer){
    String sql1 = "update k_system set `version`=?";
    Connection conn = null;
    PreparedStatement st = null;
    try{
      conn = Connector.initConnection();
      st = conn.prepareStatement(sql1);
      st.setString(1,newVer);
      st.executeUpdate();
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      Connector.close(conn,st);
    }
  }

  /**
   * Runs three statements in order on one connection. It sets the version, deletes the k_white row
   * for dogid, then inserts a new row with the id, 'audit', the version and the current date value
   * written into the SQL text. The first failing step stops the rest. Each statement is closed
   * before the next is prepared, and the finally block closes the last one.
   */
  public void updateSystem(String dogid,String newVer){
    String sql1 = "update k_system set `version`=?";
    String sql2 = "delete from k_white where `id`=?";
    String sql3 = "insert into k_white values(?,'audit',?,'"+DelPublic.getDateValue()+"')";
    Connection conn = null;
    PreparedStatement st = null;
    try{
      conn = Connector.initConnection();
      st = conn.prepareStatement(sql1);
      st.setString(1,newVer);
      st.executeUpdate();
      st.close();
      st = conn.prepareStatement(sql2);
      st.setString(1,dogid);
      st.executeUpdate();
      st.close();
      st = conn.prepareStatement(sql3);
      st.setString(1,dogid);
      st.setString(2,newVer);
      st.executeUpdate();
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      Connector.close(conn,st);
    }
  }

  /**
   * Returns the string "true" on success; otherwise it returns an error text or the exception
   * message.
   */
  public String download(String urlStr){
      try{
          String filePath = DelPublic.getWarPath()+"help/update"+
                          System.currentTimeMillis()+".jar";
          URL url = new URL(urlStr);
          URLConnection conn = url.openConnection();
          conn.connect();
          // The cast means a non-HTTP URL raises ClassCastException, which is caught below and
          // returned as its message.
          HttpURLConnection httpconn = (HttpURLConnection) conn;
          int httpStatusCode = httpconn.getResponseCode();
          if(httpStatusCode != HttpURLConnection.HTTP_OK) {
              Debug.prtOut("Connect to "+urlStr+" failed,return code:"+httpStatusCode);
              return "连接到远程服务器"+urlStr+"失败,返回代码:"+httpStatusCode;
          }
          int filelen = conn.getContentLength();
          InputStream is = conn.getInputStream();
          byte[] tmpbuf = new byte[1024];
          File savefile = new File(filePath);
          if(!savefile.exists()) savefile.createNewFile();
          FileOutputStream fos = new FileOutputStream(savefile);
          int readnum = 0;
          // A negative content length means the size is unknown, so the loop reads until end of
          // stream.
          if(filelen<0){
              while(readnum>-1){
                  readnum = is.read(tmpbuf);
                  if(readnum>0)
                      fos.write(tmpbuf,0,readnum);
              }
          }else{
              int readcount=0;
              // With a known length, reading stops at filelen bytes or at end of stream. If the
              // stream ends first, the partial file is deleted and an error text is returned.
              while(readcount<filelen && readnum!=-1){
                  readnum = is.read(tmpbuf);
                  if(readnum>0){
                      fos.write(tmpbuf,0,readnum);
                      readcount+=readnum;
                  }
              }
              if(readcount<filelen){
                   Debug.prtOut("download error");
                   is.close();
                   fos.close();
                   savefile.delete();
                   return "远程下载数据错误！";
              }
          }
          fos.flush();
          fos.close();
          is.close();
      }catch(Exception e){
          e.printStackTrace();
          return e.getMessage();
      }
      return "true";
  }

  /**
   * Works like download but collects the body into a string and returns it. Each chunk of up to
   * 1024 bytes is decoded with the platform default charset. An HTTP status other than OK or a
   * short read returns an error text in place of the body.
   */
  public String httpRequest(String urlStr){
      StringBuffer sb = new StringBuffer();
      try{
          URL url = new URL(urlStr);
          URLConnection conn = url.openConnection();
          conn.connect();
          HttpURLConnection httpconn = (HttpURLConnection) conn;
          int httpStatusCode = httpconn.getResponseCode();
          if(httpStatusCode != HttpURLConnection.HTTP_OK) {
              Debug.prtOut("Connect to "+urlStr+" failed,return code:"+httpStatusCode);
              return "连接到远程服务器"+urlStr+"失败,返回代码:"+httpStatusCode;
          }
          int filelen = conn.getContentLength();
          InputStream is = conn.getInputStream();
          byte[] tmpbuf = new byte[1024];
          int readnum = 0;
          if(filelen<0){
              while(readnum>-1){
                  readnum = is.read(tmpbuf);
                  if(readnum>0)
                      sb.append(new String(tmpbuf,0,readnum));
              }
          }else{
              int readcount=0;
              while(readcount<filelen && readnum!=-1){
                  readnum = is.read(tmpbuf);
                  if(readnum>0){
                      sb.append(new String(tmpbuf,0,readnum));
                      readcount+=readnum;
                  }
              }
              if(readcount<filelen){
                   Debug.prtOut("download error");
                   is.close();
                   return "远程下载数据错误！";
              }
          }
          is.close();
      }catch(Exception e){
          e.printStackTrace();
          return e.getMessage();
      }
      return sb.toString();
  }

  /**
   * Lines are joined without separators, so "version=2.0;" and "reload=1" become one string;
   * getVersion depends on the ';'. Malformed-URL and IO errors become an Exception with a fixed
   * message, and the original is only printed.
   */
  public String readUrlContent(String sUrl) throws Exception{
      try{
          URL url = new URL(sUrl);
          BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
          String retStr="";
          for(String s;(s=in.readLine())!=null;){
              retStr+=s;
          }
          in.close();
          Debug.prtOut(retStr);
          return retStr;
      }catch(MalformedURLException e){
          e.printStackTrace();
          throw new Exception("远程升级包读取错误");
      }catch(IOException e){
          e.printStackTrace();
          throw new Exception("远程升级包读取错误");
      }
  }

  /**
   * Takes the text between "version" plus one separator character and the next ';'. For example,
   * "version=2.1;" gives start 0 and substring(8, 11), which is "2.1". Text that does not parse
   * throws NumberFormatException, which compareVersion returns as its message.
   */
  private float getVersion(String text){
    if(text==null) return 0;
    int start = text.indexOf("version");
    int end = text.indexOf(";",start);
    return Float.parseFloat(text.substring(start+8,end));
  }

  /**
   * extracts passes a row offset as fromRow and a page size as toRow.
   */
  private ResultSet getRS(String table,int fromRow,int toRow,String order)throws Exception{
    return pub.setResultSet(table,fromRow,toRow,order);
  }

  /**
   * For each main entry in the description, writes that table's rows as XML under dataPath, then
   * zips dataPath into fileName. Entries with a "limit" are paged; the others run their "sql" text
   * in one query.
   */
  private void extracts(String fileName,Map varMap,DBTransaction tranc) throws Exception{
     int maxRowCount = 0,maxConfCount = 0;
     String tabOrder = "";
     pub.setTransaction(tranc);

     Collection coll = getMain(varMap);
     if(coll==null||coll.size()<1) throw new Exception("得不到数据库中的表");
     File f_path = new File(dataPath);
     if(!f_path.exists()) f_path.mkdirs();
     Iterator it = coll.iterator();
     while(it.hasNext()){
        Map map = (Map)it.next();
        String enname = (String)map.get("table");
        String sql = (String)map.get("sql");
        Debug.prtOut("extract--"+enname+": limit="+map.get("limit"));
        ResultSet rs;
        if(map.get("limit")!=null){
            maxRowCount = pub.getMaxCount(enname);
            maxConfCount = Integer.valueOf((String)map.get("limit")).intValue();
            // For example, 250 rows with limit 100 give 3 pages at offsets 0, 100 and 200. 200
            // rows also give 3, and the third starts past the last row. A limit of 0 throws
            // ArithmeticException.
            int pages = maxRowCount/maxConfCount+1;
            Debug.prtOut("pages = "+pages);
            for(int i=0;i<pages;i++){
                rs = getRS(enname,i*maxConfCount,maxConfCount,(String)map.get("orderby"));
                wXml.write(rs,enname,dataPath,i);
            }
        }else{
            rs = pub.setRsBySql(sql);
            wXml.write(rs,enname,dataPath);
        }
     }
     DelZip zip = new DelZip();
     // The zip takes everything in dataPath, including files already there before this run.
     zip.zip(dataPath, fileName);
  }

  /**
   * Reads each row's children up to the first one not named main. Each main element's children
   * become a map of element name to text after replace. A parse error is printed and the entries
   * read so far are returned; extracts turns an empty result into an exception.
   */
  private Collection getMain(Map varMap){
    SAXBuilder sb = new SAXBuilder();
    Collection coll = new ArrayList();
    try{
      Document doc = sb.build(new FileInputStream(xmlFile));
      Element root = doc.getRootElement();
      List rows = root.getChildren();
      List mains = null,ends = null;
      Iterator iter1 = rows.iterator();
      while(iter1.hasNext()){
        Element row = (Element)iter1.next();
        mains = row.getChildren();
        Iterator iter2 = mains.iterator();
        while(iter2.hasNext()){
          Element main = (Element)iter2.next();
          if(!(main.getName().equalsIgnoreCase("main"))) break;
          ends = main.getChildren();
          Map map = new HashMap();
          Iterator iter3 = ends.iterator();
          while(iter3.hasNext()){
            Element end = (Element)iter3.next();
            map.put(end.getName(),replace(end.getText(),varMap));
          }
          coll.add(map);
        }
      }

    }catch(Exception e){
      e.printStackTrace();
    }
    return coll;
  }

  /**
   * <br>这个方法是把sql获得的数据，初始化到相应的字段。比如：
   * updusr=loginID.
   * importmode=1
   * statusLong=1
   * 不是用来执行增加，删除和修改sql的。
   */
  private final Map getDefColValue(Map varMap)
      throws Exception{
      // Each child of a defval element is a query run through dao.findByPrimarySql, with init()
      // called before each lookup. The column named by the element is read from the result and
      // stored under the lowercased name, and the map goes to createInsertSql. A failure is
      // rethrown with the last SQL text.
      SAXBuilder sb = new SAXBuilder();
      Map map = new HashMap();
      String defval = null;
      try{
          Document doc = sb.build(new FileInputStream(xmlFile));
          Element root = doc.getRootElement();
          List rows = root.getChildren();
          List row = null,ends = null;
          Iterator iter1 = rows.iterator();
          while(iter1.hasNext()){
            Element rowEle = (Element)iter1.next();
            row = rowEle.getChildren();
            Iterator iter2 = row.iterator();
            while(iter2.hasNext()){
              Element mainOrSub = (Element)iter2.next();
              if(mainOrSub.getName().equalsIgnoreCase("defval")){
                  ends = mainOrSub.getChildren();
                  Iterator iter3 = ends.iterator();
                  while(iter3.hasNext()){
                    Element end = (Element)iter3.next();
                    defval = replace(end.getText(), varMap);
                    String col = end.getName();
                    init();
                    Uvo uvo = dao.findByPrimarySql(defval);
                    map.put(col.toLowerCase(),uvo.getString(col));
                    Debug.prtOut("ivo:初始化字段与值--"+col+"=="+uvo.getString(col));
                  }
              }
            }
          }
          return map;
      }catch(Exception e){
          e.printStackTrace();
          throw new Exception("初始化字段值的sql="+defval,e);
      }
  }

  /**
   * Builds one map per row that has a main child, with that row's sub children stored as a list of
   * maps under the key "sub". If a row has several main children, the last one wins. subColl is
   * cleared only after it has been attached, so a sub list in a row without main passes to the
   * next row that has main and no sub of its own. Errors are printed and the partial collection is
   * returned.
   */
  private final Collection getMainAndSub(Map varMap)
      throws Exception{
      SAXBuilder sb = new SAXBuilder();
      Collection mainColl = new ArrayList();
      Collection subColl = null;
      Map mainMap = null,subMap = null;
      try{
          Document doc = sb.build(new FileInputStream(xmlFile));
          Element root = doc.getRootElement();
          List rows = root.getChildren();
          List row = null,ends = null,subrow = null;
          Iterator iter1 = rows.iterator();
          while(iter1.hasNext()){
            Element rowEle = (Element)iter1.next();
            row = rowEle.getChildren();
            mainMap = null;
            Iterator iter2 = row.iterator();
            while(iter2.hasNext()){
              Element mainOrSub = (Element)iter2.next();
              if(mainOrSub.getName().equalsIgnoreCase("main")){
                  ends = mainOrSub.getChildren();
                  mainMap = new HashMap();
                  Iterator iter3 = ends.iterator();
                  while(iter3.hasNext()){
                    Element end = (Element)iter3.next();
                    mainMap.put(end.getName(), replace(end.getText(), varMap));
                  }
              }
              if(mainOrSub.getName().equalsIgnoreCase("sub")){
                  subrow = mainOrSub.getChildren();
                  subColl = new ArrayList();
                  Iterator iter3 = subrow.iterator();
                  while(iter3.hasNext()){
                    Element subs = (Element)iter3.next();
                    ends = subs.getChildren();
                    subMap = new HashMap();
                    Iterator iter4 = ends.iterator();
                    while(iter4.hasNext()){
                      Element end = (Element)iter4.next();
                      subMap.put(end.getName(), replace(end.getText(), varMap));
                    }
                    subColl.add(subMap);
                  }
              }
            }
            if(mainMap!=null){
                mainMap.put("sub",subColl);
                mainColl.add(mainMap);
                subColl = null;
            }
          }
          return mainColl;
      }catch(Exception e){
          e.printStackTrace();
      }
      return mainColl;
  }
  /**
   * <br>这个方法是用来执行增加，删除和修改sql的
   */
  private final Collection getInitSql(Map varMap)
      throws Exception{
      SAXBuilder sb = new SAXBuilder();
      Collection initColl = new ArrayList();
      String sql = null;
      try{
          Document doc = sb.build(new FileInputStream(xmlFile));
          Element root = doc.getRootElement();
          List rows = root.getChildren();
          List row = null,ends = null;
          ResultSet rs = null;
          Iterator iter1 = rows.iterator();
          while(iter1.hasNext()){
            Element rowEle = (Element)iter1.next();
            row = rowEle.getChildren();
            Iterator iter2 = row.iterator();
            while(iter2.hasNext()){
              Element mainOrSub = (Element)iter2.next();
              if(mainOrSub.getName().equalsIgnoreCase("restore")){
                  ends = mainOrSub.getChildren();
                  Iterator iter3 = ends.iterator();
                  while(iter3.hasNext()){
                    Element end = (Element)iter3.next();
                    sql = replace(end.getText(), varMap);
                    // The "query|statement" form runs the statement only when the query returns no
                    // row. For example, "select id from t where id=1|insert into t values(1)"
                    // inserts only once. Text without '|' always runs. Each statement that runs is
                    // collected, and all use the transaction set by dbImport.
                    if(sql.indexOf("|")>-1){
                        String sqlsz[] = sql.split("\\|");
                        rs = getTransaction().executeQuery(sqlsz[0]);
                        if(!rs.next()){
                            sql = sqlsz[1];
                            initColl.add(sqlsz[1]);
                            getTransaction().executeUpdate(sqlsz[1]);
                            getTransaction().closeStmt();
                        }
                        rs.close();
                    }else{
                        initColl.add(sql);
                        getTransaction().executeUpdate(sql);
                        getTransaction().closeStmt();
                    }
                    Debug.prtOut("ivo:执行初始化sql--"+
                                       end.getName()+
                                       ":"+
                                       end.getText()+
                                       "; sql="+sql);
                  }
              }
            }
          }
          return initColl;
      }catch(Exception e){
          e.printStackTrace();
          throw new Exception("执行初始化sql出错，" + sql, e);
      }
  }
  /**
   * Shifts the foreign key of the matching sub-table rows by iData[0]. For example, table sub, fk
   * pid and iData[0]=1000 give "update sub set pid=pid+1000 where 1=1" plus " and (where)" when a
   * where text is given.
   */
  private void updSubTable(Map varMap,String table,String fk,String where,long[] iData,DBTransaction tranc) throws Exception{
      String whereSql = "";
      if(!DelPublic.isNull(where))
          whereSql = " and ("+replace(where,varMap)+")";
      StringBuffer sql = new StringBuffer();
      sql.append("update ");
      sql.append(table);
      sql.append(" set ");
      sql.append(fk);
      sql.append("=");
      sql.append(fk);
      sql.append("+");
      sql.append(iData[0]);
      // "where 1=1" lets the optional condition be appended with a plain " and".
      sql.append(" where 1=1");
      try{
          tranc.executeUpdate(sql.toString()+whereSql);
          Debug.prtOut("ivo:更新从表--"+sql.toString()+whereSql);
      }catch(Exception e){
          e.printStackTrace();
          throw new Exception("更新从表sql出错["+sql.toString()+whereSql+"]",e);
      }
      // The statement is closed only on success; a failure is rethrown with the full SQL.
      tranc.closeStmt();
  }

  /**
   * "(less)" and "(more)" let description text carry < and > without XML escaping. With a non-null
   * varMap the text is then run through ScriptUtil. The cast requires a HashMap, and any script
   * error is wrapped and rethrown.
   */
  private String replace(String text,Map varMap) throws Exception{
      text = text.replace("(less)","<");
      text = text.replace("(more)",">");
      if(varMap==null) return text;
      ScriptUtil scriptutil=new ScriptUtil();
      try{
          text = scriptutil.runString(text,(HashMap)varMap);
      }catch(Exception ex){
          ex.printStackTrace();
          throw new Exception(ex);
      }
      return text;
  }
  /**
   * <br>这个方法是用来执行修改sql的
   */
  public final Collection execFinal(Map varMap)
      throws Exception{
      // Runs the children of each update element in document order as statements on the current
      // transaction, after all tables are imported. The first failure throws with that SQL.
      SAXBuilder sb = new SAXBuilder();
      Collection finalColl = new ArrayList();
      String sql = null;
      try{
          Document doc = sb.build(new FileInputStream(xmlFile));
          Element root = doc.getRootElement();
          List rows = root.getChildren();
          List row = null,ends = null;
          Iterator iter1 = rows.iterator();
          while(iter1.hasNext()){
            Element rowEle = (Element)iter1.next();
            row = rowEle.getChildren();
            Iterator iter2 = row.iterator();
            while(iter2.hasNext()){
              Element mainOrSub = (Element)iter2.next();
              if(mainOrSub.getName().equalsIgnoreCase("update")){
                  ends = mainOrSub.getChildren();
                  Iterator iter3 = ends.iterator();
                  while(iter3.hasNext()){
                    Element end = (Element)iter3.next();
                    sql = replace(end.getText(), varMap);
                    finalColl.add(sql);
                    getTransaction().executeUpdate(sql);
                    getTransaction().closeStmt();
                    Debug.prtOut("ivo:执行初始化sql--"+
                                       end.getName()+
                                       ":"+
                                       end.getText()+
                                       "; sql="+sql);
                  }
              }
            }
          }
          return finalColl;
      }catch(Exception e){
          e.printStackTrace();
          throw new Exception("执行初始化sql出错，" + sql, e);
      }
  }

  private void imports(String fileName,Map varMap,DBTransaction tranc) throws Exception{
    pub.setTransaction(tranc);
    rXml.setTransaction(tranc);
    Collection coll = getMainAndSub(varMap);
    if(coll==null||coll.size()<1) throw new Exception("得不到数据库中的表");
    // Old .xml files are cleared before unpacking, so leftovers from an earlier package cannot
    // pass the check below.
    DelPublic.delCurDir(dataPath,".xml");
    DelZip zip = new DelZip();
    zip.unZip(dataPath, fileName);
    // Every listed table must have its file before any SQL runs; a missing one aborts the import.
    Iterator it = coll.iterator();
    while(it.hasNext()){
       Map mainMap = (Map)it.next();
       String enname = (String)mainMap.get("table");
       File f = new File(dataPath+"/"+enname+".xml");
       if(!f.exists())
           throw new Exception("该恢复的包中缺少表"+enname+",请确定其合法性!");
    }
    Map defValMap = getDefColValue(varMap);
    try{
        // Failures in the restore statements are printed and the import goes on.
        getInitSql(varMap);
    }catch(Exception e){
        e.printStackTrace();
    }
    Iterator it1 = coll.iterator();
    while(it1.hasNext()){
       Map mainMap = (Map)it1.next();
       String enname = (String)mainMap.get("table");
       String pk = (String)mainMap.get("pk");
       Collection tables;
       try
       {
           // This query's result is discarded and its errors are only printed. pub.getElements
           // supplies what createInsertSql receives for the table.
           pub.setRsBySql("select * from "+enname+" limit 1");
       }catch(Exception ex){
           ex.printStackTrace();
       }
       try{
           tables = pub.getElements(enname);
       }catch(Exception ex1){
           ex1.printStackTrace();
           throw new Exception(ex1);
       }
       try{
        long[] iData = rXml.createInsertSql(tables,enname,dataPath,pk,defValMap);
        // Sub tables are adjusted only when createInsertSql returns data and pk is set to
        // something other than empty or "null".
        if(iData==null||pk==null||pk.equals("")||pk.equalsIgnoreCase("null")) continue;
        Collection subs = (Collection)mainMap.get("sub");
        if(subs==null||subs.size()<1) continue;
        Iterator it2 = subs.iterator();
        while(it2.hasNext()){
            Map subMap = (Map)it2.next();
            updSubTable(varMap,(String)subMap.get("table"),(String)subMap.get("fk"),(String)subMap.get("where"),iData,tranc);
        }
       }catch(Exception ex2){
           ex2.printStackTrace();
           throw ex2;
       }
    }
    // The update statements run only after every table and sub table has been processed.
    execFinal(varMap);
  }

  private void release(){
    pub = null;
    wXml = null;
    rXml = null;
  }

  /**
   * Adds the less and more keys. For a null argument the new map stays local, so callers that pass
   * null still hand null to imports, and replace then does only the literal swaps.
   */
  private static void initMap(Map varMap){
      if(varMap==null) varMap = new HashMap();
      varMap.put("less","<");
      varMap.put("more",">");
  }

  /**
   * Returns the prefix before the first occurrence of child. For example,
   * "/srv/app/webRoot/WEB-INF/classes/" with "webRoot" gives "/srv/app/". A null argument or a
   * missing child gives "".
   */
  private String getParentDir(String path,String child){
      if(path==null||child==null) return "";
      int index = path.indexOf(child);
      if(index!=-1) return path.substring(0,index);
      else return "";
  }


  public static void main(String args[])
      throws Exception
  {
      // Exports with no variables, using data.xml in the xmlFile directory as the description.
      Debug.DEBUG = false;
      DelUpdatOnline upd = new DelUpdatOnline();
      try{
          upd.dbExport(null,"data.xml");
      }catch(Exception ex){
        ex.printStackTrace();
      }
  }

  public void dbImport(Map varMap,String zipFile,DBTransaction tran)
      throws Exception{
      // xmlFile must already name a description file. A MAXROW value that is missing or not an
      // integer throws before any import. Config's static fields are shared by every caller.
      Properties p = DelOppConf.readFromXML(xmlFile);
      Config.maxRow = Integer.valueOf(p.getProperty("MAXROW")).intValue();
      Config.AutoIncrease = p.getProperty("AUTOINCREASE");
      initMap(varMap);
      setTransaction(tran);
      imports(zipFile,varMap,tran);
  }

  public void dbExport(Map varMap,String fileName){
      // Each call appends fileName to xmlFile, so a second call on the same instance builds a
      // nested path.
      xmlFile = xmlFile+"/"+fileName;
      Properties p = DelOppConf.readFromXML(xmlFile);
      Config.maxRow = Integer.valueOf(p.getProperty("MAXROW")).intValue();
      Config.AutoIncrease = p.getProperty("AUTOINCREASE");
      initMap(varMap);
      DBTransaction tran = new DBTransaction(false);
      try{
          // The archive is always named data.zip, whatever fileName is. release() runs only on
          // success, and the transaction is closed in every case.
          extracts("data.zip",varMap,tran);
          release();
      }catch(Exception ex){
          ex.printStackTrace();
      }finally{
          tran.close();
      }
  }

}
