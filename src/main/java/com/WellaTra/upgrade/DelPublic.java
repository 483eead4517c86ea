/*
 * Static helpers cover two-decimal number formatting, byte-array slicing, date parsing, file and
 * directory copy, rename and delete, hex and percent encoding, `${}` placeholder extraction,
 * reflective calls, bit packing and classpath-relative paths. The recursive tree walks (copyDir2,
 * replace, delDir, listDir) all list a directory through getFiles with a null filter, then either
 * recurse into subdirectories or act on files. copyDir2 and replace first pass their path through
 * check, which rejects null, blank, "null" and "0". The only instance state is the reader, writer,
 * line and file fields, which replace and _replace reuse file after file.
 */
package com.WellaTra.upgrade;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Most members are static; the instance methods replace and _replace share the fields below, so
 * two replacements must not run at once on one instance.
 */
public class DelPublic {
  /**
   * _replace reassigns these for each file it rewrites; replace's loop sets f1, and f2 is the
   * temporary "<path>1" copy.
   */
  FileReader fReader;
  BufferedReader bufReader;
  FileWriter fWriter;
  BufferedWriter bufWriter;
  String sLine;
  File f1,f2;
  public static String getUserHome() {
    return System.getProperty("user.home");
  }
  /**
   * DecimalFormat "0.00" always gives two decimals, e.g. 3.456 becomes "3.46", using the default
   * locale's decimal separator.
   */
  private String getFormatDouble1(double pDouble) {
    DecimalFormat Dformat = new DecimalFormat("0.00");
    return Dformat.format(pDouble);
  }
  /**
   * The string form keeps the exact decimal digits before HALF_UP rounding, so "2.345" gives
   * "2.35"; text that is not a number throws NumberFormatException.
   */
  public String getFormatDouble2(String pDouble) {
    BigDecimal money = new BigDecimal(pDouble);
    money = money.setScale(2 , BigDecimal.ROUND_HALF_UP);
    Debug.prtOut(money);
    return money.toString();
  }

  /**
   * valueOf goes through Double.toString, so 2.345 is read as 2.345 and rounds to "2.35", where
   * new BigDecimal(2.345) would hold the binary approximation.
   */
  public String getFormatDouble2(double pDouble) {
    BigDecimal money = BigDecimal.valueOf(pDouble);
    money = money.setScale(2 , BigDecimal.ROUND_HALF_UP);
    Debug.prtOut(money);
    return money.toString();
  }

  /**
   * The result always has the requested len, and only bytes that exist in from are copied. For
   * example, with from of length 5, offSet 3 and len 4, it returns 4 bytes: from[3], from[4], then
   * two zeros.
   */
  public static byte[] copyTo(int offSet, int len, byte[] from) {
    byte[] to = new byte[len];
    if (offSet + len > from.length)
      len = from.length - offSet;
    for (int i = 0; i < len; i++)
      to[i] = from[offSet + i];
    return to;
  }

  /**
   * Writes into and returns the same array to, clipped at its end; from must hold at least the
   * clipped len bytes.
   */
  public static byte[] mergeTo(byte[] from, int offSet, int len, byte[] to) {
    if (offSet + len > to.length)
      len = to.length - offSet;
    for (int i = 0; i < len; i++)
      to[offSet + i] = from[i];
    return to;
  }

  /**
   * Tries "yyyy-MM-dd HH:mm:ss" first and falls back to date-only "yyyy-MM-dd"; returns null if
   * neither parses. parseObject accepts a matching prefix and ignores trailing text.
   */
  public static Date str2DateTime(String str) {
    Locale locale = Locale.FRENCH;
    Date date = null;
    Format formatter = null;
    try {
      formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
      date = (Date) formatter.parseObject(str);
    } catch (Exception ex) {
      formatter = new SimpleDateFormat("yyyy-MM-dd", locale);
      try {
        date = (Date) formatter.parseObject(str);
      } catch (ParseException ex1) {
        return null;
      }
    }
    return date;
  }

  /**
   * Any exception is swallowed, so a null result means the text did not parse.
   */
  public static Date str2Date(String str) {
    Locale locale = Locale.FRENCH;
    Date date = null;
    try {
      Format formatter = new SimpleDateFormat("yyyy-MM-dd", locale);
      date = (Date) formatter.parseObject(str);
    } catch (Exception e) {}
    return date;
  }
  /**
   * For a directory it only creates the target directory, whose parent must already exist. For a
   * file it copies one unbuffered byte at a time, and errors are printed rather than thrown.
   */
  public static void copy2(String oldPathName, String newPathName) {
    File f = new File(oldPathName);
    if (f.isDirectory()) {
      File f1 = new File(newPathName);
      f1.mkdir();
      return;
    }
    FileInputStream in = null;
    FileOutputStream out = null;
    try {
      in = new FileInputStream(new File(oldPathName));
      out = new FileOutputStream(new File(newPathName));

      int bRead = -1;
      while ( (bRead = in.read()) != -1)
        out.write(bRead);
      out.close();
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (in != null) in.close();
        if (out != null) out.close();
      } catch (IOException e) {}
    }
  }

  /**
   * oldPath must be an existing directory and newPath must already exist. Each subdirectory is
   * created by copy2 before the recursion fills it.
   */
  public static void copyDir2(String oldPath, String newPath) throws AppException {
    check(oldPath);
    File[] files = DelPublic.getFiles(oldPath,null);
    for(int i=0;i<files.length;i++){
      File f1 = files[i];
      Debug.prtOut(f1.getPath() + ";" + f1.getName());
      if(f1.isDirectory()) {
        copy2(f1.getPath(),
              newPath + File.separator + f1.getName());
        copyDir2(f1.getPath(), newPath + File.separator + f1.getName());
      }
      copy2(f1.getPath(),newPath + File.separator + f1.getName());
    }
  }
  /**
   * deleteOnExit only schedules removal, so the file stays until the JVM exits.
   */
  public static void delete(String filePath){
      File f = new File(filePath);
      f.deleteOnExit();
  }
  public static void rename(String oldFilePath,String newFilePath){
    File f1 = new File(oldFilePath);
    File f2 = new File(newFilePath);
    f1.renameTo(f2);
  }

  /**
   * Reads text shaped like Date.toString() with the literal "CST", which is matched but not
   * treated as a zone, so the time is taken in the JVM default zone. It returns "yyyy-MM-dd
   * HH:mm:ss", or null if parsing fails.
   */
  public String parseDate(String str) {
    Locale locale = Locale.US;
    Format formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'CST' yyyy", locale);
    Date date = null;
    try {
      date = (Date) formatter.parseObject(str);
    } catch (ParseException ex) {
      ex.printStackTrace();
      return null;
    }
    formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return formatter.format(date);
  }
//将2进制转换成16进制(hex)。
  public static String bytes2HEX(byte[] ib) {
    // Gives two uppercase hex characters per byte, e.g. {0x0A, (byte)0xFF} gives "0AFF".
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < ib.length; i++)
      buffer.append(byte2HEX(ib[i]));
    return buffer.toString();
  }

  /**
   * Index 0 to 15 maps a nibble to its hex character.
   */
  private static char[] Digit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
      'A', 'B', 'C', 'D', 'E', 'F'};

  public static String byte2HEX(byte ib) {
    char[] ob = new char[2];
    // The byte is sign-extended to int before the shift, so the 0x0F mask is required. For
    // (byte)0xAB (-85), >>>4 gives 0x0FFFFFFA, and masking leaves 0xA, which is 'A'.
    ob[0] = Digit[ (ib >>> 4) & 0X0F];
    ob[1] = Digit[ib & 0X0F];
    return new String(ob);
  }
//将16进制转换成2进制。
  public static byte[] HEX2bytes(String s) {
    char[] c = s.toCharArray();
    if(c.length%2!=0)
      return new byte[1];
    byte[] b = new byte[c.length / 2];
    for (int i = 0, j = 0; i < c.length; ) {
      byte b0 = Byte.parseByte("0" + c[i++], 16);
      byte b1 = Byte.parseByte("0" + c[i++], 16);
      b[j++] = (byte) ( (b0 << 4) | b1);
    }
    return b;
  }

  /**
   * Returns the names inside each "${...}" in order, or null for null or empty input. The scratch
   * array has length/3 slots because each placeholder takes at least the three characters "${}".
   * For example, "a${x}b${yy}" gives ["x","yy"]. An unclosed "${" makes i2 -1, and substring then
   * throws.
   */
  public static final String[] getVaribles(String str) {
    if (str == null || str.equals(""))
      return null;
    int i1 = 0, i2 = 0;
    int i = 0;
    String[] tmpStr = new String[str.length() / 3];
    while ((i1 = str.indexOf("${", i2)) != -1) {
      i2 = str.indexOf("}", i1);
      tmpStr[i++] = str.substring(i1 + 2, i2);
    }
    String[] retStr = new String[i];
    for (int j = 0; j < i; j++)
      retStr[j] = tmpStr[j];
    return retStr;
  }

  /**
   * Prints the same six strings from an ArrayList and from a Vector through Debug.prtOut, each in
   * insertion order.
   */
  public static void main1(String[] args) {
    try {
      Collection coll = new ArrayList();
      coll.add("10");
      coll.add("9");
      coll.add("8");
      coll.add("7");
      coll.add("6");
      coll.add("5");
      for (Iterator it = coll.iterator(); it.hasNext(); ) {
        Debug.prtOut(it.next());
      }
      Vector v = new Vector();
      v.add("10");
      v.add("9");
      v.add("8");
      v.add("7");
      v.add("6");
      v.add("5");
      for (Iterator it = v.iterator(); it.hasNext(); ) {
        Debug.prtOut(it.next());
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  /**
   * 动态调用类中的方法
   */
  public Object dymInvoke(String classNameString,String strMethod ,Class[] classes, Object[] paras) throws Exception{

    Class mainClass = Class.forName(classNameString);
    Object mainObj = mainClass.newInstance();
    Method method = mainClass.getMethod(strMethod,classes);
    return method.invoke(mainObj, paras);
  }
  /**
   * Elements must be mutually Comparable, or ClassCastException is thrown. The result is a
   * fixed-size list over a new array, so add or remove throws UnsupportedOperationException; col
   * itself is left unchanged.
   */
  public static Collection sort(Collection col)
  {
    Object[] uvos = col.toArray(new Object[col.size()]);
    Arrays.sort(uvos);
    return Arrays.asList(uvos);
  }
  /**
   * Copies the file line by line into "<path>1" with each literal oldText replaced (no regex),
   * then swaps it in for the original. Every written line ends in "\n", so CRLF endings become LF
   * and a last line without a newline gains one. Both sides use the platform default charset.
   */
  public void _replace(File f,String oldText,String newText) throws AppException {
    if (f.isDirectory()) return;
    f2 = new File(f.getPath() + "1");
    try{
      fReader = new FileReader(f);
      bufReader = new BufferedReader(fReader);
      fWriter = new FileWriter(f2);
      bufWriter = new BufferedWriter(fWriter);

      while ((sLine = bufReader.readLine()) != null) {
        bufWriter.write(sLine.replace(oldText, newText) + "\n");
      }
      // The writer is closed, and so flushed, before the original is deleted and the copy renamed.
      bufWriter.close();
      fWriter.close();

      fReader.close();
      bufReader.close();
      // Deleting first frees the original name for renameTo.
      f.delete();
      f2.renameTo(f);
    }catch(FileNotFoundException ex){
      ex.printStackTrace();
      throw new AppException(ex);
    }catch(IOException ex){
      ex.printStackTrace();
      throw new AppException(ex);
    }finally{
      try{
        if(bufReader!=null) bufReader.close();
        if(bufWriter!=null) bufWriter.close();
      }catch(IOException ex){}
    }
  }
  /**
   * Recurses into subdirectories; _replace returns at once for a directory, so only files are
   * rewritten.
   */
  public void replace(String path,String oldText, String newText) throws AppException  {
    check(path);
    File[] files = DelPublic.getFiles(path, null);
    for (int i = 0; i < files.length; i++) {
      f1 = files[i];
      Debug.prtOut(f1.getPath());

      if (f1.isDirectory()){
        replace(f1.getPath(),oldText,newText);
      }
      _replace(f1,oldText,newText);
    }
    Debug.prtOut("finish!");
  }
  /**
   * Returns bare names, not paths, of entries whose name contains sFilter (case-sensitive), or all
   * entries when the filter is null. File.list returns null if path is not a readable directory.
   */
  public static String[] getFilesAndDir(String path, final String sFilter) {
    if (path == null)
      return null;
    File dir = new File(path);
    String[] children;
    if (sFilter != null) {
      FilenameFilter filter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
          return name.indexOf(sFilter) != -1;
        }
      };
      children = dir.list(filter);
    } else
      children = dir.list();
    return children;
  }
  /**
   * Same filtering as getFilesAndDir, but returns File objects that carry the full path.
   */
  public static File[] getFiles(String path, final String sFilter) {
    if (path == null)
      return null;
    File dir = new File(path);
    File[] children;
    if (sFilter != null) {
      FilenameFilter filter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
          return name.indexOf(sFilter) != -1;
        }
      };
      children = dir.listFiles(filter);
    } else
      children = dir.listFiles();
    return children;
  }
  /**
   * Only direct children matching the filter are removed, not the directory itself. A child that
   * delete refuses, such as a non-empty subdirectory, is scheduled for exit deletion instead.
   */
  public static void delCurDir(String path, final String sFilter) {
    if (path == null)
      return;
    File dir = new File(path);
    File[] children;
    if (sFilter != null) {
      FilenameFilter filter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
          return name.indexOf(sFilter) != -1;
        }
      };
      children = dir.listFiles(filter);
    } else
      children = dir.listFiles();
    for (int i = 0; i < children.length; i++) {
      boolean success = children[i].delete();
      if (!success) {
        children[i].deleteOnExit();
      }
    }
  }

  /**
   * Works depth-first because File.delete only removes empty directories. If path is a plain file,
   * listFiles is null and only that file is deleted. Failures are ignored.
   */
  public static void delDir(String path) {
    if (path == null || path.equals("")) {
      return;
    }
    File dir = new File(path);
    File[] children = dir.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      if (children[i].isDirectory())
        delDir(children[i].getPath());
      children[i].delete();
    }
    dir.delete();
  }

  public static byte[] getBytesFromFile(File file) throws Exception {
    InputStream is = new FileInputStream(file);
    try {
      // 获取文件大小
      long length = file.length();
      if (length > Integer.MAX_VALUE) {
        // 文件太大，无法读取
        throw new Exception("文件太长啦！");
      }
      // 创建一个数据来保存文件数据
      byte[] bytes = new byte[ (int) length];
      // 读取数据到byte数组中
      int offset = 0;
      int numRead = 0;
      // read may return fewer bytes than asked, so the loop keeps filling from offset until the
      // array is full or read returns -1 at end of stream.
      while (offset < bytes.length
             && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
        offset += numRead;
      }
      // 确保所有数据均被读取
      if (offset < bytes.length) {
        throw new Exception("读取文件出错啦！");
      }
      return bytes;
    } finally {
      // 关闭输入流
      is.close();
    }
  }

  //判断number的第bit位(从1开始)是否为1
  public static boolean getBits(int number,int bit){
      if((number & (1 << (bit-1)))>0)
          return true;
      return false;
  }
  /**
   * ORs the listed 1-based bits into a mask and shifts the result right by the first bit's offset,
   * so bits should be ascending, contiguous and without duplicates. For 108 (1101100) with {3,4},
   * the mask is 12, 108&12 = 12, and 12>>2 = 3. An empty array throws
   * ArrayIndexOutOfBoundsException.
   */
  public static int getBits(int number,int[] bits){
    int andNum = 0;
    int budge = bits[0]-1;
    for(int i=0;i<bits.length;i++)
      andNum += (1<<(bits[i]-1));
    return (number & andNum)>>budge;
  }
  //等同于add
  public static int setBits(int isNull,int isCreate,int isList,int isForm
                            ,int isGroup,int isAsc,int isDesc){
    return isNull + (isCreate << 1 ) + (isList << 2) + (isForm << 3) +
      (isGroup << 4) + (isAsc << 5) + (isDesc << 6);
  }
  /**
   * bits[i] lands at bit position i, so {1,0,1} gives 5, and getBits(5,3) is then true.
   */
  public static int setBits(int[] bits){
    int ib = bits[0];
    for(int i=1;i<bits.length;i++){
      ib += bits[i] << i;
    }
    return ib;
  }
  /**
   * Returns the class loader root URL path, URL-decoded, so %20 becomes a space and '+' also
   * becomes a space. If there is no such resource, the NullPointerException is caught and null is
   * returned.
   */
  public static String getClassRoot() {
    URL url = null;
    try {
      url = DelPublic.class.getClassLoader().getResource("");
      return URLDecoder.decode(url.getPath(), "UTF-8");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return url == null ? null : url.getPath();
  }
  /**
   * Cuts this package's directory path just before its first "classes", so the path must contain
   * that word.
   */
  public static String getWebInfoPath(){
    String path = getCurClsPath(null);
    if( path != null )
      return  path.substring(0,path.indexOf("classes"));
    return null;
  }
  /**
   * Keeps the text up to three characters before the first "-". For "/srv/ab-x/WEB-INF/classes/",
   * the '-' is at 7, so the result is "/srv". With no '-', or one before index 3, substring throws
   * and the full class root is returned.
   */
  public static String getWarPath(){
    String path = getClassRoot();
    if( path != null ){
      String war = "";
      try{
      war = path.substring(0,path.indexOf("-") - 3);
      }catch(Exception e){
      war = getClassRoot();
      }
      return  war;
    }
    return null;
  }
  /**
   * getResource("") is resolved relative to the class, so this is its package directory, or
   * DelPublic's package directory when cls is null.
   */
  public static String getCurClsPath(Class cls) {
    URL url = null;
    try {
      if (cls != null)
        url = cls.getResource("");
      else
        url = DelPublic.class.getResource("");
      return URLDecoder.decode(url.getPath(), "UTF-8");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return url == null ? null : url.getPath();
  }
  /**
   * Arrays.asList gives a fixed-size view whose writes go through to oes.
   */
  public static Collection array2Coll(Object[] oes){
    return Arrays.asList(oes);
  }
  /**
   * c1 itself is modified and returned, so it must support addAll.
   */
  public static Collection emerge(Collection c1,Collection c2){
    c1.addAll(c2);
    return c1;
  }

  /**
   * 参数为空、"null"或"0"时抛出异常
   * @param stringToBeChecked String
   * @throws AppException
   */
  public static void check(String stringToBeChecked) throws AppException{
    if(stringToBeChecked==null
       ||stringToBeChecked.trim().equals("")
       ||stringToBeChecked.trim().equalsIgnoreCase("null")
       ||stringToBeChecked.trim().equals("0"))
      throw new AppException("传来的参数为:"+stringToBeChecked);
  }

  /**
   * Only zero is rejected; negative values pass.
   */
  public static void check(int IntTobeChecked) throws AppException{
    if(IntTobeChecked==0)
      throw new AppException("传来的参数为:"+IntTobeChecked);
  }
  /**
   * Only collections are checked for emptiness; any other non-null object passes.
   */
  public static void check(Object obj) throws AppException{
    if(obj==null)
      throw new AppException("传来的参数为空");
    if(obj instanceof Collection){
      if(((Collection)obj).size()<1)
        throw new AppException("传来的参数-集合尺寸为0");
    }
  }

  /**
   * Uses the same rules as check(String) but returns a boolean; "NULL" matches in any case.
   */
  public static boolean isNull(String strTobeChecked){
    return (strTobeChecked==null||strTobeChecked.trim().equals("")
      ||strTobeChecked.trim().equalsIgnoreCase("null")
      ||strTobeChecked.trim().equals("0"));
  }

  public static boolean isNull(Object obj){
    if(obj==null)
      return true;
    if(obj instanceof Collection){
      if(((Collection)obj).size()<1)
        return true;
    }
    return false;
  }

  public static boolean isZero(int IntTobeChecked){
    return (IntTobeChecked==0);
  }



  /**
   * 取得sql Date型当前日期
   *
   * @return java.sql.Date
   */
  public static java.sql.Date getDateValue() {
    return new java.sql.Date(System.currentTimeMillis());
  }
  /**
   * 取得sql Time型当前时间
   *
   * @return Time
   */
  public static Time getTimeValue() {
    return new Time(System.currentTimeMillis());
  }
  /**
   * 取得sql Timestamp型当前日期时间
   *
   * @return Timestamp
   */
  public static Timestamp getTimestampValue() {
    return new Timestamp(System.currentTimeMillis());
  }
  /**
   * Turns on Debug output and prints a Chinese string next to its percent-encoded UTF-8 form.
   */
  public static void main(String[] args) {
    try{
      Debug.DEBUG = true;
      DelPublic de = new DelPublic();
      String old = "你好";
      String dest = de.String2Ascii(old);
      System.out.println(old+"->"+dest);
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }
  /**
   * 字符串转换成Ascii格式
   * @param value    String
   * @return String
   * @exception Exception
   */
  public static String String2Ascii(String value) throws Exception{
    String rStr = "";
    String tempStr = null;
    byte[] tempByte = value.getBytes("utf-8");
    for (int i = 0; i < tempByte.length; i++) {
        tempStr = Integer.toHexString(0x100 | (tempByte[i] & 0xFF));
        rStr = rStr + "%" +tempStr.substring(tempStr.length() - 2);
    }
    return rStr;
}
  /**
   * Ascii格式转换成字符串
   * @param value String
   * @return String
   * @exception Exception
   */
    public static String Ascii2String(String value) throws Exception{
    String rStr = null;
    // 每个%xx是一个utf-8字节，一个字符有1到4个字节；%之外的文字照原样
    rStr = URLDecoder.decode(value.replace("+", "%2B"), "utf-8");
    return rStr;
}
    /**
     * 将一个对象写入文件
     * @param obj Object
     * @param file String
     * @exception Exception
     */
    public static void writeObject2File(Object obj,String file) throws Exception{
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
      out.writeObject(obj);
      out.close();
    }

    /**
     * 文件中的对象写入内存
     * @param file String
     * @return Object
     * @exception Exception
     */
  public static Object readObject2File(String file) throws Exception{
    ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
    Object obj = in.readObject();
    in.close();
    return obj;
  }

  /**
   * Prints a "-keep public class <path>.**" line for each subdirectory, depth-first, using
   * filesystem paths with their separators; errors are printed, not thrown.
   */
  public static void listDir(String path){
    try{
      File[] files = getFiles(path, null);
      for (int i = 0; i < files.length; i++) {
        File f1 = files[i];
        if (f1.isDirectory()) {
          Debug.prtOut("-keep public class " + f1.getPath() + ".**");
        listDir(f1.getPath());
        }
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }
}
